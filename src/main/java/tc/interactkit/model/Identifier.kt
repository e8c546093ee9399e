/*
 * Wraps a single user id string, which is empty when not given.
 */
package tc.interactkit.model

data class Identifier(
    var userid: String = ""
)
