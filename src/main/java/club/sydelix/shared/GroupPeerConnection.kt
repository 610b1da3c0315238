package club.sydelix.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.video.VideoTrack

import java.util.Timer

import org.json.JSONObject

/**
 * One WebRTC leg of the group mesh — a `PeerConnection` to a single peer.
 *
 * Only the caller side creates an offer; the other side answers. SDP/ICE go out
 * through [onLocalSignal] as JSON under the `GROUP_CALL_*` signal types.
 */
class GroupPeerConnection(
    private val media: MeshMedia,
    val remotePeerId: String,
    private val asCaller: Boolean,
) {
    /**
     * `true` once we apply the **remote** description (as caller: the answer; as
     * callee: the offer). Before that, inbound candidates are queued and added
     * once the remote description is set.
     *
     * Every check/add/drain/clear of [queuedRemoteCandidates] goes through
     * `synchronized(queuedRemoteCandidates)`.
     */
    @Volatile
    private var remoteSet = false
    private val queuedRemoteCandidates = mutableListOf<RTCIceCandidate>()

    /** Offer (remote SDP) that arrived before [start] built the peer connection. */
    private var pendingOffer: String? = null

    private val lock = Any()

    /** Outbound signals (`GROUP_CALL_OFFER` / `_ANSWER` / `_CANDIDATE`). */
    var onLocalSignal: ((signalType: String, payload: JSONObject) -> Unit)? = null
    var onRemoteVideoTrack: ((VideoTrack) -> Unit)? = null

    /** The connection reached CONNECTED — the first time or again after a reconnect. */
    var onConnected: (() -> Unit)? = null

    private var statsTimer: Timer? = null

    private var pc: RTCPeerConnection? = null

    fun start(iceServers: List<PeersApi.IceServerConfig>) {
        val config = RTCConfiguration().apply {
            // Map each configured ICE server (url + optional credentials) onto an RTCIceServer.
            this.iceServers = iceServers.map { s ->
                RTCIceServer().apply {
                    urls = s.urls; username = s.username; password = s.credential
                }
            }
        }
        val connection = media.factory.createPeerConnection(config, object : PeerConnectionObserver {
            override fun onIceCandidate(c: RTCIceCandidate) {
                // The three fields match the RTCIceCandidate arguments that handleRemoteCandidate
                // rebuilds on the other side.
                onLocalSignal?.invoke(
                    "GROUP_CALL_CANDIDATE",
                    JSONObject()
                        .put("candidate", c.sdp)
                        .put("sdpMid", c.sdpMid)
                        .put("sdpMLineIndex", c.sdpMLineIndex),
                )
            }

            override fun onConnectionChange(state: RTCPeerConnectionState) {
                // Only the first 6 characters of the peer id are logged. The same prefix tags
                // every log line for this leg.
                Log.i(TAG, "leg ${remotePeerId.take(6)} → $state")
                // Fires on every CONNECTED, including one after a reconnect.
                if (state == RTCPeerConnectionState.CONNECTED) onConnected?.invoke()
            }

            override fun onTrack(transceiver: RTCRtpTransceiver) {
                (transceiver.receiver?.track as? VideoTrack)
                    ?.let { onRemoteVideoTrack?.invoke(it) }
            }
        }) ?: return Log.e(TAG, "createPeerConnection failed for ${remotePeerId.take(6)}")
        pc = connection

        // Our mic always, the camera only when the media has a video track.
        connection.addTrack(media.audioTrack, listOf("g_stream0"))
        // The audio and optional video tracks share one stream id, so the remote side can group
        // them as one stream.
        media.videoTrack?.let { connection.addTrack(it, listOf("g_stream0")) }

        // This runs after both tracks are added, so their transceivers exist when codec
        // preferences are applied.
        VideoQuality.preferCodecs(media.factory, pc, "${TAG}[${remotePeerId.take(6)}]")
        // Periodic stats logging for this leg.
        statsTimer = VideoQuality.startStatsLog("${TAG}[${remotePeerId.take(6)}]") { pc }

        if (asCaller) {
            createOffer()
        }
        // The callee may have been handed the remote offer before we could build a
        // connection — apply it now that there is one.
        val queued = synchronized(lock) { pendingOffer.also { pendingOffer = null } }
        if (queued != null) {
            Log.i(TAG, "leg ${remotePeerId.take(6)}: applying the offer that arrived early")
            applyRemoteOffer(queued)
        }
    }

    private fun createOffer() {
        pc?.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(desc: RTCSessionDescription) {
                pc?.setLocalDescription(desc, setObserver("setLocal(offer)"))
                // The offer is sent without waiting for setLocalDescription to succeed. A setLocal
                // failure is only logged.
                onLocalSignal?.invoke("GROUP_CALL_OFFER", JSONObject().put("sdp", desc.sdp))
            }

            override fun onFailure(error: String) = Log.e(TAG, "createOffer failed: $error")
        })
    }

    /**
     * Swap the video track on this leg's existing video sender. `replaceTrack`
     * needs no renegotiation: it swaps the outbound frame source in place.
     * [track] null stops sending video on this one sender.
     */
    fun replaceVideoTrack(track: VideoTrack?) {
        // Reading a sender's track can throw. Such senders count as non-video and are skipped
        // rather than aborting the search.
        val sender = pc?.senders?.firstOrNull {
            runCatching { it.track?.kind == "video" }.getOrDefault(false)
        } ?: return
        // A failed replaceTrack is only logged. The current video source stays in place.
        runCatching { sender.replaceTrack(track) }
            .onFailure { e -> Log.w(TAG, "leg ${remotePeerId.take(6)}: replaceTrack failed: ${e.message}") }
    }

    /** One inbound negotiation frame, read with the field names [onLocalSignal] sends. */
    fun handleSignal(type: String, json: JSONObject) {
        when (type) {
            "GROUP_CALL_OFFER" -> handleRemoteOffer(json.optString("sdp"))
            "GROUP_CALL_ANSWER" -> handleRemoteAnswer(json.optString("sdp"))
            "GROUP_CALL_CANDIDATE" -> handleRemoteCandidate(json.optString("candidate"),
                json.optString("sdpMid").ifEmpty { null }, json.optInt("sdpMLineIndex"))
        }
    }

    fun handleRemoteOffer(sdp: String) {
        // The pc null check and the pendingOffer write happen under the same lock that start uses
        // to take the offer, so an early offer is either stored for start or applied here.
        synchronized(lock) {
            if (pc == null) {
                // The connection isn't built yet — keep the offer for start(), don't drop it.
                pendingOffer = sdp
                return
            }
        }
        applyRemoteOffer(sdp)
    }

    private fun applyRemoteOffer(sdp: String) {
        pc?.setRemoteDescription(
            RTCSessionDescription(RTCSdpType.OFFER, sdp),
            object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    // remoteSet is set before draining. A candidate arriving in between either
                    // sees true and is added directly, or was queued under the lock and gets
                    // drained.
                    remoteSet = true
                    drainCandidates()
                    // Codec preferences are applied again after the remote offer has set up its
                    // transceivers, because the earlier call in start ran before the remote
                    // description existed.
                    VideoQuality.preferCodecs(media.factory, pc, "${TAG}[${remotePeerId.take(6)}]")
                    pc?.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                        override fun onSuccess(answer: RTCSessionDescription) {
                            pc?.setLocalDescription(answer, setObserver("setLocal(answer)"))
                            // As with the offer, the answer goes out regardless of whether
                            // setLocalDescription succeeds.
                            onLocalSignal?.invoke("GROUP_CALL_ANSWER", JSONObject().put("sdp", answer.sdp))
                        }

                        override fun onFailure(error: String) = Log.e(TAG, "createAnswer failed: $error")
                    })
                }

                override fun onFailure(error: String) = Log.e(TAG, "setRemote(offer) failed: $error")
            },
        )
    }

    fun handleRemoteAnswer(sdp: String) {
        pc?.setRemoteDescription(
            RTCSessionDescription(RTCSdpType.ANSWER, sdp),
            object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    remoteSet = true
                    drainCandidates()
                }

                override fun onFailure(error: String) = Log.e(TAG, "setRemote(answer) failed: $error")
            },
        )
    }

    fun handleRemoteCandidate(sdp: String, sdpMid: String?, sdpMLineIndex: Int) {
        val candidate = RTCIceCandidate(sdpMid, sdpMLineIndex, sdp)
        // The queue check and enqueue share one lock with drainCandidates, so a candidate can't be
        // queued after the drain has run and then sit unapplied until stop.
        val applyNow = synchronized(queuedRemoteCandidates) {
            if (remoteSet) true else {
                queuedRemoteCandidates += candidate; false
            }
        }
        // Apply outside the queue lock.
        if (applyNow) runCatching { pc?.addIceCandidate(candidate) }
    }

    private fun drainCandidates() {
        synchronized(queuedRemoteCandidates) {
            // Each add is wrapped separately, so one rejected candidate doesn't stop the rest from
            // being added.
            queuedRemoteCandidates.forEach { runCatching { pc?.addIceCandidate(it) } }
            queuedRemoteCandidates.clear()
        }
    }

    /**
     * stop resets the leg to its pre-start state: no timer, no pending offer, no connection, and
     * an empty candidate queue.
     */
    fun stop() {
        runCatching { statsTimer?.cancel() }
        statsTimer = null
        synchronized(lock) { pendingOffer = null }
        runCatching { pc?.close() }
        pc = null
        // This reset means candidates arriving after stop are queued, not applied to a closed
        // connection.
        remoteSet = false
        synchronized(queuedRemoteCandidates) { queuedRemoteCandidates.clear() }
    }

    private fun setObserver(label: String) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = Unit
        override fun onFailure(error: String) = Log.e(TAG, "$label failed: $error")
    }

    private companion object {
        const val TAG = "PeersGroupCall"
    }
}
