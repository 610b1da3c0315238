/*
 * Immutable record pairing a chat's peer, name and status.
 */
package club.sydelix.shared

/**
 * groupId is null unless one is given.
 */
data class ActiveChat(val peerId: String, val name: String, val status: ChatStatus, val groupId: Int? = null)
