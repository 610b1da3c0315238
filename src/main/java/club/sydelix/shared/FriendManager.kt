package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Persistent friends, kept in sync with the server in the background (across
 * every connected PeersClub system). The friends list is fetched on [start],
 * via [refresh], and re-fetched while optimistic changes are still pending.
 * Pending incoming friend requests ([incomingChatRequests]) are persisted
 * locally; outgoing ones ([pendingOutgoing]) are not. Which friends are
 * connected ([onlineIds]) is polled in the background. Also owns the
 * friend-request card state ([incomingChatRequests]/[incomingRequest]) and its
 * dispatch to ChatManager.
 */
object FriendManager {
    private const val TAG = "PeerFriend"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The mutual Friends list, rendered in the People panel. Replaced entirely
     * by every successful fetch.
     */
    val friends = MutableStateFlow<List<PeersApi.PeerProfile>>(emptyList())
    /** IDs of current Friends, including optimistic changes the server hasn't confirmed yet. */
    val friendIds = MutableStateFlow<Set<String>>(emptySet())

    /** Pending friend requests (Peer ID → name), surfaced as accept/decline cards. */
    val incomingChatRequests = MutableStateFlow<Map<String, String>>(emptyMap())
    /** The request whose Accept/Decline dialog the view should present, if any. */
    val incomingRequest = MutableStateFlow<Pair<String, String>?>(null)
    // Local store for [incomingChatRequests].
    private val requestPrefs by lazy { Prefs("friendRequests") }
    /** Peer IDs we've already sent a friend request to, so the same Peer can't be
     *  asked twice. Not persisted. */
    val pendingOutgoing = MutableStateFlow<Set<String>>(emptySet())
    // How long an outgoing request stays pending, and when each one was sent.
    internal val pendingTtlMs = 5 * 60 * 1000L
    internal val pendingSince = HashMap<String, Long>()

    /** Which Friends are connected right now (hidden ones excluded). */
    val onlineIds = MutableStateFlow<Set<String>>(emptySet())

    // Background presence polling.
    private var presenceJob: Job? = null
    // Time, result and friend IDs of the last presence poll.
    internal var lastPresencePollAt = 0L
    internal var lastPresence: PeersApi.Presence? = null
    internal var lastPresenceIds: Set<String> = emptySet()
    /** The Friends fetch has succeeded at least once — lets the UI tell
     *  "genuinely no Friends" apart from "not loaded yet", which are otherwise
     *  the same [friends] value (empty list). */
    val loadedOnce = MutableStateFlow(false)
    internal var firstLoadRetry: Job? = null

    // Optimistic add/remove intents (Peer ID → time noted). They stay applied over
    // fetched results until a fetch agrees with them or [PENDING_CHANGE_MS] passes;
    // while any remain, the list is re-fetched every [PENDING_RECHECK_MS].
    private const val PENDING_CHANGE_MS = 30_000L
    private const val PENDING_RECHECK_MS = 3_000L
    private val pendingAdd = HashMap<String, Long>()
    private val pendingRemove = HashMap<String, Long>()
    private var recheckJob: Job? = null

    // --- Friends ------------------------------------------------------------
    /** Loads the persisted incoming friend requests. */
    fun configure() {
        loadIncomingRequests()
    }

    /** Loads the persisted incoming requests, fetches the Friends list and starts
     *  presence polling (once). */
    fun start() {
        loadIncomingRequests()
        refresh()
        // The null check means repeated start calls never launch a second polling loop. The loop
        // runs for as long as the scope lives.
        if (presenceJob == null) presenceJob = scope.launch { friendPresenceLoop() }
    }

    /** Record an intent immediately (optimistic); it replaces any opposite
     *  intent for the same Peer. */
    internal fun notePending(peerId: String, add: Boolean) {
        val now = System.currentTimeMillis()
        if (add) { pendingAdd[peerId] = now; pendingRemove.remove(peerId) }
        else { pendingRemove[peerId] = now; pendingAdd.remove(peerId) }
    }

