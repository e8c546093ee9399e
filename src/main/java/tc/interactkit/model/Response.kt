/*
 * Wraps an array payload with a validity flag that defaults to false.
 */
package tc.interactkit.model

/**
 * Data class equality compares the array by reference, not by contents.
 */
data class Response<T>(var valid: Boolean = false, var data: Array<T>)
