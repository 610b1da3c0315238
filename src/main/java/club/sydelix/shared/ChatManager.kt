package club.sydelix.shared

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Wire text bounds.
const val CHAT_WIRE_TEXT_LIMIT: Int = 100_000
const val CHAT_WIRE_QUOTE_LIMIT: Int = 1_000
const val CHAT_WIRE_FORWARD_QUOTE_LIMIT: Int = 50_000
/**
 * Text longer than the limit is cut to its first 100,000 chars, so a 100,005-char message loses
 * its last 5.
 */
fun chatWireCapped(t: String): String = if (t.length <= CHAT_WIRE_TEXT_LIMIT) t else t.take(CHAT_WIRE_TEXT_LIMIT)

/** A short preview of a message's content; [forward] allows a longer text excerpt. */
fun ChatMessage.summaryText(forward: Boolean = false): String = when {
    // Text wins over attachments; a forward excerpt may reach 50,000 chars, a quote only 1,000.
    text.isNotEmpty()       -> text.take(if (forward) CHAT_WIRE_FORWARD_QUOTE_LIMIT else CHAT_WIRE_QUOTE_LIMIT)
    imageBase64 != null     -> "📷 Photo"
    audioBase64 != null     -> "🎤 Voice message"
    latitude != null        -> "📍 Location"
    contactCard != null     -> "👤 Contact"
    videoId != null         -> "🎬 Video"
    // The document's name follows the icon, so "a.pdf" shows as "📄 a.pdf".
    docName != null         -> "📄 $docName"
    pollId != null          -> "📊 Poll"
    else                    -> ""
}

/** Serializes member reactions using short keys. */
fun memberReactionsJson(list: List<MemberReaction>): JSONArray {
    val arr = JSONArray()
    // Single-letter keys u, n, c, e must match those read back in memberReactionsFrom.
    list.forEach { arr.put(JSONObject().put("u", it.uuid).put("n", it.name).put("c", it.code).put("e", it.emoji)) }
    return arr
}

/** Parses member reactions, skipping entries without a uuid or emoji. */
fun memberReactionsFrom(arr: JSONArray?): List<MemberReaction> {
    if (arr == null) return emptyList()
    // Non-object entries are skipped, and missing fields read as empty strings, which then fail
    // the uuid or emoji check.
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        MemberReaction(o.optString("u"), o.optString("n"), o.optString("c"), o.optString("e"))
            .takeIf { it.uuid.isNotEmpty() && it.emoji.isNotEmpty() }
    }
}

/**
 * 1:1 chat sessions and every conversation's transcript (peer id or group key → messages, kept
 * through [ChatStore]), the cards and system lines in them, unread counts and pinned polls, and
 * which system each peer talks over.
 */
object ChatManager {
    private const val TAG = "PeersChat"
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** User-visible notices (toasts). */
    val notices = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val activeChat = MutableStateFlow<ActiveChat?>(null)
    /** The open conversation's messages. */
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /** The chat request ringing here, if any. */
    val incoming = MutableStateFlow<IncomingChat?>(null)
    /** A request we accepted whose CHAT_ACCEPT_ACK hasn't come yet. */
    internal var pendingAccept: IncomingChat? = null
    internal var pendingAcceptJob: Job? = null
    /** Peers whose waiting chat we gave up on, and when. */
    val recentCancels = ConcurrentHashMap<String, Long>()
    val liveShare = MutableStateFlow<LiveShare?>(null)
    /** The platform's current position, for live location updates. */
    @Volatile var locationProvider: (() -> Pair<Double, Double>?)? = null
    /** After a request chat ends: offer to become friends with (peer id, name). */
    val friendOffer = MutableStateFlow<Pair<String, String>?>(null)
    /** The open chat came from a request and paused nearby visibility. */
    @Volatile var chatVisibilitySuppressed = false
    /** Loaded transcripts by conversation key. */
    internal val store = HashMap<String, MutableList<ChatMessage>>()
    val unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pinnedPolls = MutableStateFlow<Map<String, PinnedPollRef>>(emptyMap())

