package club.sydelix.shared

import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

object CallManager {
    private const val TAG = "PeerCallMgr"

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val outgoing = MutableStateFlow<CallPeer?>(null)
    val incoming = MutableStateFlow<CallPeer?>(null)
    val active = MutableStateFlow<CallPeer?>(null)
    val muted = MutableStateFlow(false)       // I switched my own mic off
    val speakerOn = MutableStateFlow(false)

    /** True while the ongoing call is shown minimized. */
    val minimized = MutableStateFlow(false)

    /** Local and remote video tracks (null when none is flowing). */
    val localVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val cameraOn = MutableStateFlow(false)

    /** Whether the peer's camera is on. */
    val remoteCameraOn = MutableStateFlow(false)

    /** Whether the peer muted their mic. */
    val remoteMuted = MutableStateFlow(false)

    /** I put this call on hold; my mic stays off until I resume. */
    val onHold = MutableStateFlow(false)
    /** The peer put the call on hold. */
    val remoteOnHold = MutableStateFlow(false)

    /** Offer SDP that arrived before the engine was up; applied once it starts. */
    internal var earlyOffer: String? = null
    internal var client: PeerCallClient? = null
    internal var currentPeer: String? = null
    /** Device the call signals are addressed to, if known. */
    internal var targetDevice: String? = null

    /** TURN/STUN config from [PeersApi.turnCredentials], fetched
     *  once per call and handed to the engine. */
    internal var iceServers: List<PeersApi.IceServerConfig>? = null

    /** Peer whose call still awaits confirmation; see [armCallAckGuard]. */
    internal var awaitingCallAck: String? = null
    private var awaitingCallAckJob: Job? = null

    private val ringback = object {
        fun start(loop: Boolean = false) {
            CallSounds.ringback?.invoke(true)
        }

        fun stop() {
            CallSounds.ringback?.invoke(false)
        }
    }
    private fun startRingback() = ringback.start()
    private fun stopRingback() = ringback.stop()

    /** Accounts whose outgoing call we recently cancelled (peer → when). */
    internal val recentCallCancels = HashMap<String, Long>()

    /** Ring unless the caller is muted. */
    private fun startRing() {
        if (!ContactMute.isMuted(incoming.value?.peerId)) CallSounds.ring?.invoke(true)
    }
    internal fun stopRing() {
        CallSounds.ring?.invoke(false)
    }

    private fun inFlight() = outgoing.value != null || incoming.value != null ||
        active.value != null ||
        GroupCallManager.session.value != null || GroupCallManager.incoming.value != null

    // --- mesh hand-off ------------------------------------------------------

    /** True while we host a mesh call that continued after the original 1:1
     *  partner left; ending the group call is routed to [GroupCallManager]. */
    var meshHost: Boolean = false
        private set

    /** Most people one call can hold. */
    const val MAX_CALL_PARTICIPANTS = 4

    /** What a mid-call "add participants" is waiting on: the chosen invitees,
     *  the full name map, and the ack timer. Only one escalation may be
     *  pending at a time. */
    private data class PendingEscalation(
        val callId: Int, val invitees: List<PeersApi.PeerProfile>,
        val names: Map<String, String>, val job: Job,
    )
    private var pendingEscalation: PendingEscalation? = null

    /** Add [friends] to the active 1:1 call by escalating it to a mesh call.
     *  Returns a user-facing reason when nothing starts, null otherwise. */
    fun addParticipants(friends: List<PeersApi.PeerProfile>): String? {
        val call = active.value ?: return null
        if (friends.isEmpty()) return null
        // One escalation at a time.
        if (GroupCallManager.session.value != null) return "Still adding…"
        if (pendingEscalation != null) return "Still adding…"
        // Two places are taken by this device and the 1:1 partner, so with MAX_CALL_PARTICIPANTS =
        // 4 at most two friends can be added.
        if (friends.size > MAX_CALL_PARTICIPANTS - 2)
            return "A call can have at most $MAX_CALL_PARTICIPANTS people"
        // The random group id is always positive, which receiveEscalate needs, since it rejects
        // ids of zero or less.
        val callId = (1_000_000_000..2_000_000_000).random()
        val names = HashMap<String, String>()
        names[Identity.peerId()] = Identity.name()
        names[call.peerId] = accountName(call.peerId, call.name)
        friends.forEach { f -> names[f.uuid] = accountName(f.uuid, f.accountName.ifEmpty { f.name }) }
        // Only the partner hears the escalation; invitees are rung from
        // escalateConfirmed/escalateFallback.
        SignalingClient.send("CALL_ESCALATE", call.peerId, targeted().put("groupId", callId)
            .put("participants", JSONArray(names.keys.toList()))
            .put("participantNames", JSONObject().apply { names.forEach { (k, v) -> put(k, v) } })
            .put("video", call.video)
        )
        Log.i(TAG, "escalate call=$callId → ${call.peerId.take(6)} + ${friends.size} invitee(s), awaiting ack")
        // If the partner does not acknowledge within 8 s, the pending escalation falls back to
        // ringing everyone into a new group call.
        val job = scope.launch {
            delay(8_000)
            // No ack in time.
            escalateFallback(callId)
        }
        pendingEscalation = PendingEscalation(callId, friends, names, job)
        return null
    }

