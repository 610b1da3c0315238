/*
 * Uploads the document once and reuses the returned docId for every peer in ids, which maps each
 * peer id to that peer's pending message id; a failed upload removes all those messages.
 */
package club.sydelix.shared

import org.json.JSONObject

suspend fun shareDocument(docBase64: String, ext: String, ids: Map<String, String>, caption: String, docName: String, sizeBytes: Int) {
    val r = PeersApi.uploadChatDoc(Identity.peerId(), docBase64, ext)
    r.onSuccess { docId ->
        ids.forEach { (pid, id) ->
            ChatManager.update(pid, id) { it.copy(docId = docId) }
            val extra = JSONObject().put("msgId", id).put("docId", docId).put("text", caption).put("docName", docName).put("docSize", sizeBytes)
            // A message is marked sent only if send reports success.
            if (SignalingClient.send(ChatManager.shareWire(pid, extra), pid, extra)) ChatManager.markSent(pid, id)
        }
    }
    r.onFailure { ex ->
        Log.w("PeersChat", "send-to doc upload failed: ${ex.message}")
        ids.forEach { (pid, id) -> ChatManager.remove(pid, id) }
        ChatManager.notices.tryEmit("Document upload failed")
    }
}
