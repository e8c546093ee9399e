/*
 * Carries one immutable event string; without data, instances compare by identity.
 */
package tc.interactkit.model

class MessageEvent(val event: String) {

}