    /** Reconcile a freshly-fetched [fetched] id-set against the optimistic
     *  pending intents above: drops every entry the fetch now agrees with or
     *  that is older than [PENDING_CHANGE_MS], starts a re-check while any
     *  remain, and returns the fetched set with the remaining intents applied. */
    private fun reconcile(fetched: Set<String>): Set<String> {
        val now = System.currentTimeMillis()
        // An add intent is settled once the fetch contains the Peer, or is dropped after 30 s. For
        // example, one noted at 10 000 ms and still absent at 41 000 ms is 31 000 ms old, so it is
        // discarded and the Peer disappears.
        pendingAdd.entries.removeAll { fetched.contains(it.key) || now - it.value > PENDING_CHANGE_MS }
        // A removal is settled once the fetch no longer contains the Peer, which is the inverse of
        // the add rule above.
        pendingRemove.entries.removeAll { !fetched.contains(it.key) || now - it.value > PENDING_CHANGE_MS }
        // Only one re-check loop runs at a time, because a new one starts only when the previous
        // job is missing or finished.
        if ((pendingAdd.isNotEmpty() || pendingRemove.isNotEmpty()) && recheckJob?.isActive != true) {
            recheckJob = scope.launch {
                // The loop ends only when both intent maps are empty. Since every fetch ages
                // entries out after PENDING_CHANGE_MS, it stops within about 30 s even if the
                // server never agrees. A default-System fetch that fails returns before reconcile,
                // so it ages nothing and the loop simply keeps polling.
                while (pendingAdd.isNotEmpty() || pendingRemove.isNotEmpty()) {
                    delay(PENDING_RECHECK_MS)
                    fetchAndApply(Identity.peerId())
                }
            }
        }
        // Intents override the fetch in both directions. For example, fetched {a, b} with pending
        // add c and pending remove b gives {a, c}.
        return (fetched + pendingAdd.keys) - pendingRemove.keys
    }

    /** Fetches the Friends list from the default System (when active) and from the
     *  other Systems, merges them, applies pending intents and publishes the result.
     *  Requests from Peers who are now Friends get their cards resolved. Returns
     *  false if the default System's fetch failed. */
    internal suspend fun fetchAndApply(myId: String): Boolean {
        val own = if (PeersClubSystems.defaultActive()) {
            // A failed default-System fetch leaves friends, friendIds and loadedOnce untouched, so
            // the last good list stays on screen.
            PeersApi.getFriends(myId).getOrNull() ?: return false
        } else {
            emptyList()
        }
        val others = SystemApi.friendsFromOtherSystems()
        // When the same uuid comes back from several Systems, the default System's profile wins
        // and the others are dropped.
        val seen = own.mapTo(HashSet()) { it.uuid }
        val combined = own + others.filter { !seen.contains(it.uuid) }
        val ids = reconcile(combined.mapTo(HashSet()) { it.uuid })
        // Profiles are filtered by the reconciled IDs, so pending removals are hidden. Pending
        // adds appear only in friendIds, because there is no profile for them yet.
        val merged = combined.filter { ids.contains(it.uuid) }
        friends.value = merged
        friendIds.value = ids
        loadedOnce.value = true
        // This iterates a snapshot of the map, so removeIncomingRequest replacing
        // incomingChatRequests during the loop is harmless.
        for ((peerId, name) in incomingChatRequests.value) {
            if (friendIds.value.contains(peerId)) {
                removeIncomingRequest(peerId)
                ChatManager.resolveFriendRequestCard(peerId, W("You're friends now with " + name.ifEmpty { "this Peer" }))
            }
        }
        return true
    }

    /** Sets a Friend's name, best-effort, in the background. */
    fun setFriendName(friendId: String, name: String) {
        scope.launch { PeersApi.setFriendName(Identity.peerId(), friendId, name) }
    }

    /** Fire-and-forget refresh of the Friends list. */
    fun refresh() {
        scope.launch {
            fetchAndApply(Identity.peerId())
        }
    }