    /** Invitee uuid → profile image, for those that have one. */
    private fun images(friends: List<PeersApi.PeerProfile>): Map<String, String> =
        friends.mapNotNull { f -> f.imageBase64?.let { f.uuid to it } }.toMap()

    /** The partner acknowledged the escalation: turn this call into a mesh
     *  call in place and ring the invitees. */
    internal fun escalateConfirmed(callId: Int) {
        // A late or duplicate ack for an escalation that already resolved or was replaced carries
        // a different callId, or finds pendingEscalation null, and is ignored.
        val pending = pendingEscalation?.takeIf { it.callId == callId } ?: return
        val call = active.value ?: return
        // The fallback timer is cancelled before anything else so it cannot also end the call
        // after the mesh has started in place.
        pending.job.cancel()
        pendingEscalation = null
        val media = client?.meshMedia()
        if (media == null) {
            Log.w(TAG, "escalate: no media yet")
            return
        }
        Log.i(TAG, "escalate: ack from ${call.peerId.take(6)} → mesh in place")
        // Group calls play on the speaker.
        if (!speakerOn.value) toggleSpeaker()
        GroupCallManager.beginAdHoc(
            callId,
            ChatManager.knownSystem(call.peerId)?.id,
            call.video,
            pending.names,
            images(pending.invitees),
            listOf(Identity.peerId(), call.peerId),
            call.peerId,
            media,
            pending.invitees.map { it.uuid },
            true,
        )
    }

    /** No ack in time: end the 1:1 call and ring every party (the partner
     *  and the invitees) into a fresh group call. */
    internal fun escalateFallback(callId: Int) {
        val pending = pendingEscalation?.takeIf { it.callId == callId } ?: return
        val call = active.value ?: return
        // The pending state is cleared before endActive; endActive's teardown would otherwise
        // cancel this job while it is still running.
        pendingEscalation = null
        Log.i(TAG, "escalate: no ack from ${call.peerId.take(6)} → ring-again fallback")
        val system = ChatManager.knownSystem(call.peerId)?.id
        val video = call.video
        // endActive sends CALL_END to the partner before the fresh group call rings them again as
        // an invitee.
        endActive()
        GroupCallManager.beginAdHoc(
            callId,
            system,
            video,
            pending.names,
            images(pending.invitees),
            listOf(Identity.peerId()),
            null,
            null,
            listOf(call.peerId) + pending.invitees.map { it.uuid },
            true,
        )
    }

    /** The partner escalated our 1:1 call to a mesh call: acknowledge it and
     *  join in place over the existing connection's media. */
    internal fun receiveEscalate(sender: String, json: JSONObject) {
        val call = active.value ?: return
        // Only the current partner may escalate, and only while no group session exists, so an
        // escalation arriving during a mesh call is ignored without an ack.
        if (call.peerId != sender || GroupCallManager.session.value != null) return
        val callId = json.optInt("groupId", -1).takeIf { it > 0 } ?: return
        // With no media yet nothing is acknowledged, so the initiator's 8 s timer takes the
        // fallback path.
        val media = client?.meshMedia() ?: return
        SignalingClient.send("CALL_ESCALATE_ACK", sender, targeted().put("groupId", callId))
        val names = json.optJSONObject("participantNames")
            ?.let { o -> o.keys().asSequence().associateWith { o.optString(it) } }.orEmpty()
        val roster = json.optJSONArray("participants")
            ?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: listOf(Identity.peerId(), sender)
        Log.i(TAG, "escalate: joining mesh call=$callId in place (initiator ${sender.take(6)})")
        GroupCallManager.beginAdHoc(
            callId,
            ChatManager.knownSystem(sender)?.id,
            call.video,
            names,
            emptyMap(),
            roster,
            sender,
            media,
            emptyList(),
            false,
        )
    }

    /** The mesh call this device hosted ended: tear the call down. */
    fun meshEnded() {
        if (!meshHost) return
        meshHost = false
        teardown()
    }

