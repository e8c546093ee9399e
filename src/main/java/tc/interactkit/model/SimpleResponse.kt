/*
 * Pairs a single payload of any type with a validity flag that defaults to false.
 */
package tc.interactkit.model

data class SimpleResponse<T>(
      var valid: Boolean = false, 
      var data: T)