    private val prefs by lazy { Prefs("chats") }
    private val peerSystems = ConcurrentHashMap<String, String>()
    private var configured = false
    private var prunedUnread = false

    fun configure() {
        unread.value = runCatching {
            val o = JSONObject(prefs.getString("unread", "{}"))
            o.keys().asSequence().associateWith { o.optInt(it) }
        }.getOrDefault(emptyMap())
        pinnedPolls.value = runCatching {
            val o = JSONObject(prefs.getString("pinnedPolls", "{}"))
            o.keys().asSequence().mapNotNull { k -> PinnedPollRef.from(o.optJSONObject(k))?.let { k to it } }.toMap()
        }.getOrDefault(emptyMap())
        if (configured) return
        configured = true
        scope.launch { incoming.collect(IncomingChatCollector) }
        // Each new live share posts its updates until it ends or another replaces it.
        scope.launch {
            liveShare.collect { s -> if (s != null) scope.launch { runLiveUpdates(s.msgId, s.until, s.peerId) } }
        }
    }

    // ── systems and keys ──

    fun knownSystem(peerId: String): PeersClubSystem? = PeersClubSystems.byId(peerSystems[peerId])

    fun notePeerSystem(peerId: String, systemId: String) {
        if (peerId.isNotEmpty()) peerSystems[peerId] = systemId
    }

    /** The non-default system a relay frame came over (RelaySocket tags it); null for the default. */
    fun frameSystemId(json: JSONObject): String? = json.optString("_systemId").ifEmpty { null }

    /** A group's conversation key: `group-<id>`, with `@<system id>` for another system's group. */
    fun groupKey(groupId: Int, systemId: String?): String =
        if (systemId == null) "group-$groupId" else "group-$groupId@$systemId"

    fun groupIdFrom(key: String): Int? =
        if (key.startsWith("group-")) key.removePrefix("group-").substringBefore('@').toIntOrNull() else null

    fun groupSystemIdFrom(key: String): String? =
        if (key.startsWith("group-")) key.substringAfter('@', "").ifEmpty { null } else null

    /** The relay's form of a target: group keys lose their system part. */
    fun wireTarget(target: String): String =
        groupIdFrom(target)?.let { "group-$it" } ?: target

    fun syncSystemSockets() = SignalingClient.syncSystemSockets()

    /** The default system changed: the old default's groups take its id, the new default's lose it. */
    fun rekeyGroupConversations(oldDefaultId: String?, newDefaultId: String) {
        val moves = ChatStore.conversationKeys().mapNotNull { key ->
            val gid = groupIdFrom(key) ?: return@mapNotNull null
            when (groupSystemIdFrom(key)) {
                null -> key to groupKey(gid, oldDefaultId)
                newDefaultId -> key to groupKey(gid, null)
                else -> null
            }
        }
        // Read every transcript before writing any, since a move can land on another's old key.
        val loaded = moves.map { (from, to) -> Triple(from, to, ChatStore.load(from)) }
        loaded.forEach { (from, _, _) -> ChatStore.remove(from); store.remove(from) }
        loaded.forEach { (_, to, list) -> ChatStore.save(to, list) }
        unread.value = unread.value.mapKeys { (k, _) -> moves.firstOrNull { it.first == k }?.second ?: k }
        saveUnread()
    }

    fun nameOf(peerId: String): String =
        FriendManager.friends.value.firstOrNull { it.uuid == peerId }?.name
            ?: activeChat.value?.takeIf { it.peerId == peerId }?.name ?: ""

    /** Our name as [peerId] knows it: the one on their system, else the device-wide one. */
    private fun myNameFor(peerId: String): String =
        knownSystem(peerId)?.let { PeersClubSystems.myNameOn(it) }.orEmpty().ifEmpty { Identity.name() }

    // ── conversations ──

    /** The conversation's messages, loaded from [ChatStore] on first use. */
    fun transcript(key: String): MutableList<ChatMessage> =
        store.getOrPut(key) { ChatStore.load(key).toMutableList() }