    private fun accountName(uuid: String, fallback: String): String {
        val f = FriendManager.friends.value.firstOrNull { it.uuid == uuid }
        return (f?.accountName?.ifEmpty { f.name } ?: fallback).ifEmpty { "Peer" }
    }

    // --- local controls ----------------------------------------------------

    fun toggleMute() {
        muted.value = !muted.value
        // The mic stays off while on hold.
        client?.setMuted(muted.value || onHold.value)
        announceMute()
    }

    /**
     * Put the active call on hold ([held] = true) or resume it: signals
     * CALL_HOLD and keeps the mic off while held.
     */
    fun systemHold(held: Boolean) {
        // The check runs on the main dispatcher, so repeated hold or resume requests with the
        // same state send no signal.
        scope.launch { club.sydelix.shared.systemHold(held) }
    }

    /** Resume a call this device put on hold. */
    fun resumeFromHold() {
        if (!onHold.value) return
        systemHold(false)
    }

    private fun announceMute() {
        val peer = currentPeer ?: return
        if (active.value == null) return         // only tell a connected call
        SignalingClient.send("CALL_MUTE", peer, targeted().put("muted", muted.value))
    }

    fun toggleSpeaker() {
        speakerOn.value = !speakerOn.value
        client?.setSpeaker(speakerOn.value)
    }

    // --- start / accept / reject / end --------------------------------------

    fun startCall(peerId: String, name: String, video: Boolean = false) {
        // One call at a time (group calls included in [inFlight]).
        if (inFlight() || peerId.isEmpty()) return
        currentPeer = peerId; targetDevice = null
        muted.value = false
        outgoing.value = CallPeer(peerId, name, video)
        CallSounds.ringback?.invoke(true)
        SignalingClient.send("CALL_REQUEST", peerId, JSONObject().put("video", video))
        prefetchIce()
        scope.launch { startCallTimeout(peerId, name) }
    }

    fun cancelOutgoing() {
        Log.i(TAG, "cancel outgoing (ringing=${outgoing.value != null})")
        outgoing.value?.let {
            // Remember whom we cancelled, dropping entries older than two minutes.
            recentCallCancels.entries.removeAll { System.currentTimeMillis() - it.value > 120_000 }
            recentCallCancels[it.peerId] = System.currentTimeMillis()
            SignalingClient.send("CALL_CANCEL", it.peerId)
        }
        teardown()
    }

    fun acceptIncoming() {
        val inc = incoming.value ?: return
        // The call is marked taken on the user's other devices before this one starts its engine,
        // so they stop ringing even if the start fails.
        CallSounds.ring?.invoke(false); incoming.value = null
        val system = turnSystem()
        // Tell this user's other devices the call was taken.
        SignalingClient.sendOn(system?.id, "CALL_TAKEN", turnMyId())
        muted.value = false
        // A video call starts on the speaker and an audio call on the earpiece; startClient
        // applies this to the engine once it is up.
        speakerOn.value = inc.video   // video ⇒ speaker, audio ⇒ earpiece
        active.value = inc
        HistoryStore.record(inc.peerId, inc.name, if (inc.video) HistoryKind.VIDEO_IN else HistoryKind.AUDIO_IN)
        acceptIncoming(inc)
    }

    // --- connect-timeout guard ----------------------------------------------

    /** Ends the call if [peerId] doesn't confirm it in time; disarmed by [clearCallAckGuard]. */
    internal fun armCallAckGuard(peerId: String, name: String) {
        // Arming again replaces the previous timer, so only the latest peer can be aborted.
        awaitingCallAck = peerId
        awaitingCallAckJob?.cancel()
        awaitingCallAckJob = scope.launch {
            delay(20_000)
            // The abort happens only if no response cleared or replaced this peer within 20 s.
            if (awaitingCallAck == peerId) abortUnconfirmedCall(name)
        }
    }

    /** The peer responded — the call session is real. */
    internal fun clearCallAckGuard(peerId: String) {
        if (awaitingCallAck != peerId) return
        awaitingCallAck = null
        awaitingCallAckJob?.cancel()
        awaitingCallAckJob = null
    }

    /** The guard fired: end the call and tell the user. */
    internal fun abortUnconfirmedCall(name: String) {
        teardown()
        ChatManager.notices.tryEmit("${name.ifEmpty { "This Peer" }} cancelled the call")
    }

    fun rejectIncoming() {
        val inc = incoming.value ?: return
        CallSounds.ring?.invoke(false); incoming.value = null
        SignalingClient.send("CALL_REJECT", inc.peerId, targeted())
        // Let this user's other devices stop ringing too.
        val system = turnSystem()
        SignalingClient.sendOn(system?.id, "CALL_TAKEN", turnMyId())
        currentPeer = null; targetDevice = null
    }

