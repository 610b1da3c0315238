/*
 * Starts one peer connection with the ICE servers, then sends that peer the local camera and mute
 * state, and re-applies speaker output for video calls.
 */
package club.sydelix.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class EnsureConnectionSetup(
    private val sess: GroupCallSession,
    private val peer: String,
    private val conn: GroupPeerConnection,
) {
    suspend fun run() {
        val servers = GroupCallManager.ensureIce()
        val current = GroupCallManager.session.value
        // Fetching ICE suspends, so the call may have ended or changed meanwhile.
        if (current == null || current.groupId != sess.groupId) return
        withContext(Dispatchers.IO) { conn.start(servers) } // started off the main thread
        GroupCallManager.announceCamera(peer)
        GroupCallManager.announceMute(peer)
        // Re-apply speaker output once the connection is up.
        if (sess.video && GroupCallManager.speakerOn.value) {
            delay(900)
            GroupCallManager.media?.setSpeaker(true)
        }
    }
}