    private fun save(key: String) {
        val list = transcript(key)
        ChatStore.save(key, list)
        if (activeChat.value?.peerId == key) messages.value = list.toList()
    }

    /** Adds [msg]; false when the conversation already holds its id. */
    fun append(key: String, msg: ChatMessage): Boolean {
        val list = transcript(key)
        if (list.any { it.id == msg.id }) return false
        list.add(msg)
        save(key)
        return true
    }

    fun appendSystem(key: String, text: String, alert: Boolean = false) {
        append(key, ChatMessage(UUID.randomUUID().toString(), text, mine = false, at = System.currentTimeMillis(),
            system = true, alert = alert))
    }

    fun update(key: String, msgId: String, change: (ChatMessage) -> ChatMessage) {
        val list = transcript(key)
        val i = list.indexOfFirst { it.id == msgId }
        if (i < 0) return
        list[i] = change(list[i])
        save(key)
    }

    fun remove(key: String, msgId: String) {
        if (transcript(key).removeAll { it.id == msgId }) save(key)
    }

    fun markSent(key: String, msgId: String) = update(key, msgId) { it.copy(sent = true, pending = false) }

    /** The peer read our messages. */
    fun markMineRead(key: String) {
        val list = transcript(key)
        var changed = false
        list.replaceAll { m -> if (m.mine && !m.read) { changed = true; m.copy(read = true) } else m }
        if (changed) save(key)
        HistoryStore.markChatDelivered(key)
    }

    fun bumpUnread(key: String) {
        unread.value = unread.value + (key to (unread.value[key] ?: 0) + 1)
        saveUnread()
    }

    fun clearUnread(key: String) {
        if (unread.value.containsKey(key)) {
            unread.value = unread.value - key
            saveUnread()
        }
        ChatNotifier.clearFor?.invoke(key)
    }

    /** Once groups have loaded: drops counts of group conversations we are no longer in. */
    fun pruneStaleUnreadOnce() {
        if (prunedUnread) return
        prunedUnread = true
        val keys = GroupManager.groups.value.map { it.key }.toSet()
        val kept = unread.value.filterKeys { groupIdFrom(it) == null || it in keys }
        if (kept != unread.value) {
            unread.value = kept
            saveUnread()
        }
    }

    private fun saveUnread() {
        prefs.put("unread", JSONObject().apply { unread.value.forEach { (k, v) -> put(k, v) } }.toString())
    }

    fun notifyIfBackgrounded(
        conversationId: String, title: String, body: String,
        peerId: String? = null, peerName: String? = null, groupId: Int? = null, groupName: String? = null,
    ) {
        if (AppFocus.isForeground || ContactMute.isMuted(conversationId)) return
        val extras = HashMap<String, String>()
        peerId?.let { extras["peerId"] = it }; peerName?.let { extras["peerName"] = it }
        groupId?.let { extras["groupId"] = it.toString() }; groupName?.let { extras["groupName"] = it }
        ChatNotifier.postBanner?.invoke(conversationId, title, body, extras)
    }

    fun noteSentForHistory(target: String) = HistoryStore.recordChat(target, "sent")

    /** Sets a group message's fields on [extra] and returns the frame type for the conversation [key]. */
    fun shareWire(key: String, extra: JSONObject): String {
        val gid = groupIdFrom(key) ?: return "CHAT_MESSAGE"
        extra.put("groupId", gid).put("senderName", Identity.name()).put("senderCode", Identity.peerCode())
        return "GROUP_MESSAGE"
    }

    fun groupize(chat: ActiveChat, extra: JSONObject): String = shareWire(chat.peerId, extra)

    // ── cards and lines ──

    fun addFriendRequestCard(peerId: String, name: String) {
        append(peerId, ChatMessage(UUID.randomUUID().toString(), W(name.ifEmpty { "A Peer" } + " would like to be friends"),
            mine = false, at = System.currentTimeMillis(), friendRequest = true))
        if (activeChat.value?.peerId != peerId) bumpUnread(peerId)
    }

