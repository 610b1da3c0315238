package club.sydelix.shared

import dev.onvoid.webrtc.media.video.VideoTrack

/** Publishes the remote video track. */
fun setRemoteVideo(track: VideoTrack) { CallManager.remoteVideo.value = track }
