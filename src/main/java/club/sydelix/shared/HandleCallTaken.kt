/*
 * Logs another device taking the call; if ringing here, silences it and clears incoming state.
 */
package club.sydelix.shared

internal suspend fun CallManager.handleCallTaken() {
        Log.i("PeerCallMgr", "CALL_TAKEN from my other device (ringing=${incoming.value != null})")
        if (incoming.value != null) {
            // Skipped when no ring callback is set.
            CallSounds.ring?.invoke(false)
            incoming.value = null
            currentPeer = null
            targetDevice = null
        }
    }