    /** Turns the peer's friend-request card into the line [text]. */
    fun resolveFriendRequestCard(peerId: String, text: String) {
        val card = transcript(peerId).firstOrNull { it.friendRequest } ?: return appendSystem(peerId, text)
        update(peerId, card.id) { it.copy(text = text, friendRequest = false, system = true) }
    }

    fun addFriendSystemLine(peerId: String, text: String) = appendSystem(peerId, text)

    fun registerFriendRequestSent(peerId: String, name: String) =
        appendSystem(peerId, W("You asked $name to be friends"))

    /** A line that belongs to no conversation: shown as a notice. */
    fun addSystemLine(text: String, sourceColor: String? = null) {
        Log.i(TAG, "${sourceColor ?: "system"}: $text")
        notices.tryEmit(text)
    }

    fun addGroupInviteCard(inviterId: String, inviterName: String, groupId: Int, groupName: String) {
        // A re-sent invite keeps the one card that is still open.
        if (transcript(inviterId).any { it.groupInvite && it.groupId == groupId }) return
        append(inviterId, ChatMessage(UUID.randomUUID().toString(),
            "${inviterName.ifEmpty { "A Peer" }} invited you to ${groupName.ifEmpty { "a group" }}",
            mine = false, at = System.currentTimeMillis(), groupInvite = true, groupId = groupId, groupName = groupName))
        if (activeChat.value?.peerId != inviterId) bumpUnread(inviterId)
    }

    fun resolveGroupInviteCard(inviterId: String, groupId: Int, text: String) {
        val card = transcript(inviterId).firstOrNull { it.groupInvite && it.groupId == groupId }
            ?: return appendSystem(inviterId, text)
        update(inviterId, card.id) { it.copy(text = text, groupInvite = false, system = true) }
    }

    fun removeGroupInviteCard(inviterId: String, groupId: Int) {
        if (transcript(inviterId).removeAll { it.groupInvite && it.groupId == groupId }) save(inviterId)
    }

    fun addGroupSystemLocal(groupId: Int, text: String, systemId: String?) = appendSystem(groupKey(groupId, systemId), text)

    /** A system line in the group, here and at every member. */
    fun sendGroupSystem(groupId: Int, groupName: String, text: String, sound: Boolean = true,
                        markWelcome: Boolean = false, systemId: String? = null) {
        val key = groupKey(groupId, systemId)
        val msgId = UUID.randomUUID().toString()
        append(key, ChatMessage(msgId, text, mine = true, at = System.currentTimeMillis(), system = true))
        SignalingClient.send("GROUP_MESSAGE", key, JSONObject().put("groupId", groupId).put("groupName", groupName)
            .put("text", text).put("msgId", msgId).put("groupSystem", true).put("sound", sound).put("welcome", markWelcome))
    }

    // ── pinned polls ──

    /** Pins [ref] in the conversation; a poll of ours it replaces is unpinned on the backend. */
    fun setPinnedPoll(key: String, ref: PinnedPollRef) {
        val evicted = pinnedPolls.value[key]
        pinnedPolls.value = pinnedPolls.value + (key to ref)
        savePins()
        if (evicted != null && evicted.pollId != ref.pollId && evicted.mine) scope.launch { unpinEvictedPoll(evicted) }
    }

    fun clearPinnedPoll(key: String, pollId: Int) {
        if (pinnedPolls.value[key]?.pollId != pollId) return
        pinnedPolls.value = pinnedPolls.value - key
        savePins()
    }

    fun clearPinnedPolls(key: String) {
        if (!pinnedPolls.value.containsKey(key)) return
        pinnedPolls.value = pinnedPolls.value - key
        savePins()
    }

    private fun savePins() {
        prefs.put("pinnedPolls", JSONObject().apply { pinnedPolls.value.forEach { (k, v) -> put(k, v.toJson()) } }.toString())
    }

    // ── chats ──

