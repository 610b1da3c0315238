/*
 * Creates the poll on the backend before any local change, so a failed create only emits a notice.
 * Once there is a poll id, a new message is appended and sent over signaling, and marked sent only
 * if the send returns true.
 */
package club.sydelix.shared

import java.util.UUID
import org.json.JSONObject

/** Creates a poll on the backend, then sends a poll message over signaling. */
suspend fun ChatManager.sendPoll(
    q: String,
    opts: List<String>,
    multipleAnswers: Boolean,
    chat: ActiveChat,
    peerId: String,
) {
    // A direct chat passes the peer id and group id 0, while a group chat passes an empty peer id
    // and its own group id.
    val pollId =
        PeersApi.createPoll(
                Identity.peerId(),
                q,
                opts,
                multipleAnswers,
                if (chat.groupId == null) peerId else "",
                chat.groupId ?: 0,
            )
            .getOrNull()
    if (pollId == null) {
        ChatManager.notices.tryEmit("Couldn't create the poll")
        return
    }
    // The same random id is sent as msgId, which ties the signaled poll to this local message.
    val msg =
        ChatMessage(id = UUID.randomUUID().toString(), text = q, mine = true, at = System.currentTimeMillis(), pollId = pollId)
    ChatManager.append(peerId, msg)
    val extra = JSONObject().put("text", q).put("msgId", msg.id).put("pollId", pollId)
    if (SignalingClient.send(ChatManager.groupize(chat, extra), peerId, extra)) {
        ChatManager.markSent(peerId, msg.id)
    }
}
