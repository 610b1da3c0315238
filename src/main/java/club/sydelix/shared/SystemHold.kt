package club.sydelix.shared

/** System-side hold: puts the active call on or off hold and tells the peer.
 * Ignored when there is no active call or the hold state does not change. */
fun systemHold(held: Boolean) {
    // Skipping unchanged states avoids resending CALL_HOLD for repeated system hold events.
    if (CallManager.active.value == null || CallManager.onHold.value == held) return
    Log.i("PeerCallMgr", if (held) "HOLD" else "resume")
    CallManager.onHold.value = held
    // Passes the mute state so that resuming keeps the user's mute setting.
    CallManager.client?.setHeld(held, CallManager.muted.value)
    CallManager.currentPeer?.let { SignalingClient.send("CALL_HOLD", it, CallManager.targeted().put("held", held)) }
}