    /**
     * Opens the chat with [peerId]. A friend, or a peer we already talk to ([known]), opens at once;
     * anyone else is asked first and the chat waits for their answer.
     */
    fun startChat(peerId: String, name: String, known: Boolean = false) {
        val active = activeChat.value
        if (active?.peerId == peerId) return
        if (active != null) endChat()
        messages.value = transcript(peerId).toList()
        if (known || peerId in FriendManager.friendIds.value) {
            activeChat.value = ActiveChat(peerId, name, ChatStatus.ACTIVE)
            if ((unread.value[peerId] ?: 0) > 0) SignalingClient.send("CHAT_READ", peerId)
            clearUnread(peerId)
            return
        }
        activeChat.value = ActiveChat(peerId, name, ChatStatus.WAITING)
        chatVisibilitySuppressed = true
        // A peer who is not a friend has no key from the friends list; the lookup stores it.
        scope.launch { SystemApi.resolvePeer(peerId, Identity.peerId()) }
        if (!SignalingClient.send("CHAT_REQUEST", peerId, JSONObject().put("text", myNameFor(peerId)))) {
            notices.tryEmit("Could not send the request — please try again")
        }
        scope.launch { startChatTimeout(peerId, name) }
    }

    fun startGroupChat(groupId: Int, name: String, systemId: String?) {
        val key = groupKey(groupId, systemId)
        if (activeChat.value?.let { it.groupId == null && it.peerId != key } == true) endChat()
        messages.value = transcript(key).toList()
        activeChat.value = ActiveChat(key, name, ChatStatus.ACTIVE, groupId)
        clearUnread(key)
    }

    /** Closes the open chat; a 1:1 peer is told, which also withdraws a request still waiting. */
    fun endChat() {
        val chat = activeChat.value ?: return
        if (chat.groupId == null) SignalingClient.send("CHAT_CLOSE", chat.peerId)
        activeChat.value = null
        messages.value = emptyList()
        if (chatVisibilitySuppressed) {
            chatVisibilitySuppressed = false
            scope.launch { restoreNearbyVisibility() }
        }
    }

    fun closeChatIfActive(peerId: String) {
        if (activeChat.value?.peerId == peerId) endChat()
    }

    fun closeGroupChatIfOpen(groupId: Int, systemId: String?) {
        if (activeChat.value?.peerId == groupKey(groupId, systemId)) endChat()
    }

    /** Answers the ringing request; the chat opens when the requester acknowledges. */
    fun acceptIncoming() {
        val inc = incoming.value ?: return
        incoming.value = null
        pendingAcceptJob?.cancel()
        pendingAccept = inc
        SignalingClient.send("CHAT_ACCEPT", inc.peerId, JSONObject().put("text", myNameFor(inc.peerId)))
        pendingAcceptJob = scope.launch { awaitAcceptAck(inc) }
    }

    internal fun openAcceptedChat(inc: IncomingChat) {
        activeChat.value?.let { if (it.peerId != inc.peerId) endChat() }
        messages.value = transcript(inc.peerId).toList()
        activeChat.value = ActiveChat(inc.peerId, inc.name, ChatStatus.ACTIVE)
        clearUnread(inc.peerId)
        chatVisibilitySuppressed = true
        scope.launch { suppressNearbyVisibility() }
    }

    /** Offers to become friends with the peer of a request chat that ended; the offer expires. */
    fun presentFriendOffer(peerId: String, name: String) {
        friendOffer.value = peerId to name
        scope.launch { expireFriendOffer() }
    }

    fun dismissFriendOffer(peerId: String) {
        if (friendOffer.value?.first == peerId) friendOffer.value = null
    }

    fun stopLiveLocation() {
        val live = liveShare.value ?: return
        liveShare.value = null
        update(live.peerId, live.msgId) { it.copy(locationEnded = true) }
        val stop = JSONObject().put("msgId", live.msgId)
        groupIdFrom(live.peerId)?.let { stop.put("groupId", it) }
        SignalingClient.send("LOCATION_STOP", live.peerId, stop)
    }

