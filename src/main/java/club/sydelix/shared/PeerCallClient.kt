package club.sydelix.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack

import java.util.Timer

import org.json.JSONObject

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Single daemon thread for deferred native-resource disposal. */
private val webrtcDisposer: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "webrtc-dispose").apply { isDaemon = true }
}

/**
 * Runs [block] on a background thread after a short grace period, so native WebRTC resources
 * are released off the caller's thread. Failures in [block] are ignored.
 */
fun disposeWebrtc(block: () -> Unit) {
    // One thread runs disposals in order, one at a time, so native frees never overlap.
    webrtcDisposer.execute {
        // Short grace before the native frees run.
        try { Thread.sleep(500) } catch (e: Throwable) { }
        // Errors are swallowed so one failed disposal cannot kill the thread and block later ones.
        try { block() } catch (e: Throwable) { }
    }
}

/**
 * Owns one call: creates the WebRTC peer connection, captures the microphone
 * (and the camera for video calls), and wires signaling to WebRTC.
 */
class PeerCallClient {

    /** Outbound signaling to send over the wire: (type, payload). */
    var onLocalSignal: ((type: String, payload: JSONObject) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onFailed: (() -> Unit)? = null

    // Local camera track, null while the camera is off.
    var localVideoTrack: VideoTrack? = null
        private set
    var cameraOn: Boolean = false
        private set

    /** The remote party's video track once it's negotiated. */
    var onRemoteVideoTrack: ((VideoTrack) -> Unit)? = null

    /**
     * The remote's camera went on/off mid-call, read from the direction of the
     * video m-line in their session description.
     */
    var onRemoteCamera: ((on: Boolean) -> Unit)? = null

    private var isCaller = false

    private var adm: AudioDeviceModule? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: RTCPeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoDeviceSource? = null

    private val pendingCandidates = mutableListOf<RTCIceCandidate>()
    @Volatile private var remoteDescriptionSet = false
    private var statsTimer: Timer? = null

    fun start(asCaller: Boolean, video: Boolean, iceServers: List<PeersApi.IceServerConfig>) {
        isCaller = asCaller
        val module = AudioDeviceModule()
        adm = module
        // Pick the system default output and input devices.
        runCatching {
            val out = MediaDevices.getDefaultAudioRenderDevice()
            val mic = MediaDevices.getDefaultAudioCaptureDevice()
            Log.i(TAG, "audio out devices: ${MediaDevices.getAudioRenderDevices().joinToString { it.name }} → default '${out?.name}'")
            Log.i(TAG, "audio in devices: ${MediaDevices.getAudioCaptureDevices().joinToString { it.name }} → default '${mic?.name}'")
            out?.let { module.setPlayoutDevice(it) }
            mic?.let { module.setRecordingDevice(it) }
        }.onFailure { Log.w(TAG, "audio device selection failed: ${it.message}") }
        val f = PeerConnectionFactory(module)
        factory = f

        val config = RTCConfiguration().apply {
            this.iceServers = iceServers.map { server ->
                RTCIceServer().also { s ->
                    s.urls = server.urls
                    s.username = server.username
                    s.password = server.credential
                }
            }
        }

        val connection = f.createPeerConnection(config, object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {
                onLocalSignal?.invoke("CALL_CANDIDATE", JSONObject().apply {
                    put("candidate", candidate.sdp)
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                })
            }

            override fun onConnectionChange(state: RTCPeerConnectionState) {
                Log.i(TAG, "connection → $state")
                when (state) {
                    RTCPeerConnectionState.CONNECTED -> onConnected?.invoke()
                    RTCPeerConnectionState.FAILED -> onFailed?.invoke()
                    else -> {}
                }
            }

            override fun onTrack(transceiver: RTCRtpTransceiver) {
                (transceiver.receiver?.track as? VideoTrack)?.let { track ->
                    Log.i(TAG, "remote video track arrived")
                    onRemoteVideoTrack?.invoke(track)
                }
            }
        })
        if (connection == null) {
            Log.e(TAG, "createPeerConnection failed")
            // Without a peer connection the call cannot continue: onFailed fires and media setup
            // is skipped.
            onFailed?.invoke(); return
        }
        pc = connection

        val audioOptions = AudioOptions().apply {
            echoCancellation = true
            autoGainControl = true
            noiseSuppression = true
            highpassFilter = true
        }
        val source = f.createAudioSource(audioOptions)
        val track = f.createAudioTrack("audio0", source)
        audioTrack = track
        // The audio and video tracks share the stream id "stream0", so the remote side sees them
        // as one stream.
        pc!!.addTrack(track, listOf("stream0"))

        boostSpeaker(module)

        if (video) startCamera()

        // Codecs are preferred after the camera's transceiver exists and before any offer.
        VideoQuality.preferCodecs(f, pc, TAG)
        statsTimer = VideoQuality.startStatsLog(TAG) { pc }

        // Only the caller offers at start; the callee waits for handleRemoteOffer.
        if (isCaller) createOffer()
    }

