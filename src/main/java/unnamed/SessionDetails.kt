/*
 * Holds one session's identifier as an immutable value with value-based equality.
 */
package unnamed

data class SessionDetails(val sessionId: String)