    /** Polls presence for the full current friend-ID list. */
    internal suspend fun pollPresence() {
        val ids = friendIds.value.toList()
        if (ids.isEmpty()) return
        val myId = Identity.peerId()
        // Polling is skipped until an identity exists. lastPresencePollAt is set only for polls
        // that are really attempted.
        if (myId.isEmpty()) return
        lastPresencePollAt = System.currentTimeMillis()
        presenceAcrossSystems(myId, ids)?.let { p ->
            lastPresenceIds = ids.toSet()
            applyPresence(p)
        }
    }

    internal fun applyPresence(p: PeersApi.Presence) {
        lastPresence = p
        // The connected set is preferred when the server supplies it, with online as the fallback.
        // Peers that are live but hidden are always removed.
        val next = (p.connected ?: p.online).minus(p.hiddenLive)
        // The value is assigned only on change, so collectors are not woken by an identical set
        // every 10 s.
        if (next != onlineIds.value) onlineIds.value = next
    }

    /** Presence across every System, merged: each friend is grouped by its System,
     *  each System is asked once (as our own Peer on it), and the results are
     *  unioned. Systems whose query fails are skipped; null if all failed. */
    suspend fun presenceAcrossSystems(myId: String, ids: List<String>): PeersApi.Presence? {
        // Friends with no known System fall under a null key, which byId resolves and is then
        // queried as our own Peer through the default path.
        val bySystem = ids.groupBy { ChatManager.knownSystem(it)?.id }
        var merged: PeersApi.Presence? = null
        for ((sysId, subset) in bySystem) {
            val sys = PeersClubSystems.byId(sysId)
            // The default System is queried with no background System and our own ID. Any other
            // System is queried as our Peer on that System.
            val bg = sys?.takeUnless { it.isDefault }
            val who = bg?.peerId ?: myId
            val p = PeersApi.peersOnline(who, subset, bg).getOrNull() ?: continue
            merged = merged?.let {
                PeersApi.Presence(
                    online = it.online + p.online,
                    inactive = it.inactive + p.inactive,
                    blocked = it.blocked + p.blocked,
                    closed = it.closed + p.closed,
                    connected = if (it.connected == null && p.connected == null) null else (it.connected ?: it.online) + (p.connected ?: p.online),
                    hiddenLive = it.hiddenLive + p.hiddenLive,
                )
            } ?: p
        }
        // This stays null when every System query failed, and pollPresence then leaves onlineIds
        // and lastPresenceIds unchanged.
        return merged
    }

    /** Ask [peerId] to be Friends. Does nothing when already a Friend or already
     *  asked; otherwise records the request as pending and tells the user whether
     *  it was sent. [name] is used only for the user-visible confirmation. */
    fun sendRequest(peerId: String, name: String = "") {
        // This guard stops a second request to a Friend or to a Peer with one still outstanding.
        // Once the TTL clears pendingOutgoing, a new request is allowed again.
        if (friendIds.value.contains(peerId) || pendingOutgoing.value.contains(peerId)) return
        val sent = SignalingClient.send("FRIEND_REQUEST", peerId, JSONObject().put("text", Identity.name()))
        if (sent) {
            pendingOutgoing.value = pendingOutgoing.value + peerId
            // The send time is stored so the expiry coroutine can tell whether this entry is the
            // one it was scheduled for.
            pendingSince[peerId] = System.currentTimeMillis()
            // Lets the request expire after [pendingTtlMs].
            scope.launch {
                delay(pendingTtlMs)
                val since = pendingSince[peerId]
                // A later resend overwrites pendingSince, so an older timer finds the elapsed time
                // under the TTL and leaves the newer request pending. An accept or decline removes
                // the entry, so since is null.
                if (since != null && System.currentTimeMillis() - since >= pendingTtlMs) {
                    pendingOutgoing.value = pendingOutgoing.value - peerId
                    pendingSince.remove(peerId)
                }
            }
            val who = name.trim().ifEmpty { "this Peer" }
            ChatManager.notices.tryEmit(W("Your request to be friends with " + who + " has been sent"))
            ChatManager.registerFriendRequestSent(peerId, who)
        } else {
            ChatManager.notices.tryEmit("Could not send the request — please try again")
        }
    }

