package club.sydelix.shared

import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Group call (mesh, no SFU): each participant holds a direct
 * [GroupPeerConnection] to every other participant, capped at
 * [MAX_PARTICIPANTS] people in total. The initiator owns the roster and sends
 * it to the others as GROUP_CALL_ROSTER.
 */
object GroupCallManager {
    private const val TAG = "PeerGroupCallMgr"
    private const val MAX_PARTICIPANTS = 4
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ─── Observable state ───
    val session = MutableStateFlow<GroupCallSession?>(null)
    val incoming = MutableStateFlow<IncomingGroupCall?>(null)
    /** Connected OTHER participants (grid tiles). */
    val participants = MutableStateFlow<List<String>>(emptyList())
    /** Whose connection is up (mesh) — live dots. */
    val connectedIds = MutableStateFlow<Set<String>>(emptySet())
    val remoteVideos = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())
    val localVideo = MutableStateFlow<VideoTrack?>(null)
    val cameraOn = MutableStateFlow(false)
    /** Per-participant camera on/off, learned via GROUP_CALL_CAMERA.
     *  Lets the grid show an avatar for camera-off tiles. */
    val remoteCameras = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /** Peers whose mic is off (GROUP_CALL_MUTE), for the grid + caller's list. */
    val remoteMuted = MutableStateFlow<Set<String>>(emptySet())
    /** peer uuid ↔ display name. */
    val memberNames = MutableStateFlow<Map<String, String>>(emptyMap())
    /** Member photos (base64) for the avatars. */
    val memberImages = MutableStateFlow<Map<String, String>>(emptyMap())
    val muted = MutableStateFlow(false)
    val speakerOn = MutableStateFlow(true)
    val minimized = MutableStateFlow(false)

    // ─── Internals ───
    internal var media: MeshMedia? = null
    internal val connections = HashMap<String, GroupPeerConnection>()  // peer → leg
    /** Authoritative roster the local user currently knows: itself + others. */
    internal var roster = mutableSetOf<String>()
    /** Invited peers still ringing (cleared on accept/reject). */
    internal var invited = mutableSetOf<String>()
    internal var iceServers: List<PeersApi.IceServerConfig>? = null

    /** After accepting, we wait for the host's ROSTER. A caller can abort
     *  before its roster frame lands — that would otherwise leave us in a call
     *  that nobody is in. Until it arrives, a GROUP_CALL_LEAVE from the host
     *  means "the call was cancelled". */
    internal data class AwaitedRoster(val groupId: Int, val fromId: String, val fromName: String)
    internal var awaitingRoster: AwaitedRoster? = null
    internal val memberDevices = HashMap<String, String>()
    internal var noAnswerRing = 0L
    private var awaitingRosterJob: Job? = null

    /** Caller side: when we last cancelled each group call (entries older than
     *  two minutes are pruned). A late GROUP_CALL_ACCEPT for one of these is
     *  answered with a LEAVE so that callee stops waiting. */
    internal val recentGroupCancels = HashMap<Int, Long>()

    /** The server `systemId` the current call's frames ride on; null = default
     *  PeersClub. Group-call signals (and the ICE-credential fetch) are scoped
     *  to it. */
    internal var callSystemId: String? = null
    internal val ringback = Ringback()

    /** The record for [callSystemId], or null when it's the default. */
    internal val callSystem: PeersClubSystem?
        get() = PeersClubSystems.byId(callSystemId)
            ?.takeUnless { it.isDefault }

    /** Our own uuid on the active call's system. A member's identity can
     *  differ per system, and roster / mute / camera frames and the
     *  `sender == myId` self-guard all ride the call's system, so the id used
     *  for them must match it. */
    internal val myId: String
        get() = PeersClubSystems.myIdFor(callSystemId)

    // ─── Entry points ───

    fun isCameraOn(peerId: String, known: Map<String, Boolean> = remoteCameras.value): Boolean =
        known[peerId] ?: session.value?.video == true

    /** We're already in a call / ringing / dialling — a group call would steal
     *  the shared audio or silently drop a live one. Callers must refuse to start. */
    val busy: Boolean
        get() = session.value != null || incoming.value != null ||
            CallManager.outgoing.value != null || CallManager.incoming.value != null ||
            CallManager.active.value != null

    private fun startRing() {
        val inc = incoming.value
        // A muted group doesn't ring.
        if (inc != null && !inc.adhoc && ContactMute.isMuted(ChatManager.groupKey(inc.groupId, inc.systemId))) return
        CallSounds.ring?.invoke(true)
    }
    internal fun stopRing() { CallSounds.ring?.invoke(false) }

    /** Start a group call as initiator. [systemId] scopes the whole call (the
     *  request + every roster/mesh signal) to one system; null = default
     *  PeersClub. */
    fun start(groupId: Int, name: String, video: Boolean, systemId: String? = null) {
        if (busy) {
            Log.w(TAG, "start blocked: busy (session=${session.value != null} incoming=${incoming.value != null} 1:1=${CallManager.active.value != null || CallManager.outgoing.value != null || CallManager.incoming.value != null})")
            return
        }
        // Set before anything reads myId or callSystem, since both derive from it.
        callSystemId = systemId
        Log.i(TAG, "start group=$groupId video=$video me=${myId.take(6)} system=${systemId?.take(6) ?: "default"}")
        roster = mutableSetOf(myId)
        invited = LinkedHashSet()
        participants.value = emptyList()
        memberNames.value = emptyMap()
        memberImages.value = emptyMap()
        muted.value = false
        // A group call is hands-free: speaker on from the first ring.
        speakerOn.value = true
        // Session is set before setupMedia, whose failure path calls teardown() and clears it
        // again; the call then goes no further.
        session.value = GroupCallSession(groupId, name, video, isInitiator = true, systemId = systemId, initiatorId = myId)
        setupMedia(video)
        if (session.value == null) return
        ringback.start(loud = speakerOn.value)
        prefetchIce()
        // Ring the group's other members.
        scope.launch { startGroupCall(groupId, name, video) }
    }

    /** A GROUP_CALL_REQUEST addressed to us → ring (or decline if busy).
     *  @param adhoc the request is for an ad-hoc call whose cast is in [names].
     *  @param fromDevice exact device that placed the call; our ACCEPT/REJECT
     *  targets it. */
    internal fun presentIncoming(
        groupId: Int,
        groupName: String,
        fromId: String,
        fromName: String,
        video: Boolean,
        systemId: String? = null,
        adhoc: Boolean = false,
        names: Map<String, String> = emptyMap(),
        fromDevice: String? = null,
    ) {
        Log.i(TAG, "incoming group=$groupId from=${fromId.take(6)} video=$video busy=$busy system=${systemId?.take(6) ?: "default"}")
        // Zero or negative ids are treated as invalid. optInt yields 0 when the key is absent.
        if (groupId <= 0) return
        // A request from our own id on that system is ignored rather than rung.
        if (fromId == PeersClubSystems.myIdFor(systemId)) return
        // Duplicate delivery of the same call's request: we're already ringing
        // it — don't reset the ringing UI or re-post the banner.
        if (incoming.value?.groupId == groupId && incoming.value?.systemId == systemId) return
        // Already in a call / ringing — decline.
        if (busy) {
            Log.w(TAG, "busy → GROUP_CALL_REJECT to ${fromId.take(6)}")
            SignalingClient.sendOn(systemId, "GROUP_CALL_REJECT", fromId,
                JSONObject().put("groupId", groupId))
            return
        }
        callSystemId = systemId
        // Cleared before adhoc names are merged in below, so only this call's cast shows.
        memberNames.value = emptyMap()  // fresh call → no stale names/photos from the last one
        memberImages.value = emptyMap()
        // An empty adhocTitle result becomes "Call". An empty group name shows "Group".
        val callName = if (adhoc) adhocTitle(names, PeersClubSystems.myIdFor(systemId)) else groupName.ifEmpty { "Group" }
        incoming.value = IncomingGroupCall(groupId, callName, fromId,
            fromName.ifEmpty { "Peer" }, video, systemId, adhoc, fromDevice = fromDevice)
        startRing()
        // Not in the foreground: post a banner. Call invites post even for a
        // muted group.
        if (!AppFocus.isForeground) {
            ChatNotifier.postBanner?.invoke(ChatManager.groupKey(groupId, systemId),
                "Incoming group ${if (video) "video" else "audio"} call",
                "${fromName.ifEmpty { "A peer" }} is starting a group call in ${groupName.ifEmpty { "a group" }} — open PeersClub to join",
                emptyMap())
        }
        prefetchIce()
        if (adhoc) {
            // Ad-hoc invite hands us the whole cast. Seed names so the panel's
            // avatar discs + participant list resolve without waiting on a fetch.
            memberNames.value = memberNames.value + names
            fetchMissingImages(names.keys)
        } else {
            // Fetch the group's member names and photos for the incoming sheet.
            scope.launch { presentIncomingMembers(groupId) }
        }
        // Stop ringing if nobody answers in time.
        val ring = incoming.value?.startedAt
        // startedAt ties the timeout to this exact ring. If the same group rang again, or was
        // accepted and re-invited, a stale timer won't clear the new invite.
        scope.launch { presentIncomingTimeout(groupId, ring) }
    }

    /** A ringing group invite timed out or the caller cancelled — timeline MISSED. */
    fun recordMissed(inc: IncomingGroupCall?) {
        inc ?: return
        if (inc.adhoc) HistoryStore.record(inc.fromId, inc.fromName, HistoryKind.MISSED_AUDIO)
        else HistoryStore.record(ChatManager.groupKey(inc.groupId, inc.systemId), inc.name, HistoryKind.MISSED_GROUP)
    }

    /** Records a missed call for [groupId] in the timeline. */
    fun recordMissed(groupId: Int, groupName: String) {
        if (groupId <= 0) return
        HistoryStore.record("group-$groupId", groupName.ifEmpty { "Group" }, HistoryKind.MISSED_GROUP)
    }

    /** Accept the currently ringing group call. */
    fun acceptIncoming() {
        val inc = incoming.value ?: return
        Log.i(TAG, "accept incoming group=${inc.groupId} from=${inc.fromId.take(6)}")
        stopRing()
        incoming.value = null
        // Stop this user's other devices ringing now we've answered.
        SignalingClient.sendOn(inc.systemId, "GROUP_CALL_TAKEN", myId, JSONObject().put("groupId", inc.groupId))
        // The host is in the roster from the start so its negotiation frames pass the roster check
        // before the ROSTER frame lands.
        roster = mutableSetOf(myId, inc.fromId)
        participants.value = emptyList()
        muted.value = false
        // Group calls start on the loudspeaker; ad-hoc keeps it off.
        speakerOn.value = !inc.adhoc
        session.value = GroupCallSession(inc.groupId, inc.name, inc.video,
            isInitiator = false, systemId = inc.systemId, adhoc = inc.adhoc,
            initiatorId = inc.fromId)
        setupMedia(inc.video)
        if (session.value == null) return
        SignalingClient.send("GROUP_CALL_ACCEPT", inc.fromId,
            JSONObject().put("text", Identity.name()).put("groupId", inc.groupId).also {
                // When the device is known, only the device that placed the call receives the
                // reply.
                inc.fromDevice?.let { dev -> it.put("targetDevice", dev) }
            })
        // Until the caller's roster frame lands, any LEAVE from the caller
        // means the call was cancelled out from under us.
        armRosterGuard(inc.groupId, inc.fromId, inc.fromName)
    }

    /** Decline the currently ringing group call. */
    fun rejectIncoming() {
        val inc = incoming.value ?: return
        stopRing()
        incoming.value = null
        SignalingClient.send("GROUP_CALL_REJECT", inc.fromId,
            JSONObject().put("groupId", inc.groupId).also {
                inc.fromDevice?.let { dev -> it.put("targetDevice", dev) }
            })
        SignalingClient.sendOn(inc.systemId, "GROUP_CALL_TAKEN", myId, JSONObject().put("groupId", inc.groupId))
    }

    /** Hang up the active call — tells every known participant, then local
     *  teardown. */
    fun leaveCall() {
        val sess = session.value ?: return
        // Notify everyone we know of (roster ∪ pending invitees) so nobody keeps
        // waiting on us or ringing.
        val targets = (roster - myId).toMutableSet().apply { addAll(invited) }
        if (sess.isInitiator) {
            // Forget cancels older than two minutes.
            recentGroupCancels.entries.removeAll { System.currentTimeMillis() - it.value > 120_000L }
            recentGroupCancels[sess.groupId] = System.currentTimeMillis()
        }
        Log.i(TAG, "leave (initiator=${sess.isInitiator}, notifying ${targets.size})")
        targets.forEach { pid ->
            // Never LEAVE the ad-hoc 1:1 party: their call ends through the
            // 1:1 call instead.
            if (pid != sess.externalPeer) {
                SignalingClient.send("GROUP_CALL_LEAVE", pid,
                    JSONObject().put("groupId", sess.groupId))
            }
        }
        // An ad-hoc call shares the 1:1's media: leaving it hangs up the
        // one-to-one leg too.
        val adhocExternal = if (sess.adhoc) sess.externalPeer else null
        teardown()
        if (adhocExternal != null && CallManager.active.value != null) {
            CallManager.endActive()
        }
    }

    /** An ad-hoc call's title: the others' first names, sorted and joined by "+". */
    fun adhocTitle(names: Map<String, String>, me: String): String =
        names.filterKeys { it != me }.values
            .mapNotNull { it.trim().substringBefore(' ').takeIf { first -> first.isNotEmpty() } }
            .sortedWith(AdhocTitleComparator())
            .joinToString("+")
            .ifEmpty { "Call" }

    /** Grow a 1:1 call into an ad-hoc mesh call (or join one as an invitee).
     *  [external] is the 1:1 call's media, shared with the mesh. */
    fun beginAdHoc(
        callId: Int,
        systemId: String?,
        video: Boolean,
        names: Map<String, String>,
        images: Map<String, String>,
        initialRoster: List<String>,
        externalPeer: String?,
        external: MeshMedia?,
        invitees: List<String>,
        isInitiator: Boolean,
    ) {
        // Only guards against another group call. The 1:1 call is expected to be live here.
        if (session.value != null || incoming.value != null) return
        callSystemId = systemId
        Log.i(TAG, "adhoc begin call=$callId initiator=$isInitiator external=${externalPeer?.take(6) ?: "-"} invitees=${invitees.size} sharedMedia=${external != null}")
        clearRosterGuard()
        memberNames.value = memberNames.value + names
        memberImages.value = memberImages.value + images
        // A set, so duplicates between initialRoster, myId and externalPeer collapse.
        roster = (initialRoster + myId + listOfNotNull(externalPeer)).toMutableSet()
        participants.value = listOfNotNull(externalPeer)
        invited = invitees.filter { it != myId }.toMutableSet()
        // Shared media keeps the 1:1 call's mic and speaker settings.
        muted.value = if (external != null) CallManager.muted.value else false
        speakerOn.value = if (external != null) CallManager.speakerOn.value else true
        minimized.value = false
        session.value = GroupCallSession(callId, adhocTitle(names, myId), video, isInitiator, systemId, true,
            externalPeer, if (isInitiator) myId else externalPeer ?: "")
        if (external != null) {
            // The shared media belongs to the 1:1 call too. teardown() calls its stop(), which
            // leaves the 1:1 call's objects alone.
            media = external
            localVideo.value = external.videoTrack
            cameraOn.value = CallManager.cameraOn.value
        } else {
            setupMedia(video)
        }
        if (session.value == null) return
        fetchMissingImages(names.keys)
        prefetchIce()
        // Invitees only set up state; only the initiator rings others.
        if (!isInitiator) return
        invited.forEach { pid ->
            val participantNames = JSONObject()
            names.forEach { (k, v) -> participantNames.put(k, v) }
            SignalingClient.send("GROUP_CALL_REQUEST", pid,
                JSONObject().put("text", Identity.name()).put("groupId", callId)
                    .put("groupName", "Call").put("video", video).put("adhoc", true)
                    .put("participantNames", participantNames))
        }
        Log.i(TAG, "adhoc ringing ${invited.size}")
    }

    /** The 1:1 party of an ad-hoc mesh left. If other mesh members remain,
     *  the call continues without them. Returns true when handled. */
    fun oneToOnePartyLeft(peer: String): Boolean {
        val sess = session.value ?: return false
        if (!sess.adhoc || sess.externalPeer != peer) return false
        // Nobody else in the mesh: not handled here.
        if ((roster - myId - peer).isEmpty()) return false
        // roster.size - 2 excludes ourselves and the leaving party. With a roster of 4, two others
        // remain.
        Log.i(TAG, "adhoc: 1:1 party ${peer.take(6)} left → the call continues with ${roster.size - 2} other(s)")
        roster.remove(peer)
        participants.value = participants.value - peer
        // Re-derive the title from who is actually here now.
        val names = roster.associateWith { memberNames.value[it].orEmpty() }
        session.value = sess.copy(name = adhocTitle(names, myId), externalPeer = null)
        // The remaining members' rosters changed too — keep them consistent.
        if (sess.isInitiator) broadcastRoster()
        return true
    }

    /** When an ad-hoc mesh without a 1:1 leg is down to us and exactly one
     *  other member (nobody ringing), returns that member. */
    fun soloPeerId(): String? {
        val sess = session.value ?: return null
        return if (sess.adhoc && sess.externalPeer == null && invited.isEmpty()) {
            // singleOrNull returns null unless exactly one other member is present.
            roster.singleOrNull { it != myId }
        } else null
    }

    /** The host's call ended: LEAVE an ad-hoc mesh for everyone in it or
     *  still ringing, then tear down. */
    fun hostCallEnded() {
        val sess = session.value ?: return
        if (!sess.adhoc) return
        (roster + invited).filter { it != myId }.forEach { pid ->
            SignalingClient.send("GROUP_CALL_LEAVE", pid, JSONObject().put("groupId", sess.groupId))
        }
        teardown()
    }

    /** The 1:1 leg under an ad-hoc mesh ended. The mesh call ends with it. */
    fun oneToOneLegEnded(peer: String) {
        val sess = session.value ?: return
        if (sess.adhoc && sess.externalPeer == peer) {
            Log.i(TAG, "adhoc: 1:1 leg with ${peer.take(6)} ended → leaving the mesh")
            // LEAVE the rest of the mesh.
            (roster + invited).filter { it != myId && it != peer }.forEach { pid ->
                SignalingClient.send("GROUP_CALL_LEAVE", pid,
                    JSONObject().put("groupId", sess.groupId))
            }
            teardown()
        }
    }

    /** Once an ad-hoc mesh has nobody left but the 1:1 party and nobody is
     *  still ringing, fall back to the plain one-to-one call. [declined] names
     *  the peer who declined, for the notice. */
    internal fun collapseIfOnlyOneToOneLeft(declined: String?) {
        val sess = session.value ?: return
        if (!sess.adhoc) return
        val external = sess.externalPeer ?: return
        // Needs both: no mesh member besides the 1:1 party, and no invite still ringing. Otherwise
        // a late accept would find no session.
        if ((roster - myId - external).isNotEmpty() || invited.isNotEmpty()) return
        Log.i(TAG, "adhoc: mesh empty again → back to the 1:1 call")
        // Mute and speaker choices carry over to the 1:1 call.
        CallManager.adoptMeshControls(muted.value, speakerOn.value)
        teardown()
        if (declined != null) {
            ChatManager.notices.tryEmit("${declined.ifEmpty { "The Peer" }} didn't join the call")
        }
    }

    /** Ad-hoc participants have no group to ask for avatars — fetch each missing
     *  peer's photo so mesh-call tiles and roster rows show it. */
    internal fun fetchMissingImages(ids: Collection<String>) {
        ids.filter { it != myId && !memberImages.value.containsKey(it) }
            .forEach { uuid -> scope.launch { MissingImageFetcher(uuid).run() } }
    }

    fun toggleMute() {
        muted.value = !muted.value
        media?.setMuted(muted.value)
        // Tell the other members so their mesh-call tile shows the mic-off dot.
        announceMute()
    }

    /** Tell the other participants whether our mic is off. [peer] targets one,
     *  else everyone. */
    internal fun announceMute(peer: String? = null) {
        val sess = session.value ?: return
        (if (peer != null) listOf(peer) else roster.toList())
            .filter { it != myId && it != sess.externalPeer }
            .forEach { pid ->
                SignalingClient.send("GROUP_CALL_MUTE", pid,
                    JSONObject().put("groupId", sess.groupId).put("muted", muted.value))
            }
    }

    fun toggleSpeaker() {
        speakerOn.value = !speakerOn.value
        media?.setSpeaker(speakerOn.value)
        ringback.setLoud(speakerOn.value)
    }

    /** Switch to another camera mid-call. Updates the local preview and
     *  replaces the track on every open leg. */
    fun switchCamera(name: String) {
        if (name.isEmpty()) return
        Identity.saveCameraName(name)
        val m = media ?: return
        // The chosen name is saved first, so turning the camera on later uses it.
        if (!cameraOn.value) return  // remembered for when the camera's on
        val track = m.switchCamera(name) ?: return
        connections.values.forEach { it.replaceVideoTrack(track) }
        localVideo.value = track
    }

    /** Toggle own camera on/off mid-call, and tell the others so their tile
     *  swaps to an avatar when our camera is off. */
    fun toggleCamera() {
        val m = media ?: return
        if (session.value == null) return
        val on = !cameraOn.value
        // The cameraOn flag and the announcement only change after setCameraOn returns.
        scope.launch { groupCallToggleCamera(on, m) }
    }

    /** Tell the other participants the local camera's current state. Sent to
     *  every peer in the roster unless [peer] targets one. */
    internal fun announceCamera(peer: String? = null) {
        val sess = session.value ?: return
        (if (peer != null) listOf(peer) else roster.toList())
            .filter { it != myId && it != sess.externalPeer }
            .forEach { pid ->
                SignalingClient.send("GROUP_CALL_CAMERA", pid,
                    JSONObject().put("groupId", sess.groupId).put("video", cameraOn.value))
            }
    }

    // ─── Signaling dispatch ───

    fun handle(json: JSONObject) {
        val type = json.optString("type")
        val sender = json.optString("sender")
        if (sender.isEmpty()) return
        val fromSystem = ChatManager.frameSystemId(json)
        // Take frames while no group call exists, frames on the current call's
        // system, or a fresh request. Anything else belongs to another system.
        if (!(session.value == null && incoming.value == null || callSystemId == fromSystem
                || type == "GROUP_CALL_REQUEST")) return
        // Remember which system the sender is on so replies reach them there.
        fromSystem?.let { s -> if (sender != PeersClubSystems.myIdFor(s)) ChatManager.notePeerSystem(sender, s) }

        // Self-guard: frames from our own id come from our other devices.
        if (sender == PeersClubSystems.myIdFor(fromSystem)) {
            // A sibling device of ours answered or declined the ringing group
            // call: stop ringing here.
            if (type == "GROUP_CALL_TAKEN") {
                // Hops onto the main scope so the read-then-clear of incoming runs on the same
                // dispatcher as other state changes.
                scope.launch { TakenCallHandler(json).run() }
            }
            return
        }
        scope.launch { handleGroupCallMessage(json, type, sender, fromSystem) }
    }

    /** The first, shorter dispatch; [handle] runs [handleGroupCallMessage]. */
    private fun handleBrief(type: String, sender: String, json: JSONObject, fromSystem: String?) {
        scope.launch {
            when (type) {
            "GROUP_CALL_REQUEST" -> {
                val gid = json.optInt("groupId")
                val isAdhoc = json.optBoolean("adhoc")
                val fromDevice = json.optString("senderDevice").ifEmpty { null }
                if (isAdhoc) {
                    val namesJson = json.optJSONObject("participantNames")
                    val names = namesJson?.keys()?.asSequence()?.associateWith { namesJson.optString(it) }
                        ?: emptyMap()
                    presentIncoming(gid, json.optString("groupName"), sender,
                        json.optString("text"), json.optBoolean("video"),
                        fromSystem, adhoc = true, names = names, fromDevice = fromDevice)
                } else {
                    presentIncoming(gid, json.optString("groupName"), sender,
                        json.optString("text"), json.optBoolean("video"),
                        fromSystem, fromDevice = fromDevice)
                }
            }
            "GROUP_CALL_ACCEPT" -> {
                val gid = json.optInt("groupId")
                val sess = session.value?.takeIf { it.groupId == gid }
                if (sess == null) {
                    // A late accept for a call we just cancelled: tell that
                    // callee so it stops waiting.
                    if (recentGroupCancels.containsKey(gid)) {
                        SignalingClient.send("GROUP_CALL_LEAVE", sender, JSONObject().put("groupId", gid))
                    }
                    return@launch
                }
                // Only someone we rang (or who is already in the call) may join.
                if (sender !in invited && sender !in roster) return@launch
                // First accept stops the ringback.
                ringback.stop()
                invited.remove(sender)
                val joinedName = json.optString("text")
                // An empty name keeps whatever name we already had.
                if (joinedName.isNotEmpty()) memberNames.value = memberNames.value + (sender to joinedName)
                roster.add(sender)
                if (sess.adhoc) fetchMissingImages(listOf(sender))
                // The initiator shares the new roster. Other members just retitle and wait for the
                // host's ROSTER.
                if (sess.isInitiator) broadcastRoster() else refreshAdhocTitle()
                // Opens a leg to the new member and to anyone else still missing one.
                connectMesh()
            }
            "GROUP_CALL_CAMERA" -> {
                val sess = session.value?.takeIf { it.groupId == json.optInt("groupId") } ?: return@launch
                if (sender == sess.externalPeer) return@launch
                val on = json.optBoolean("video")
                remoteCameras.value = remoteCameras.value + (sender to on)
            }
            "GROUP_CALL_MUTE" -> {
                val sess = session.value?.takeIf { it.groupId == json.optInt("groupId") } ?: return@launch
                if (sender == sess.externalPeer) return@launch
                remoteMuted.value =
                    if (json.optBoolean("muted")) remoteMuted.value + sender
                    else remoteMuted.value - sender
            }
            "GROUP_CALL_ROSTER" -> {
                val sess = session.value?.takeIf {
                    it.groupId == json.optInt("groupId") && !it.isInitiator
                } ?: return@launch
                // Only a ROSTER from the call's host is trusted — any other
                // participant could otherwise reshape our mesh.
                if (sender != sess.initiatorId) return@launch
                // The host's roster confirms the call is live.
                clearRosterGuard()
                val participantsJson = json.optJSONArray("participants") ?: JSONArray()
                val newRoster = mutableSetOf<String>()
                for (i in 0 until participantsJson.length()) newRoster.add(participantsJson.getString(i))
                newRoster.add(myId)
                // Learn names from the roster frame.
                val names = json.optJSONObject("participantNames")
                names?.keys()?.forEach { uuid ->
                    val label = names.optString(uuid)
                    if (uuid != myId && label.isNotEmpty()) memberNames.value = memberNames.value + (uuid to label)
                }
                // Anyone that dropped off the roster → tear down their leg.
                (roster - newRoster).forEach { removeParticipant(it) }
                roster = newRoster
                if (sess.adhoc) fetchMissingImages(newRoster)
                connectMesh()
                refreshAdhocTitle()
            }
            "GROUP_CALL_REJECT" -> {
                val sess = session.value?.takeIf { it.groupId == json.optInt("groupId") } ?: return@launch
                // Only the initiator tracks rings, so a REJECT reaching a non-initiator is
                // ignored.
                if (sess.isInitiator) {
                    invited.remove(sender)
                    if (sess.adhoc) collapseIfOnlyOneToOneLeft(ChatManager.nameOf(sender))
                }
            }
            "GROUP_CALL_LEAVE" -> {
                // Accepts a LEAVE for either the live session or the invite that is still ringing.
                val gid = session.value?.groupId ?: incoming.value?.groupId ?: return@launch
                if (json.optInt("groupId") != gid) return@launch
                val sess = session.value
                // Caller-aborted guard: our roster never landed, yet the host
                // sent LEAVE — the call was cancelled.
                val gate = awaitingRoster
                // Only a LEAVE from the host we accepted from, for the awaited group, counts as a
                // cancel. A LEAVE from any other member falls through to the normal removal.
                if (gate != null && gate.groupId == gid && sender == gate.fromId) {
                    abortUnconfirmedGroupCall(gate.fromName); return@launch
                }
                if (sess == null) {
                    // The caller cancelled while we were still ringing.
                    val inc = incoming.value
                    if (inc != null && inc.fromId == sender) {
                        recordMissed(inc)
                        stopRing()
                        incoming.value = null
                    }
                    return@launch
                }
                if (sender == sess.externalPeer) {
                    oneToOneLegEnded(sender)
                    return@launch
                }
                invited.remove(sender)
                removeParticipant(sender)
            }
            else -> {
                // Negotiation frames for one mesh leg.
                if (session.value?.groupId != json.optInt("groupId")) return@launch
                // Negotiation from peers outside the roster never opens a leg.
                if (sender !in roster) return@launch
                ensureConnection(sender)?.handleSignal(type, json)
            }
            }
        }
    }

    // ─── Mesh internals ───

    internal fun broadcastRoster() {
        val sess = session.value ?: return
        val arr = JSONArray()
        roster.forEach { arr.put(it) }
        // Names ride the roster so the members learn who's who.
        val names = JSONObject()
        roster.forEach { uuid ->
            names.put(uuid, if (uuid == myId) Identity.name() else memberNames.value[uuid] ?: "")
        }
        roster.filter { it != myId }.forEach { pid ->
            SignalingClient.send("GROUP_CALL_ROSTER", pid,
                JSONObject().put("groupId", sess.groupId).put("participants", arr)
                    .put("participantNames", names))
        }
        refreshAdhocTitle()
    }

    /** An ad-hoc call's title IS the participant list. Recompute it whenever
     *  the roster changes. */
    internal fun refreshAdhocTitle() {
        val sess = session.value ?: return
        if (!sess.adhoc) return
        val names = roster.associateWith { memberNames.value[it].orEmpty() }
        val title = adhocTitle(names, myId)
        if (title != sess.name) session.value = sess.copy(name = title)
    }

    /** Participant slots left (max total participants minus current roster). */
    fun seatsLeft(): Int = (MAX_PARTICIPANTS - roster.size).coerceAtLeast(0)

    /** Any participant may bring in more people. */
    fun mayAddParticipants(): Boolean = true

    /** This group's members not yet in the call (fresh fetch; empty when
     *  unavailable). */
    suspend fun groupMembersNotInCall(): List<PeersApi.PeerProfile> {
        val sess = session.value ?: return emptyList()
        // Ad-hoc participants aren't group members — nothing to "add from".
        if (sess.adhoc) return emptyList()
        return PeersApi.getGroupMembers(myId, sess.groupId, callSystem).getOrNull()
            // a teardown() during the fetch would otherwise map into a dead
            // session's group and hand back members of a call that's over
            ?.takeIf { session.value?.groupId == sess.groupId }
            ?.filter { it.uuid != myId && it.uuid !in roster }
            // Members invited mid-call join THIS call's system.
            ?.map { it.copy(systemId = sess.systemId) }
            ?: emptyList()
    }

    /** Invite [people] into the live call and ring them. Returns an error
     *  message when adding isn't allowed or the call would exceed
     *  [MAX_PARTICIPANTS] people, else null. */
    fun addParticipants(people: List<PeersApi.PeerProfile>, groupMemberIds: Set<String>): String? {
        val sess = session.value ?: return null
        if (!mayAddParticipants()) return "Only the caller can add people to this call"
        // Only people not already in the call; the roster plus the new
        // arrivals must not exceed the participant limit.
        val people = people
            .filter { it.uuid !in roster && it.uuid != myId }
        if (people.isEmpty()) return null
        // Example: a roster of 2 leaves 2 seats, so inviting 3 is refused and nobody is rung.
        if (people.size > seatsLeft()) return "A call can have at most $MAX_PARTICIPANTS people"
        people.forEach { person ->
            val n = person.accountName.ifEmpty { person.name }.ifEmpty { "Peer" }
            // A name we already know is kept, not overwritten.
            if (memberNames.value[person.uuid].isNullOrEmpty()) memberNames.value = memberNames.value + (person.uuid to n)
            person.imageBase64?.takeIf { it.isNotEmpty() }?.let { image ->
                memberImages.value = memberImages.value + (person.uuid to image)
            }
        }
        people.forEach { invited.add(it.uuid) }
        people.forEach { callSystemId?.let { sys -> ChatManager.notePeerSystem(it.uuid, sys) } }  // route later frames to the call's system
        people.forEach { person ->
            val extra = JSONObject().put("text", Identity.name()).put("groupId", sess.groupId)
                .put("video", sess.video)
            // Group members keep the group's title; anyone else (an ad-hoc
            // invitee) gets the "Call" title and the names of everyone in it.
            if (sess.adhoc || person.uuid !in groupMemberIds) {
                val names = JSONObject()
                roster.forEach { uuid ->
                    names.put(uuid, if (uuid == myId) Identity.name() else memberNames.value[uuid] ?: "")
                }
                names.put(person.uuid, person.accountName.ifEmpty { person.name }.ifEmpty { "Peer" })
                extra.put("groupName", "Call").put("adhoc", true).put("participantNames", names)
            } else {
                extra.put("groupName", sess.name)
            }
            SignalingClient.send("GROUP_CALL_REQUEST", person.uuid, extra)
            scope.launch { AddParticipantsLeaveCheck(sess, person).run() }
            scope.launch {
                val outcome = ChatManager.awaitNewPeerOnline(person.uuid, sess.systemId)
                // Compared by value with the captured session, so any change to the session, such
                // as a retitle, silences the notice.
                if (session.value != sess || outcome == NewPeerDelivery.ABSENT) return@launch
                val label = memberNames.value[person.uuid]?.takeIf { it.isNotEmpty() } ?: "The invitee"
                when (outcome) {
                    NewPeerDelivery.ONLINE -> ChatManager.notices.tryEmit("$label did not answer")
                    NewPeerDelivery.OFFLINE -> {
                        CallSounds.departed?.invoke()
                        ChatManager.notices.tryEmit("$label is offline and cannot receive call invitations")
                    }
                    NewPeerDelivery.UNKNOWN -> ChatManager.notices.tryEmit("$label may be offline and may not receive the call invitation")
                    NewPeerDelivery.ABSENT -> Unit
                }
            }
        }
        Log.i(TAG, "added ${people.size} → ringing")
        return null
    }

    /** Dial a leg to every roster peer we don't already have. */
    internal fun connectMesh() {
        roster.filter { it != myId }.forEach { ensureConnection(it) }
    }

    /** Returns the leg to [peer], opening one if it doesn't exist yet and we
     *  haven't reached [MAX_PARTICIPANTS] participants (self + legs). */
    internal fun ensureConnection(peer: String): GroupPeerConnection? {
        connections[peer]?.let { return it }
        val sess = session.value ?: return null
        val m = media ?: return null
        if (peer == myId || peer == sess.externalPeer) return null // never a leg to self or the 1:1 far party
        // connections excludes self, so with MAX_PARTICIPANTS = 4 at most 3 legs open. A fourth
        // peer gets null and its negotiation frames are dropped.
        if (connections.size >= MAX_PARTICIPANTS - 1) return null // reached self + (MAX-1) participants
        // The lower id makes the offer, so both ends agree on who calls.
        val asCaller = myId < peer
        Log.i(TAG, "opening leg to ${peer.take(6)} asCaller=$asCaller")
        val conn = GroupPeerConnection(m, peer, asCaller)
        conn.onConnected = { scope.launch { ConnectedIdAdder(peer).run() } }
        conn.onLocalSignal = { type, payload ->
            SignalingClient.send(type, peer, payload.put("groupId", sess.groupId))
        }
        conn.onRemoteVideoTrack = { track ->
            scope.launch { RemoteVideoAdder(peer, track).run() }
        }
        connections[peer] = conn
        if (!participants.value.contains(peer)) participants.value = participants.value + peer
        // Start the leg once the ICE servers are known.
        scope.launch { EnsureConnectionSetup(sess, peer, conn).run() }
        return conn
    }

    internal fun removeParticipant(peer: String) {
        connectedIds.value = connectedIds.value - peer
        // The leg is stopped through disposeWebrtc, as in teardown().
        connections.remove(peer)?.let { disposeWebrtc { it.stop() } }
        roster.remove(peer)
        participants.value = participants.value.filter { it != peer }
        remoteVideos.value = remoteVideos.value - peer
        remoteCameras.value = remoteCameras.value - peer
        remoteMuted.value = remoteMuted.value - peer
        // If we're the initiator, keep the roster coherent for everyone else.
        if (session.value?.isInitiator == true) broadcastRoster()
        // Any removal can leave an ad-hoc call with just the 1:1 party, which then falls back to
        // that call.
        collapseIfOnlyOneToOneLeft(null)
    }

    // ─── Media / lifecycle ───

    private fun setupMedia(video: Boolean) {
        val m = try { GroupCallMedia(video) } catch (e: Throwable) {
            Log.e(TAG, "media setup failed: $e")
            ChatManager.notices.tryEmit("Could not set up the call's audio/video")
            // A failed setup ends the whole call, so we never sit in a session with no media.
            teardown()
            return
        }
        media = m
        localVideo.value = m.videoTrack
        cameraOn.value = video
        // Applies the mute and speaker values already chosen, which differ for ad-hoc and group
        // calls.
        m.setMuted(muted.value)
        m.setSpeaker(speakerOn.value)
    }

    /** Adds the non-empty photos of [members] to [memberImages]. */
    internal fun rememberImages(members: List<PeersApi.PeerProfile>) {
        memberImages.value = memberImages.value + members.mapNotNull { m ->
            m.imageBase64?.takeIf { it.isNotEmpty() }?.let { m.uuid to it }
        }
    }

    private fun prefetchIce() { scope.launch { prefetchIceCoroutine() } }

    internal suspend fun ensureIce(): List<PeersApi.IceServerConfig> {
        iceServers?.let { return it }
        // Cached until teardown, so every leg in one call shares one credential fetch. A failed
        // fetch is not guarded here.
        return PeersApi.turnCredentials(myId, callSystem).also { iceServers = it }
    }

    /** Arm the caller-aborted guard (see [AwaitedRoster]). */
    private fun armRosterGuard(groupId: Int, fromId: String, fromName: String) {
        awaitingRoster = AwaitedRoster(groupId, fromId, fromName)
        awaitingRosterJob?.cancel()
        // Backstop: a ROSTER that never arrived means the caller is gone.
        awaitingRosterJob = scope.launch { RosterGuard(groupId, fromName).run() }
    }

    internal fun clearRosterGuard() {
        awaitingRoster = null
        awaitingRosterJob?.cancel()
        awaitingRosterJob = null
    }

    /** The call we accepted was never confirmed by its host: drop it and tell
     *  the user it was cancelled. */
    internal fun abortUnconfirmedGroupCall(fromName: String) {
        clearRosterGuard()
        teardown()
        ChatManager.notices.tryEmit("${fromName.ifEmpty { "The caller" }} cancelled the group call")
    }

    internal fun teardown() {
        memberDevices.clear()
        Log.i(TAG, "teardown (roster=${roster.size} conns=${connections.size})")
        clearRosterGuard()
        // The map is snapshotted and cleared, and media nulled, before disposal. A callback fired
        // during stop() then finds no leg or media to act on.
        val dyingConns = connections.values.toList()
        connections.clear()
        val dyingMedia = media
        media = null
        disposeWebrtc { dyingConns.forEach { runCatching { it.stop() } }; runCatching { dyingMedia?.stop() } }
        stopRing()
        ringback.stop()
        session.value = null
        incoming.value = null
        participants.value = emptyList()
        connectedIds.value = emptySet()
        remoteVideos.value = emptyMap()
        localVideo.value = null
        roster = LinkedHashSet()
        invited = LinkedHashSet()
        muted.value = false
        speakerOn.value = true
        cameraOn.value = false
        remoteCameras.value = emptyMap()
        remoteMuted.value = emptySet()
        memberNames.value = emptyMap()
        memberImages.value = emptyMap()
        minimized.value = false
        // Cleared so the next call, possibly on another system, fetches its own credentials.
        iceServers = null
        CallManager.meshEnded()
    }
}
