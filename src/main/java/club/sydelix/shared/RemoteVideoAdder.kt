/*
 * Records a peer's remote video track in the shared map, replacing any earlier track for that
 * peer.
 */
package club.sydelix.shared

import dev.onvoid.webrtc.media.video.VideoTrack

internal class RemoteVideoAdder(
    private val peer: String,
    private val track: VideoTrack,
) {
    fun run() {
        GroupCallManager.remoteVideos.value =
            GroupCallManager.remoteVideos.value + (peer to track)
    }
}