    fun endActive() {
        Log.i(TAG, "end active call (connected=${active.value?.connected ?: false})")
        // A mesh host's partner has already left, so no CALL_END goes out; teardown then ends the
        // hosted group call.
        if (!meshHost) currentPeer?.let { SignalingClient.send("CALL_END", it, targeted()) }
        teardown()
    }

    /**
     * The 1:1 partner [peer] left while the other parties stay: drop the
     * partner's connection but keep our media, and continue as mesh host.
     * Returns false when there's no such call to keep.
     */
    internal fun becomeMeshHost(peer: String): Boolean {
        // The connection is kept only while a 1:1 call is active, this device is not already host,
        // and the group manager reports that other parties remain.
        if (active.value != null && !meshHost &&
            GroupCallManager.oneToOnePartyLeft(peer)) {
            Log.i(TAG, "escalate: ${peer.take(6)} left — staying in the call with the others (mesh host)")
            pendingEscalation?.job?.cancel(); pendingEscalation = null
            awaitingCallAck = null; awaitingCallAckJob?.cancel(); awaitingCallAckJob = null
            // The partner's peer connection closes, but client and the local tracks stay alive
            // because the mesh reuses the media.
            client?.closeConnectionKeepingMedia()
            // Drop the partner's leg state (not `active`, not `client`).
            remoteVideo.value = null
            remoteCameraOn.value = false; remoteMuted.value = false
            onHold.value = false; remoteOnHold.value = false
            meshHost = true
            return true
        }
        return false
    }

    // --- incoming signals ----------------------------------------------------

    fun presentIncomingFromPush(peerId: String, name: String, video: Boolean) {
        scope.launch { club.sydelix.shared.presentIncomingFromPush(peerId, name, video) }
    }

    fun handle(json: JSONObject) {
        val type = json.optString("type")
        val sender = json.optString("sender")
        Log.i(TAG, "signal $type from ${sender.take(8)}… (incoming=${incoming.value != null} active=${active.value != null} outgoing=${outgoing.value != null})")
        if (sender.isEmpty()) return
        // Signals from our own peer id come from this user's other devices; only CALL_TAKEN
        // matters, and it silences ringing here.
        if (sender == Identity.peerId()) {
            // Another of our own devices took the call.
            if (type == "CALL_TAKEN") scope.launch { handleCallTaken() }
            return
        }
        scope.launch { handleCallMessage(type, sender, json) }
    }

    internal suspend fun presentIncoming(peerId: String, name: String, video: Boolean, device: String?) {
        // A repeated request from a peer already ringing or connected is ignored rather than
        // rejected as busy.
        if (incoming.value?.peerId == peerId || active.value?.peerId == peerId) return
        // Busy: decline straight away.
        if (inFlight()) {
            // The busy reject goes to the requesting device, when known, so the caller's other
            // devices are not affected.
            SignalingClient.send("CALL_REJECT", peerId, JSONObject().apply { device?.let { put("targetDevice", it) } })
            return
        }
        currentPeer = peerId
        targetDevice = device
        val known = FriendManager.friends.value.firstOrNull { it.uuid == peerId }?.name
        incoming.value = CallPeer(peerId, name.ifEmpty { known ?: "Peer" }, video)
        startRing()
        prefetchIce()
        if (name.isEmpty() && known == null) {
            // The name lookup only updates the card if the same caller is still ringing when the
            // result arrives.
            PeersApi.getPeer(peerId, Identity.peerId()).onSuccess { p ->
                if (incoming.value?.peerId == peerId) incoming.value = incoming.value?.copy(name = p.name)
            }
        }
        if (!AppFocus.isForeground) {
            ChatNotifier.postBanner?.invoke(
                peerId,
                "Incoming ${if (video) "video" else "audio"} call",
                "${incoming.value?.name ?: "A peer"} is calling — open PEERS.CLUB to answer",
                emptyMap(),
            )
        }
        // An unanswered call stops ringing after 45 s unless it was answered, rejected or replaced
        // first.
        scope.launch { expireIncomingCall(peerId) }
    }

    // --- engine --------------------------------------------------------------

