package club.sydelix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.json.JSONObject

object ChatManager {
    suspend fun acceptIncoming(inc: IncomingChat) {
        delay(3500)
        // Checks the same peer is still pending after the 3.5 second wait, so a newer request from
        // another peer is left alone.
        if (pendingAccept?.peerId == inc.peerId) {
            pendingAccept = null
            notices.tryEmit(inc.name.ifEmpty { "This Peer" } + " cancelled the Chat request")
        }
    }
    suspend fun blockIncoming(inc: IncomingChat, permanent: Boolean) {
        PeersApi.blockPeer(Identity.peerId(), inc.peerId, permanent)
    }
    suspend fun blockPeer(peerId: String, permanent: Boolean) {
        PeersApi.blockPeer(Identity.peerId(), peerId, permanent)
    }
    suspend fun clearGroupHistory(groupId: Int) {
        PeersApi.clearGroupPolls(Identity.peerId(), groupId)
    }
    suspend fun handle(json: JSONObject) {
        handleSelfEcho(json)
    }
    suspend fun onFriendOfferPass(sender: String) {
        dismissFriendOffer(sender)
    }
    // Drops the incoming request if it is still unanswered after 45 seconds
    suspend fun onRequest(sender: String) {
        delay(45_000)
        // Clears only if the same sender's request is still showing; a newer request from someone
        // else stays.
        if (incoming.value?.peerId == sender) incoming.value = null
    }
    /**
     * Suspends until the friend list has loaded at least once.
     */
    suspend fun openFromBanner() = FriendManager.loadedOnce.first { it }
}
