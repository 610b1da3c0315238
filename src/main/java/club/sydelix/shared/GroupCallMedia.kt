package club.sydelix.shared

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack

/**
 * One engine's audio (the call's point) plus optional camera, behind
 * the [MeshMedia] seam.
 *
 * One shared native factory serves every peer's connection (audio +
 * video in each). [stop] releases what this engine owns: the camera,
 * the placeholder, the factory and the audio device module. The audio
 * track is not disposed separately.
 *
 * Video: the receivers get one [videoTrack] (the local camera when on,
 * else a placeholder); a camera toggle returns the track for
 * [GroupCallManager] to swap in on each sender.
 */
class GroupCallMedia(val video: Boolean) : MeshMedia {
    override val factory: PeerConnectionFactory
    override val audioTrack: AudioTrack
    /**
     * The video track every peer's video sender rides on for this call:
     * the placeholder until the camera opens, the camera's track after.
     */
    override var videoTrack: VideoTrack? = null
        private set
    private val adm: AudioDeviceModule = AudioDeviceModule()
    private var videoSource: VideoDeviceSource? = null

    /** A placeholder source and track serve as the receivers' video
     *  while the local camera is off. */
    private var placeholderSource: VideoDeviceSource? = null
    private var placeholder: VideoTrack? = null

    /** The speaker volume before it was raised at setup; [stop] puts it
     *  back. Null when the volume was left as found. */
    private var speakerVolumeBefore: Int? = null

    /** A no-op: this engine has no speaker toggle. */
    override fun setSpeaker(on: Boolean) {}

    /**
     * Swap the call's camera to another device without setting up a
     * new call: open the new [Cameras] source, build a new [VideoTrack]
     * over it, swap [videoTrack], then stop and dispose the old source.
     * Returns null (keeping the current camera) when the device did not
     * open.
     */
    override fun switchCamera(name: String): VideoTrack? {
        // If the device fails to open, nothing has been touched yet. The current source and track
        // stay in use.
        val opened = Cameras.open(name, 640, 320) ?: run {
            Log.w(TAG, "switch camera: '$name' did not open — keeping the current one")
            return null
        }
        // This uses the same track id as openCamera, so either path yields a "g_cam0" camera
        // track.
        val track = factory.createVideoTrack("g_cam0", opened.source)
        val oldSrc = videoSource
        videoSource = opened.source
        videoTrack = track
        // The old source is stopped only after videoTrack points at the new one. The old track is
        // not disposed here, because senders may still hold it until GroupCallManager swaps them
        // over.
        try { oldSrc?.stop() } catch (_: Throwable) {}
        try { oldSrc?.dispose() } catch (_: Throwable) {}
        Log.i(TAG, "group video camera switched to '${opened.device.name}'")
        return track
    }

    /** Turn the group call's camera on or off. On: reuse the open
     *  camera's track, or open the camera. Off: close the camera and
     *  return the [placeholder]. Returns the track to swap in, or null
     *  when the camera couldn't open. */
    override fun setCameraOn(on: Boolean): VideoTrack? {
        return if (on) {
            // Source already open: keep its track.
            if (videoSource != null) videoTrack else openCamera()
        } else {
            closeCamera()
            placeholder
        }
    }

    /** Open the default camera at 640x320 and make it [videoTrack].
     *  Returns the track, or null if no camera responded. */
    private fun openCamera(): VideoTrack? {
        val opened = Cameras.open(maxWidth = 640, minWidth = 320) ?: run {
            Log.e(TAG, "camera start failed: no camera responded")
            return null
        }
        videoSource = opened.source
        val track = factory.createVideoTrack("g_cam0", opened.source)
        videoTrack = track
        Log.i(TAG, "group video camera: '${opened.device.name}'")
        return track
    }