    /** Ask a Peer (by its friend code) whose System is [system] to be Friends.
     *  Looks the Peer ID up on that System, then delegates to [sendRequest]. */
    fun sendRequestByCode(code: String, system: PeersClubSystem? = null) {
        val bg = system?.takeUnless { it.isDefault }
        scope.launch {
            val result = PeersApi.lookupPeerId(code, background = bg)
            // A 200 response with no id means the Peer exists but has no ID yet, so no request is
            // sent.
            if (result.code == 200) {
                val peerId = result.id
                if (peerId != null) {
                    ChatManager.addSystemLine(W("Peer found: ") + (result.name ?: peerId), sourceColor = "systemCyan")
                    sendRequest(peerId, result.name ?: "")
                } else {
                    ChatManager.addSystemLine("Peer found, backend Peer is loading", sourceColor = "systemYellow")
                }
            } else if (result.code == 408) {
                ChatManager.addSystemLine("Peer not found, latency watchdog triggered, please try again", sourceColor = "systemYellow")
            } else {
                ChatManager.addSystemLine(W("Friend not found by code, please check the 8 ASCII actual characters, then try again"), sourceColor = "systemYellow")
            }
        }
    }

    /** Unfriend [peerId]: drops them locally at once (kept as a pending removal
     *  until the server agrees), tells them, and persists the cancellation. */
    fun unfriend(peerId: String) {
        val myId = Identity.peerId()
        // The Peer is dropped locally before the server call, and notePending keeps later fetches
        // from bringing them back until the server agrees or 30 s pass.
        friends.value = friends.value.filterNot { it.uuid == peerId }
        friendIds.value = friendIds.value - peerId
        notePending(peerId, add = false)
        SignalingClient.send("UNFRIEND", peerId, JSONObject().put("text", Identity.name()))
        persistCancel(myId, peerId)
    }

    // --- Friend-request cards -------------------------------------------------
    /** Records that [peerId] asked to be friends, persists it and adds its card. */
    internal fun receiveChatRequest(peerId: String, name: String) {
        incomingChatRequests.value = incomingChatRequests.value + (peerId to name)
        saveIncomingRequests()
        ChatManager.addFriendRequestCard(peerId, name)
    }

    // Pending friend requests survive a room change/restart: they're kept as a
    // JSON object (Peer ID → name) under "pending".

    private fun loadIncomingRequests() {
        // A missing or empty stored value leaves the current map untouched. Malformed JSON is
        // swallowed by runCatching, which also leaves it unchanged.
        val raw = requestPrefs.getString("pending").ifEmpty { return }
        runCatching {
            val o = JSONObject(raw)
            incomingChatRequests.value = o.keys().asSequence().associateWith { o.optString(it) }
        }
    }
    private fun saveIncomingRequests() {
        // This rewrites the whole map each time, so the stored copy always mirrors
        // incomingChatRequests.
        val o = JSONObject(); incomingChatRequests.value.forEach { (id, name) -> o.put(id, name) }
        requestPrefs.put("pending", o.toString())
    }

    private fun removeIncomingRequest(peerId: String) {
        if (incomingChatRequests.value.containsKey(peerId).not()) return
        incomingChatRequests.value = incomingChatRequests.value - peerId
        saveIncomingRequests()
    }

    /**
     * Accept the incoming request from [peerId], identified by its stable
     * Peer ID. [requesterName] is only used for display; when empty, the
     * stored request's name is used.
     */
    fun acceptChatRequest(peerId: String, requesterName: String = "") {
        if (peerId.isEmpty()) return
        // The stored name must be read before removeIncomingRequest deletes it.
        val display = requesterName.ifEmpty { incomingChatRequests.value[peerId] ?: "Peer" }
        removeIncomingRequest(peerId)
        // The Friend is added optimistically, and the pending add keeps this through refreshes
        // until the server lists them.
        friendIds.value = friendIds.value + peerId
        notePending(peerId, add = true)
        persistAdd(Identity.peerId(), peerId)
        SignalingClient.send("FRIEND_ACCEPT", peerId, JSONObject().put("text", Identity.name()))
        ChatManager.resolveFriendRequestCard(peerId, W("You're friends now with " + display))
        refresh()
    }