    /** Opens the default camera at 1280×640 and adds its track to the connection. */
    private fun startCamera() {
        try {
            val f = factory ?: return
            val opened = Cameras.open(null, 1280, 640)
                ?: error("no camera responded")
            videoSource = opened.source
            val videoTrack = f.createVideoTrack("video0", opened.source)
            localVideoTrack = videoTrack
            pc!!.addTrack(videoTrack, listOf("stream0"))
            cameraOn = true
            Log.i(TAG, "video call camera: '${opened.device.name}'")
        } catch (e: Throwable) {
            Log.e(TAG, "camera start failed: ${e.message}")
        }
    }

    /**
     * Toggle the camera mid-call. Off clears the video sender, turns the video
     * transceiver to recvonly and releases the capturer; on reuses the video
     * transceiver with its track replaced, or adds one. Either way we
     * renegotiate so the SDP reflects the send direction. Returns the local
     * track (for a preview) or null.
     */
    fun setCamera(on: Boolean): VideoTrack? {
        val connection = pc
        val f = factory ?: return localVideoTrack
        if (on == cameraOn) return localVideoTrack

        // The video transceiver is found by its receiver's track kind; the check is wrapped
        // because reading a track can throw, and such a transceiver is skipped.
        val videoTransceiver = connection?.transceivers?.firstOrNull {
            runCatching { it.receiver?.track?.kind == "video" }.getOrDefault(false)
        }

        if (on) {
            val track = runCatching {
                val opened = Cameras.open(null, 1280, 640)
                    ?: error("no camera responded")
                videoSource = opened.source
                f.createVideoTrack("video0", opened.source)
            }.onFailure { Log.e(TAG, "camera start failed: ${it.message}") }
                .getOrNull() ?: return null
            if (videoTransceiver != null) {
                runCatching { videoTransceiver.sender.replaceTrack(track) }
                runCatching { videoTransceiver.direction = RTCRtpTransceiverDirection.SEND_RECV }
            } else {
                // With no video transceiver yet, such as an audio-only start, a new track is added
                // and codecs are preferred again for the new section.
                connection?.addTrack(track, listOf("stream0"))
                VideoQuality.preferCodecs(factory, connection, TAG)
            }
            localVideoTrack = track
            cameraOn = true
        } else {
            // Clearing the sender first makes it stop reading from the old track before that track
            // is disposed below.
            runCatching { videoTransceiver?.sender?.replaceTrack(null) }
            runCatching { videoTransceiver?.direction = RTCRtpTransceiverDirection.RECV_ONLY }
            // Drop the references now and hand the old capturer and track to
            // disposeWebrtc for release.
            val src = videoSource
            val oldTrack = localVideoTrack
            videoSource = null
            localVideoTrack = null
            // Release goes through disposeWebrtc, not inline, and the fields are cleared first so
            // no caller can reach the track being disposed.
            disposeWebrtc { runCatching { src?.stop() }; runCatching { src?.dispose() }
                runCatching { oldTrack?.dispose() } }
            cameraOn = false
        }
        // Renegotiation runs on both paths because the transceiver direction changed; it may be
        // deferred if a negotiation is in flight.
        renegotiate()
        return localVideoTrack
    }