    /** Close the camera source and point [videoTrack] back at the
     *  placeholder. */
    private fun closeCamera() {
        // If the camera is already off, this returns without touching videoTrack.
        val src = videoSource ?: return
        videoSource = null
        // If the placeholder failed to build, this leaves videoTrack null.
        videoTrack = placeholder
        try { src.stop() } catch (_: Throwable) {}
        try { src.dispose() } catch (_: Throwable) {}
        Log.i(TAG, "group video camera closed")
    }

    override fun setMuted(muted: Boolean) {
        // Muting disables the track rather than removing it, so the audio senders keep their
        // track.
        audioTrack.setEnabled(!muted)
    }

    override fun stop() {
        // Hand the speaker volume back to what it was before setup.
        val v = speakerVolumeBefore
        if (v != null) {
            // The volume is restored only if setup raised it. Clearing the field afterwards makes
            // a second stop skip the restore.
            try { adm.setSpeakerVolume(v) } catch (_: Throwable) {}
            speakerVolumeBefore = null
        }
        // Each release is best-effort so the rest still runs. The audio
        // track is not disposed directly; the factory teardown takes it.
        try { videoSource?.stop() } catch (_: Throwable) {}
        try { videoSource?.dispose() } catch (_: Throwable) {}
        videoSource = null
        // After stop, videoTrack is null, not the placeholder.
        videoTrack = null
        try { placeholder?.dispose() } catch (_: Throwable) {}
        try { placeholderSource?.dispose() } catch (_: Throwable) {}
        // The factory is disposed after the tracks and sources made from it. The audio device
        // module goes last, since the factory was built over it.
        try { factory.dispose() } catch (_: Throwable) {}
        try { adm.dispose() } catch (_: Throwable) {}
    }

    private companion object {
        const val TAG = "PeersGroupCall"
    }

    init {
        // Pick the default speaker/mic before any audio device is used.
        // Best-effort: a failure falls through to the module default
        // rather than blocking the call.
        try {
            MediaDevices.getDefaultAudioRenderDevice()?.let { adm.setPlayoutDevice(it) }
            MediaDevices.getDefaultAudioCaptureDevice()?.let { adm.setRecordingDevice(it) }
        } catch (t: Throwable) {
            Log.w(TAG, "audio device selection failed: ${t.message}")
        }
        // The factory is built over adm, so device selection has to happen before this line.
        factory = PeerConnectionFactory(adm)

        // Full speech processing on the group mic.
        val audioOptions = AudioOptions().apply {
            echoCancellation = true
            autoGainControl = true
            noiseSuppression = true
            highpassFilter = true
        }
        val audioSource = factory.createAudioSource(audioOptions)
        audioTrack = factory.createAudioTrack("g_audio0", audioSource)
        // Raise the speaker volume to 80% of its range when it sits
        // below that, keeping the old level so `stop` can put it back.
        try {
            val cur = adm.getSpeakerVolume()
            val max = adm.getMaxSpeakerVolume()
            val min = adm.getMinSpeakerVolume()
            // Multiplying before dividing keeps integer precision. For example, with min 0 and max
            // 255, the target is 255*80/100 = 204.
            val target = min + (max - min) * 80 / 100
            if (cur < target) {
                // The old level is saved only when the volume is actually raised.
                speakerVolumeBefore = cur
                adm.setSpeakerVolume(target)
            }
        } catch (_: Throwable) {
            // No volume control: leave the level as it is.
        }

        // Placeholder video track so the receivers have a video track
        // while the local camera is off.
        try {
            val src = VideoDeviceSource()
            placeholderSource = src
            placeholder = factory.createVideoTrack("g_video0", src)
        } catch (t: Throwable) {
            Log.e(TAG, "placeholder video track failed: $t")
        }
        // This may be null if the placeholder failed. In that case no video track is offered until
        // a camera opens.
        videoTrack = placeholder
        // Best-effort: if the camera fails to open, the call proceeds on
        // the placeholder.
        if (video) openCamera()
    }
}
