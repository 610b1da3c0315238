package club.sydelix.shared

import kotlinx.coroutines.launch

/** Answers the incoming call [inc] once the ICE servers are ready. */
internal fun CallManager.acceptIncoming(inc: CallPeer) {
    scope.launch {
        val ice = ensureIce()
        // Bail if this call is no longer the active one.
        if (active.value?.peerId != inc.peerId) return@launch
        // Start the local client before sending the accept, so media is ready once the caller sees
        // it.
        startClient(asCaller = false, video = inc.video, servers = ice)
        SignalingClient.send("CALL_ACCEPT", inc.peerId, targeted())
        // Abort the call if the caller never confirms the accept.
        armCallAckGuard(inc.peerId, inc.name)
    }
}