    /** Decline the incoming request from [peerId], identified by its
     *  stable Peer ID, never the display name. */
    fun declineChatRequest(peerId: String, requesterName: String = "") {
        if (peerId.isEmpty()) return
        val display = requesterName.ifEmpty { incomingChatRequests.value[peerId] ?: "Peer" }
        removeIncomingRequest(peerId)
        SignalingClient.send("NOFRIEND", peerId, JSONObject().put("text", Identity.name()))
        ChatManager.resolveFriendRequestCard(peerId, W("You declined " + display + "'s Friend request"))
        ChatManager.closeChatIfActive(peerId)
    }

    /** Block the Peer behind a friend-request card: removes the request, resolves
     *  the card as "You blocked …", closes their chat and blocks them via
     *  [ChatManager.blockPeer]. */
    fun blockChatRequest(peerId: String, requesterName: String = "", permanent: Boolean = false) {
        if (peerId.isEmpty()) return
        // Read before removal, for the same reason as in acceptChatRequest.
        val display = requesterName.ifEmpty { incomingChatRequests.value[peerId] ?: "this Peer" }
        removeIncomingRequest(peerId)
        ChatManager.resolveFriendRequestCard(peerId, "You blocked $display")
        ChatManager.closeChatIfActive(peerId)
        ChatManager.blockPeer(peerId, display, permanent = permanent)
    }

    /** Open the Accept/Decline popup for a pending request. Skipped if the same
     *  request is already showing. */
    fun presentIncomingRequestDialog(peerId: String) {
        val name = incomingChatRequests.value[peerId] ?: return
        // Re-presenting the request that is already showing is skipped, so the dialog is not
        // reset.
        if (incomingRequest.value?.first == peerId) return
        incomingRequest.value = peerId to name
    }

    /**
     * Remove a pending request and replace its Friend-Request Card with
     * [systemText]. Does nothing if no request from [peerId] is pending.
     * Keyed by Peer ID (stable), never by name.
     */
    private fun resolvePendingCard(peerId: String, systemText: String) {
        if (incomingChatRequests.value.containsKey(peerId).not()) return
        removeIncomingRequest(peerId)
        ChatManager.resolveFriendRequestCard(peerId, systemText)
    }

    // --- Incoming friend-request dialog ---------------------------------------
    /** Accept the request shown in the dialog. */
    fun accept() {
        // Clearing incomingRequest first dismisses the dialog even if later steps post notices.
        val (peerId, name) = incomingRequest.value ?: return
        incomingRequest.value = null
        friendIds.value = friendIds.value + peerId
        notePending(peerId, add = true)
        persistAdd(Identity.peerId(), peerId)
        // Accept with our name on the Peer's System, falling back to the device default.
        val system = ChatManager.knownSystem(peerId)
        // A blank per-System name falls back to the device-wide name, just as a missing System
        // does.
        val myName = system?.let { PeersClubSystems.myNameOn(it) }.orEmpty().ifEmpty { Identity.name() }
        SignalingClient.send("FRIEND_ACCEPT", peerId, JSONObject().put("text", myName))
        val who = name.ifEmpty { "this Peer" }
        ChatManager.notices.tryEmit(W("You're friends now with " + who))
        // A pending request card is resolved; otherwise a line is added to the chat.
        if (incomingChatRequests.value.containsKey(peerId)) {
            resolvePendingCard(peerId, W("You're friends now with " + who))
        } else {
            ChatManager.addFriendSystemLine(peerId, W("You're friends now with " + who))
        }
        refresh()
    }

