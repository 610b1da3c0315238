/*
 * Waits out the ring window, then, if the same peer's call is still pending, silences the ring,
 * clears the pending call and its target, and records a missed call.
 */
package club.sydelix.shared

import kotlinx.coroutines.delay

internal suspend fun CallManager.expireIncomingCall(peerId: String) {
        // An unanswered incoming call turns into a missed call after 45 s.
        delay(45_000)
        val pending = incoming.value
        // If the call was answered, cancelled or replaced by another peer's call meanwhile,
        // nothing happens.
        if (pending?.peerId == peerId) {
            // These are read before the pending call is cleared below.
            val who = pending.name
            val video = pending.video
            CallSounds.ring?.invoke(false)
            incoming.value = null
            if (currentPeer == peerId) {
                currentPeer = null
                targetDevice = null
            }
            ChatManager.registerMissedCall(peerId, who, video)
        }
    }
