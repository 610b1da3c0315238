package club.sydelix.shared

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrack

/**
 * Multi-party (mesh) call media: a shared local [factory], [audioTrack] and optional [videoTrack]
 * used for the call's peer connections.
 */
interface MeshMedia {
    /**
     * All peer connections in the mesh share these, so stop() releases them for every connection
     * at once.
     */
    val factory: PeerConnectionFactory
    val audioTrack: AudioTrack
    /**
     * Null when the call has no local camera, as in audio-only calls.
     */
    val videoTrack: VideoTrack?

    /** Mute or unmute the local mic. */
    fun setMuted(muted: Boolean)

    /** Loudspeaker vs earpiece. */
    fun setSpeaker(on: Boolean)

    /** Swap the active camera; null when it can't be resolved. */
    fun switchCamera(name: String): VideoTrack?

    /** Toggle the local camera; null when it can't start. */
    fun setCameraOn(on: Boolean): VideoTrack?

    /** Release the tracks/source and the shared native resources. */
    fun stop()
}