    /**
     * Change a live video call's camera without renegotiating: open the new
     * one, hand its track to the video sender, then stop and dispose the old
     * source and track. Returns the new track, or null when the camera is off
     * or the new one didn't open.
     */
    fun switchCamera(name: String): VideoTrack? {
        val f = factory ?: return localVideoTrack
        // Switching with the camera off returns null and opens nothing.
        if (!cameraOn) return null
        val opened = Cameras.open(name, 1280, 640)
        if (opened == null) {
            // The current capturer is still running; keep it.
            Log.w(TAG, "switch camera: '$name' did not open — keeping the current one")
            return null
        }
        val track = f.createVideoTrack("video0", opened.source)
        val connection = pc
        val sender = connection?.transceivers?.firstOrNull {
            runCatching { it.receiver?.track?.kind == "video" }.getOrDefault(false)
        }?.sender
        // The sender is swapped before the old source stops, so outgoing video stays live during
        // the switch; a replace failure still falls through to the swap.
        runCatching { sender?.replaceTrack(track) }
            .onFailure { Log.w(TAG, "switch camera: replaceTrack failed: ${it.message}") }
        val oldSrc = videoSource
        val oldTrack = localVideoTrack
        videoSource = opened.source
        localVideoTrack = track
        disposeWebrtc { runCatching { oldSrc?.stop() }; runCatching { oldSrc?.dispose() }
            runCatching { oldTrack?.dispose() } }
        Log.i(TAG, "video call camera switched to '${opened.device.name}'")
        return track
    }

    // If a renegotiation is requested while one is already in flight, we can't
    // start another now — defer it until this one settles.
    @Volatile private var renegotiationPending = false

    /** Drive a fresh offer/answer to pick up a send-direction change. */
    private fun renegotiate() {
        val connection = pc ?: return
        // A new offer is only safe from a stable state after the first remote description;
        // otherwise the flag defers it to runPendingRenegotiation, which the answer paths call
        // once the transaction settles.
        if (connection.signalingState == RTCSignalingState.STABLE && remoteDescriptionSet) {
            renegotiationPending = false
            createOffer()
        } else {
            // Mid-negotiation — retry once this signaling transaction completes.
            renegotiationPending = true
        }
    }

    private fun runPendingRenegotiation() {
        if (renegotiationPending) renegotiate()
    }

    /**
     * Read the remote's camera state off their SDP's video m-line: the section
     * sends unless it says `a=recvonly` or `a=inactive`, and m=video with port 0
     * (a rejected section) carries no media.
     */
    private fun updateRemoteCamera(sdp: String) {
        var on = false
        var inVideo = false
        var sends = false
        var usable = false
        // Lines are split on newline only; trim strips the trailing carriage return of CRLF SDP so
        // the exact-match checks below still work.
        for (raw in sdp.split("\n")) {
            val line = raw.trim()
            if (line.startsWith("m=")) {
                // Closes the previous section before starting the next one; the check after the
                // loop does the same for the last section.
                if (inVideo && usable && sends) on = true
                inVideo = line.startsWith("m=video")
                // Port 0 marks a rejected section, so it never counts as sending even without a
                // direction attribute.
                usable = !line.startsWith("m=video 0 ")
                // A section with no direction attribute counts as sending, since sendrecv is the
                // SDP default.
                sends = true
            } else if (inVideo) {
                if (line == "a=recvonly" || line == "a=inactive") sends = false
                if (line == "a=sendrecv" || line == "a=sendonly") sends = true
            }
        }
        if (inVideo && usable && sends) on = true
        onRemoteCamera?.invoke(on)
    }

