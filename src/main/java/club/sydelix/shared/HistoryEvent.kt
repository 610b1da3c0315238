/*
 * Holds one timeline row with its stored name, time in milliseconds and optional base64 avatar;
 * whether it is a group comes from the peer id, and the label folds the optional action into the
 * kind's text.
 */
package club.sydelix.shared

data class HistoryEvent(
    val id: String,
    val peerId: String,
    val name: String,
    val kind: HistoryKind,
    val at: Long,
    val avatarB64: String?,
    val action: String? = null,
) {
    val groupId: Int? get() = ChatManager.groupIdFrom(peerId)
    val isGroup: Boolean get() = groupId != null

    val label: String
        get() = when (kind) {
            // A null action leaves just "Chat", while action "sent" gives "Chat sent".
            HistoryKind.CHAT -> listOfNotNull("Chat", action).joinToString(" ")
            HistoryKind.GROUP_MEMBER_REMOVED ->
                "${if (action.isNullOrEmpty()) "Member" else action} removed"
            HistoryKind.GROUP_INVITED ->
                "${if (action.isNullOrEmpty()) "Peer" else action} invited"
            else -> kind.label
        }
}