    /** Reject the request shown in the dialog. [blocked] resolves its card as
     *  "You blocked …" instead. */
    fun reject(blocked: Boolean = false) {
        val (peerId, name) = incomingRequest.value ?: return
        incomingRequest.value = null
        SignalingClient.send("NOFRIEND", peerId, JSONObject().put("text", Identity.name()))
        val who = name.ifEmpty { "this Peer" }
        if (blocked) {
            // A blocked reject calls resolvePendingCard, which does nothing when no card is
            // pending, so no chat line is added in that case.
            resolvePendingCard(peerId, "You blocked $who")
        } else if (incomingChatRequests.value.containsKey(peerId)) {
            resolvePendingCard(peerId, W("You declined " + who + "'s Friend request"))
        } else {
            ChatManager.addFriendSystemLine(peerId, W("You declined " + who + "'s friend request"))
        }
    }

    /** Become Friends with [peerId] without a request card: adds them locally,
     *  persists it, sends FRIEND_ACCEPT and notes it in the chat. Does nothing
     *  if they're already a Friend. */
    fun acceptInvitedFriendship(peerId: String, name: String) {
        if (friendIds.value.contains(peerId)) return
        friendIds.value = friendIds.value + peerId
        notePending(peerId, add = true)
        persistAdd(Identity.peerId(), peerId)
        val system = ChatManager.knownSystem(peerId)
        val myName = system?.let { PeersClubSystems.myNameOn(it) }.orEmpty().ifEmpty { Identity.name() }
        SignalingClient.send("FRIEND_ACCEPT", peerId, JSONObject().put("text", myName))
        val who = name.ifEmpty { "this Peer" }
        ChatManager.notices.tryEmit(W("You're friends now with " + who))
        ChatManager.addFriendSystemLine(peerId, W("You're friends now with " + who))
        refresh()
    }

    // --- Signaling -------------------------------------------------------
    /** Handles a friendship signal from [json] in the background; signals
     *  without a sender are ignored. */
    fun handle(json: JSONObject) {
        val type = json.optString("type")
        val sender = json.optString("sender")
        val name = json.optString("text")
        // Messages without a sender are dropped before launching, because every branch keys on the
        // sender's Peer ID.
        if (sender.isEmpty()) return
        scope.launch {
            when (type) {
                "FRIEND_REQUEST" -> receiveChatRequest(sender, name)
                "FRIEND_ACCEPT" -> {
                    pendingOutgoing.value = pendingOutgoing.value - sender
                    pendingSince.remove(sender)
                    // The accepter persists the friendship in the background, so our fetch may come
                    // first: the intent keeps re-fetching until the server lists them.
                    notePending(sender, add = true)
                    refresh()
                }
                "NOFRIEND" -> {
                    pendingOutgoing.value = pendingOutgoing.value - sender
                    pendingSince.remove(sender)
                }
                "UNFRIEND" -> {
                    friends.value = friends.value.filterNot { it.uuid == sender }
                    // A remote unfriend records no pending intent, so a fetch that still lists the
                    // Peer will restore them.
                    friendIds.value = friendIds.value - sender
                }
            }
        }
    }

    /** Persists a new friendship server-side in the background, retrying on failure. */
    internal fun persistAdd(myId: String, peerId: String, attempt: Int = 0) {
        scope.launch {
            // A friend on another system is kept there, as our peer on it.
            val system = ChatManager.knownSystem(peerId)?.takeUnless { it.isDefault }
            if (PeersApi.persistFriendAdd(system?.peerId ?: myId, peerId, system).isFailure) {
                // There is no limit on retries. Every 3 s attempt increases and a new coroutine is
                // launched, until the server call succeeds.
                delay(PENDING_RECHECK_MS)
                persistAdd(myId, peerId, attempt + 1)
            } else DeviceSync.send("friends") // my other devices reload the list the server now has
        }
    }

    /** Persists an unfriend server-side in the background, retrying on failure. */
    internal fun persistCancel(myId: String, peerId: String, attempt: Int = 0) {
        scope.launch {
            // A friend on another system is kept there, as our peer on it.
            val system = ChatManager.knownSystem(peerId)?.takeUnless { it.isDefault }
            if (PeersApi.persistFriendCancel(system?.peerId ?: myId, peerId, system).isFailure) {
                delay(PENDING_RECHECK_MS)
                persistCancel(myId, peerId, attempt + 1)
            } else DeviceSync.send("friends")
        }
    }

}