    private fun createOffer() {
        val connection = pc ?: return
        connection.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(desc: RTCSessionDescription) {
                // The offer is signaled without waiting for setLocalDescription to finish; a local
                // failure is only logged.
                pc?.setLocalDescription(desc, setObserver("setLocal(offer)"))
                onLocalSignal?.invoke("CALL_OFFER", JSONObject().put("sdp", desc.sdp))
            }
            override fun onFailure(error: String) { Log.e(TAG, "createOffer failed: $error") }
        })
    }

    fun handleRemoteOffer(sdp: String) {
        val connection = pc ?: return
        if (connection.signalingState == RTCSignalingState.HAVE_LOCAL_OFFER) {
            // glare: both sides offered. The caller keeps its offer and ignores the
            // remote one; the callee rolls back its own offer and answers theirs.
            if (isCaller) return
            // note that a rollback happened, so the deferred re-offer fires once this
            // ends up stable again.
            renegotiationPending = true
            connection.setLocalDescription(
                RTCSessionDescription(RTCSdpType.ROLLBACK, ""),
                object : SetSessionDescriptionObserver {
                override fun onSuccess() { applyRemoteOffer(sdp) }
                override fun onFailure(error: String) { Log.e(TAG, "rollback failed: $error") }
            })
        } else {
            applyRemoteOffer(sdp)
        }
    }

    private fun applyRemoteOffer(sdp: String) {
        val connection = pc ?: return
        connection.setRemoteDescription(
            RTCSessionDescription(RTCSdpType.OFFER, sdp),
            object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    // Set before draining so candidates arriving from now on skip the queue.
                    remoteDescriptionSet = true
                    drainCandidates()
                    updateRemoteCamera(sdp)
                    // Codec preference is reapplied after the remote offer, since it may have
                    // created new transceivers.
                    VideoQuality.preferCodecs(factory, pc, TAG)
                    pc?.createAnswer(
                        RTCAnswerOptions(),
                        object : CreateSessionDescriptionObserver {
                            override fun onSuccess(answer: RTCSessionDescription) {
                                pc?.setLocalDescription(answer, object : SetSessionDescriptionObserver {
                                    // The deferred re-offer runs only after the answer is applied
                                    // locally and the connection is stable again.
                                    override fun onSuccess() { runPendingRenegotiation() }
                                    override fun onFailure(error: String) { Log.e(TAG, "setLocal(answer) failed: $error") }
                                })
                                onLocalSignal?.invoke("CALL_ANSWER", JSONObject().put("sdp", answer.sdp))
                            }
                            override fun onFailure(error: String) { Log.e(TAG, "createAnswer failed: $error") }
                        },
                    )
                }
                override fun onFailure(error: String) { Log.e(TAG, "setRemote(offer) failed: $error") }
            },
        )
    }

    fun handleRemoteAnswer(sdp: String) {
        val connection = pc ?: return
        connection.setRemoteDescription(
            RTCSessionDescription(RTCSdpType.ANSWER, sdp),
            object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    remoteDescriptionSet = true
                    drainCandidates()
                    updateRemoteCamera(sdp)
                    // The answerer calls the same hook after its answer is applied, so either side
                    // can pick up a deferred change.
                    runPendingRenegotiation()
                }
                override fun onFailure(error: String) { Log.e(TAG, "setRemote(answer) failed: $error") }
            },
        )
    }

    /** Close the peer connection but keep the factory, microphone and camera alive. */
    fun closeConnectionKeepingMedia() {
        val dying = pc
        // The field is cleared before closing, so callbacks reading pc after this do nothing.
        pc = null
        // Resetting these lets a later connection start cleanly, with candidates queued again
        // until its remote description arrives.
        remoteDescriptionSet = false
        renegotiationPending = false
        synchronized(pendingCandidates) { pendingCandidates.clear() }
        disposeWebrtc { runCatching { dying?.close() } }
    }

    // MARK: - Mesh bridge
    //
    // The mesh client borrows the call's factory, its microphone track and its
    // camera track, or a placeholder video track when the camera is off.

    private var placeholderSource: VideoDeviceSource? = null
    private var placeholderTrack: VideoTrack? = null

    /** The media handed to the mesh client, or null before [start] / after [stop]. */
    fun meshMedia(): MeshMedia? {
        val f = factory ?: return null
        val a = audioTrack ?: return null
        return object : MeshMedia {
            override val factory: PeerConnectionFactory get() = f
            override val audioTrack: AudioTrack get() = a
            override val videoTrack: VideoTrack?
                get() = localVideoTrack ?: meshPlaceholder()
            override fun setMuted(muted: Boolean) = this@PeerCallClient.setMuted(muted)
            override fun setSpeaker(on: Boolean) = this@PeerCallClient.setSpeaker(on)
            override fun switchCamera(name: String): VideoTrack? =
                CallManager.switchCamera(name)
            override fun setCameraOn(on: Boolean): VideoTrack? {
                CallManager.setCameraFromMesh(on)
                return localVideoTrack ?: meshPlaceholder()
            }
            /**
             * This does nothing; the shared factory and tracks are released by this class's stop.
             */
            override fun stop() { /* the call owns the shared objects */ }
        }
    }

    /** A video track on a capturer that is never started, created once and reused. */
    fun meshPlaceholder(): VideoTrack? {
        // Created once and reused, so repeated calls hand out the same track until stop disposes
        // it.
        placeholderTrack?.let { return it }
        val f = factory ?: return null
        return runCatching {
            val source = VideoDeviceSource()
            placeholderSource = source
            f.createVideoTrack("video0", source).also { placeholderTrack = it }
        }.onFailure { Log.e(TAG, "placeholder video track failed: $it") }.getOrNull()
    }

    /**
     * Hold: stop sending our audio and stop playing theirs. Our microphone stays
     * off after the hold while [muted] is set.
     */
    fun setHeld(held: Boolean, muted: Boolean) {
        // Un-holding leaves the microphone off if the caller is muted; remote audio follows only
        // the hold state.
        audioTrack?.isEnabled = !held && !muted
        setRemoteAudio(!held)
    }

    /** Output routing is not switched by this client. */
    fun setSpeaker(on: Boolean) {}

    /** Enable or disable every received audio track. */
    private fun setRemoteAudio(on: Boolean) {
        runCatching {
            pc?.receivers?.forEach { (it.track as? AudioTrack)?.isEnabled = on }
        }
    }

    fun handleRemoteCandidate(sdp: String, sdpMid: String?, sdpMLineIndex: Int) {
        val candidate = RTCIceCandidate(sdpMid, sdpMLineIndex, sdp)
        // Check and queue under the same lock as the drain, so a candidate can't
        // slip in between the drain and remoteDescriptionSet turning true.
        synchronized(pendingCandidates) {
            // The check and the add share the drain's lock: once remoteDescriptionSet is true
            // under this lock, the drain has already run or will run after this candidate is
            // queued, so no candidate is lost or added twice.
            if (!remoteDescriptionSet) {
                pendingCandidates.add(candidate)
                return
            }
        }
        // Added directly once a remote description is in place; a failure here is swallowed so one
        // bad candidate does not end the call.
        runCatching { pc?.addIceCandidate(candidate) }
    }

    private fun drainCandidates() {
        synchronized(pendingCandidates) {
            pendingCandidates.forEach { runCatching { pc?.addIceCandidate(it) } }
            pendingCandidates.clear()
        }
    }

    fun setMuted(muted: Boolean) {
        audioTrack?.setEnabled(!muted)
    }

    /** Raise the speaker to 80% of its range for the call; [stop] restores the old level. */
    private fun boostSpeaker(module: AudioDeviceModule): Result<Unit> =
        runCatching {
            val current = module.speakerVolume
            val max = module.maxSpeakerVolume
            val min = module.minSpeakerVolume
            // The target is 80% up the device range; for example, min 0 and max 255 gives 0 +
            // 255*80/100 = 204 with integer division.
            val target = min + (max - min) * 80 / 100
            Log.i(TAG, "speaker volume $current (range $min..$max)")
            // The volume is only raised, never lowered, and the old level is recorded only when it
            // was raised, so stop restores only a change made here.
            if (current < target) {
                speakerVolumeBefore = current
                module.speakerVolume = target
                Log.i(TAG, "speaker volume raised to $target for the call")
            }
        }.onFailure { Log.w(TAG, "speaker volume not adjustable: ${it.message}") }

    private var speakerVolumeBefore: Int? = null

    fun stop() {
        // Teardown is ordered: stats and placeholder first, then the camera source, the
        // connection, the factory, and the audio module last, since the factory was built on it.
        runCatching { statsTimer?.cancel() }
        statsTimer = null
        runCatching { placeholderTrack?.dispose() }; placeholderTrack = null
        runCatching { placeholderSource?.dispose() }; placeholderSource = null
        // The volume is restored before the audio module is disposed, since the restore goes
        // through that module.
        speakerVolumeBefore?.let { before ->
            runCatching {
                adm?.speakerVolume = before
                Log.i(TAG, "speaker volume restored to $before")
            }
            speakerVolumeBefore = null
        }
        runCatching { videoSource?.stop() }
        runCatching { videoSource?.dispose() }
        videoSource = null; localVideoTrack = null
        runCatching { pc?.close() }
        pc = null; audioTrack = null
        runCatching { factory?.dispose() }
        factory = null
        runCatching { adm?.dispose() }
        adm = null; remoteDescriptionSet = false
        synchronized(pendingCandidates) { pendingCandidates.clear() }
    }

    private fun setObserver(label: String) = object : SetSessionDescriptionObserver {
        override fun onSuccess() {}
        override fun onFailure(error: String) { Log.e(TAG, "$label failed: $error") }
    }

    companion object {
        private const val TAG = "PeersCall"
    }
}
