/*
 * Pairs a peer id with a name for an incoming chat.
 */
package club.sydelix.shared

data class IncomingChat(
    val peerId: String,
    val name: String,
)
