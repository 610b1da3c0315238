/*
 * Uploads the video and its cover, then stores the returned videoId on the message and sends its
 * id, videoId and text over signaling. The message is marked sent only if the send returns true. A
 * failed upload removes the message and emits a notice instead.
 */
package club.sydelix.shared

import org.json.JSONObject

/** Uploads the video + cover, then sends the message over signaling with the uploaded id. */
suspend fun ChatManager.sendVideo(
    videoBase64: String,
    coverBase64: String,
    peerId: String,
    msg: ChatMessage,
    chat: ActiveChat,
) {
    val uploaded = PeersApi.uploadChatVideo(Identity.peerId(), videoBase64, coverBase64)
    uploaded.onSuccess { videoId ->
        ChatManager.update(peerId, msg.id) { it.copy(videoId = videoId) }
        val extra = JSONObject().put("msgId", msg.id).put("videoId", videoId).put("text", msg.text)
        if (SignalingClient.send(ChatManager.groupize(chat, extra), peerId, extra)) {
            ChatManager.markSent(peerId, msg.id)
        }
    }.onFailure { e ->
        Log.w("PeersChat", "video upload failed: ${e.message}")
        ChatManager.remove(peerId, msg.id)
        ChatManager.notices.tryEmit("Video upload failed")
    }
}