    /**
     * Follows a call invite to [uuid]: OFFLINE or UNKNOWN at once when their server says they are
     * away or can't be asked; otherwise the ring is waited out: ABSENT once they joined or the
     * invite ended, ONLINE when it rang out unanswered.
     */
    suspend fun awaitNewPeerOnline(uuid: String, systemId: String?): NewPeerDelivery {
        val deadline = System.currentTimeMillis() + CallLimits.ADD_RING_TIMEOUT_MS
        val system = PeersClubSystems.byId(systemId)?.takeUnless { it.isDefault }
        val p = PeersApi.peersOnline(PeersClubSystems.myIdFor(systemId), listOf(uuid), system).getOrNull()
            ?: return NewPeerDelivery.UNKNOWN
        if (uuid !in (p.connected ?: p.online)) return NewPeerDelivery.OFFLINE
        while (System.currentTimeMillis() < deadline) {
            if (uuid in GroupCallManager.roster || uuid !in GroupCallManager.invited) return NewPeerDelivery.ABSENT
            delay(1_000)
        }
        return NewPeerDelivery.ONLINE
    }

    /** Opens sealed text and hands a peer's frame to [handle]; our own frames echoed back are dropped. */
    private fun handlePeerFrame(json: JSONObject) {
        val sender = json.optString("sender")
        if (sender.isEmpty() || sender in PeersClubSystems.ownIds()) return
        if (!E2ee.openIncoming(json)) return
        val sys = frameSystemId(json)
        scope.launch { handle(json.optString("type"), sender, json, sys) }
    }

    // Waits 3.5 seconds for the requester's CHAT_ACCEPT_ACK after accepting.
    private suspend fun awaitAcceptAck(inc: IncomingChat) {
        delay(3500)
        // Checks the same peer is still pending after the 3.5 second wait, so a newer request from
        // another peer is left alone.
        if (pendingAccept?.peerId == inc.peerId) {
            pendingAccept = null
            notices.tryEmit(inc.name.ifEmpty { "This Peer" } + " cancelled the Chat request")
        }
    }
    suspend fun blockIncoming(inc: IncomingChat, permanent: Boolean) {
        if (incoming.value?.peerId == inc.peerId) incoming.value = null
        SignalingClient.send("CHAT_REJECT", inc.peerId, JSONObject().put("blocked", true))
        PeersApi.blockPeer(Identity.peerId(), inc.peerId, permanent)
    }
    fun blockPeer(peerId: String, name: String, permanent: Boolean) {
        Log.i(TAG, "blocking ${name.ifEmpty { peerId.take(8) }}")
        scope.launch { PeersApi.blockPeer(Identity.peerId(), peerId, permanent) }
    }
    suspend fun clearGroupHistory(groupId: Int) {
        PeersApi.clearGroupPolls(Identity.peerId(), groupId)
    }
    fun handle(json: JSONObject) {
        handlePeerFrame(json)
    }
    fun onFriendOfferPass(sender: String) {
        dismissFriendOffer(sender)
    }
    // Rings for a peer's chat request (a busy line is refused) and drops it if it is still
    // unanswered after 45 seconds
    suspend fun onRequest(sender: String, name: String) {
        val active = activeChat.value
        val ringing = incoming.value
        if ((active != null && active.peerId != sender) || (ringing != null && ringing.peerId != sender)) {
            SignalingClient.send("CHAT_REJECT", sender)
            return
        }
        incoming.value = IncomingChat(sender, name)
        if (sender !in FriendManager.friendIds.value) scope.launch { SystemApi.resolvePeer(sender, Identity.peerId()) }
        delay(45_000)
        // Clears only if the same sender's request is still showing; a newer request from someone
        // else stays.
        if (incoming.value?.peerId == sender) incoming.value = null
    }
    /**
     * Suspends until the friend list has loaded at least once.
     */
    suspend fun awaitFriendsLoad() = FriendManager.loadedOnce.first { it }
}