    internal suspend fun startClient(asCaller: Boolean, video: Boolean, servers: List<PeersApi.IceServerConfig>) {
        val engine = PeerCallClient()
        client = engine
        engine.onRemoteVideoTrack = { track -> scope.launch { setRemoteVideo(track) } }
        engine.onRemoteCamera = { on -> scope.launch { setRemoteCameraOn(on) } }
        // Engine signals go to whoever is currentPeer when they are sent; after teardown clears it
        // they are dropped.
        engine.onLocalSignal = { type, payload ->
            currentPeer?.let { peer ->
                SignalingClient.send(type, peer, payload.apply { targetDevice?.let { put("targetDevice", it) } })
            }
        }
        engine.onConnected = {
            scope.launch { markActiveConnected() }
        }
        engine.onFailed = {
            scope.launch { connectionFailed() }
        }
        withContext(Dispatchers.IO) { startEngine(engine, asCaller, video, servers) }
        // The call ended while the engine was starting.
        if (client !== engine) {
            disposeWebrtc { engine.stop() }
            return
        }
        localVideo.value = engine.localVideoTrack
        cameraOn.value = engine.cameraOn
        // An offer that arrived before the engine existed is applied once, and only when this side
        // is the callee; the caller makes its own offer, so a stored one is just dropped.
        earlyOffer?.let { sdp ->
            earlyOffer = null
            if (!asCaller) engine.handleRemoteOffer(sdp)
        }
        // The speaker state is applied after start because it may have changed while the engine
        // was starting.
        engine.setSpeaker(speakerOn.value)
    }

    fun switchCamera(name: String): VideoTrack? {
        if (name.isEmpty()) return null
        Identity.saveCameraName(name)
        val c = client ?: return null
        val track = c.switchCamera(name) ?: return null
        localVideo.value = track
        return track
    }

    fun adoptMeshControls(muted: Boolean, speakerOn: Boolean) {
        // The object name is needed because the parameters shadow the muted and speakerOn flows.
        CallManager.muted.value = muted
        CallManager.speakerOn.value = speakerOn
    }

    fun toggleCamera() {
        val c = client ?: return
        val track = c.setCamera(!c.cameraOn)
        cameraOn.value = c.cameraOn
        localVideo.value = track
    }

    fun setCameraFromMesh(on: Boolean) {
        val c = client ?: return
        if (c.cameraOn == on) return
        val track = c.setCamera(on)
        cameraOn.value = c.cameraOn
        localVideo.value = track
    }

    private fun prefetchIce() {
        // Fetch errors are swallowed here; ensureIce is called again when the engine starts, and
        // retries because nothing was cached.
        scope.launch { runCatching { ensureIce() } }
    }

    internal suspend fun ensureIce(): List<PeersApi.IceServerConfig> =
        iceServers ?: PeersApi.turnCredentials(turnMyId(), turnSystem()).also { iceServers = it }

    internal fun turnSystem(): PeersClubSystem? = currentPeer?.let { ChatManager.knownSystem(it) }

    internal fun turnMyId(): String = PeersClubSystems.myIdFor(turnSystem()?.id)

    internal fun targeted(): JSONObject = JSONObject().apply { targetDevice?.let { put("targetDevice", it) } }

    internal fun teardown(remote: Boolean = false) {
        Log.i(TAG, "teardown (remote=$remote, engine=${client != null}, outgoing=${outgoing.value != null}, active=${active.value != null})")
        pendingEscalation?.job?.cancel()
        pendingEscalation = null
        // A failed mesh hand-off is only logged, so the local cleanup below still runs.
        runCatching {
            if (meshHost) {
                meshHost = false
                GroupCallManager.hostCallEnded()
            } else {
                // When not hosting, the group manager is told that this 1:1 leg ended, keyed by
                // the peer before currentPeer is cleared below.
                currentPeer?.let { GroupCallManager.oneToOneLegEnded(it) }
            }
        }.onFailure { Log.w(TAG, "teardown: mesh hand-off failed: ${it.message}") }
        awaitingCallAck = null
        awaitingCallAckJob?.cancel()
        awaitingCallAckJob = null
        // Clearing client before stopping the old engine lets a startClient still in progress see
        // client !== engine and dispose its own engine instead of publishing it.
        val dying = client
        client = null
        localVideo.value = null
        remoteVideo.value = null
        cameraOn.value = false
        dying?.let { c -> disposeWebrtc { c.stop() } }
        remoteCameraOn.value = false
        remoteMuted.value = false
        onHold.value = false
        remoteOnHold.value = false
        earlyOffer = null
        runCatching { stopRing() }.onFailure { Log.w(TAG, "teardown: stop ring failed: ${it.message}") }
        runCatching { stopRingback() }.onFailure { Log.w(TAG, "teardown: stop ringback failed: ${it.message}") }
        outgoing.value = null
        incoming.value = null
        active.value = null
        currentPeer = null
        targetDevice = null
        iceServers = null
        muted.value = false
        minimized.value = false
    }
}
