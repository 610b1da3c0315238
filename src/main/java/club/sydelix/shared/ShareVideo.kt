/*
 * Follows the document flow, with the video and its cover uploaded together in one call: its id is
 * attached to each peer's pending message, which is then sent.
 */
package club.sydelix.shared

import org.json.JSONObject

suspend fun shareVideo(videoBase64: String, coverBase64: String, ids: Map<String, String>, caption: String) {
    val r = PeersApi.uploadChatVideo(Identity.peerId(), videoBase64, coverBase64)
    r.onSuccess { vid ->
        ids.forEach { (pid, id) ->
            ChatManager.update(pid, id) { it.copy(videoId = vid) }
            val extra = JSONObject().put("msgId", id).put("videoId", vid).put("text", caption)
            if (SignalingClient.send(ChatManager.shareWire(pid, extra), pid, extra)) ChatManager.markSent(pid, id)
        }
    }
    r.onFailure { ex ->
        Log.w("PeersChat", "send-to video upload failed: ${ex.message}")
        // A failed upload drops every pending message, since none received a videoId.
        ids.forEach { (pid, id) -> ChatManager.remove(pid, id) }
        ChatManager.notices.tryEmit("Video upload failed")
    }
}
