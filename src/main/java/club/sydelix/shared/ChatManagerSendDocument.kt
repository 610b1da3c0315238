/*
 * Uploads the document first, then stores the returned docId on the message and sends its id,
 * docId, text, name and size over signaling. The message is marked sent only when the send returns
 * true. If the upload fails, the message is removed and a notice is emitted.
 */
package club.sydelix.shared

import org.json.JSONObject

/** Uploads the document's bytes, then sends the message over signaling with the uploaded id. */
suspend fun ChatManager.sendDocument(
    docBase64: String,
    ext: String,
    peerId: String,
    msg: ChatMessage,
    sizeBytes: Int,
    chat: ActiveChat,
) {
    val uploaded = PeersApi.uploadChatDoc(Identity.peerId(), docBase64, ext)
    uploaded.onSuccess { docId ->
        ChatManager.update(peerId, msg.id) { it.copy(docId = docId) }
        val extra =
            JSONObject().put("msgId", msg.id).put("docId", docId)
                .put("text", msg.text).put("docName", msg.docName)
                .put("docSize", sizeBytes)
        if (SignalingClient.send(ChatManager.groupize(chat, extra), peerId, extra)) {
            ChatManager.markSent(peerId, msg.id)
        }
    }.onFailure { e ->
        Log.w("PeersChat", "doc upload failed: ${e.message}")
        ChatManager.remove(peerId, msg.id)
        ChatManager.notices.tryEmit("Document upload failed")
    }
}
