// Stand-in for the project's own API and relay server, which can't be had on this machine: the JSON
// endpoints PeersApi (and PeersClubSystems, SystemApi, E2ee, AppSettings) post to, and the
// WebSocket relay RelaySocket connects to at `ws/<peerId>?device=...`. One process, one port, all
// state in memory. The client has no sign-up call, so users are given on the command line.
package stubs

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubUser(val uuid: String, var name: String, val code: String) {
    var about = ""
    var image: String? = null
    var e2eePub: String? = null
    var active = true
    var openForNew = true
    val friends = LinkedHashSet<String>()
    /** The names this user gave their friends. */
    val friendNames = HashMap<String, String>()
    val blocked = HashSet<String>()
    val mutedFriends = HashSet<String>()
    val mutedGroups = HashSet<Int>()
}

class StubGroup(val id: Int, var name: String, val owner: String) {
    val members = LinkedHashSet<String>()
    var about = ""
}

class StubPoll(val id: Int, val owner: String, val peer: String, val groupId: Int)

/** The stand-in server; [settings] is what `settings` answers, [iceUrls] the ICE server list. */
class ApiStub(val port: Int, users: List<StubUser>, val settings: JSONObject = JSONObject(), val iceUrls: List<String> = emptyList()) {
    class Sock(val uuid: String, val device: String, val session: DefaultWebSocketServerSession) {
        var visible = true
        var mapOpen = false
    }

    private val lock = Any()
    val users = LinkedHashMap<String, StubUser>().apply { users.forEach { put(it.uuid, it) } }
    val groups = HashMap<Int, StubGroup>()
    val polls = HashMap<Int, StubPoll>()
    val pinnedPolls = HashSet<Int>()
    val docs = HashMap<String, String>()
    val videos = HashMap<String, Pair<String, String>>()
    /** Device-link bundles waiting by code: (sender, blob). */
    val links = HashMap<String, Pair<String, String>>()
    val sockets = HashMap<String, MutableList<Sock>>()
    private var nextId = 1
    private val random = SecureRandom()

    private var server: EmbeddedServer<*, *>? = null

    fun start(wait: Boolean = false): ApiStub {
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                post("/{path...}") {
                    val path = call.parameters.getAll("path").orEmpty().joinToString("/")
                    val body = runCatching { JSONObject(call.receiveText().ifBlank { "{}" }) }.getOrNull()
                    val (status, reply) = if (body == null) HttpStatusCode.BadRequest to fail("malformed JSON")
                        else synchronized(lock) { answer(path, body) }
                    call.respondText(reply.toString(), ContentType.Application.Json, status)
                }
                webSocket("/ws/{id}") {
                    val sock = Sock(call.parameters["id"].orEmpty(), call.request.queryParameters["device"].orEmpty(), this)
                    if (synchronized(lock) { users[sock.uuid] } == null) return@webSocket
                    connected(sock)
                    try {
                        for (frame in incoming) if (frame is Frame.Text) synchronized(lock) { relay(sock, frame.readText()) }
                    } finally {
                        disconnected(sock)
                    }
                }
            }
        }.start(wait)
        return this
    }

    fun stop() {
        server?.stop(100, 500)
    }

    // ── relay ──

    private fun deliver(to: Sock, json: JSONObject) {
        to.session.outgoing.trySend(Frame.Text(json.toString()))
    }

    private fun connected(sock: Sock) = synchronized(lock) {
        val list = sockets.getOrPut(sock.uuid) { ArrayList() }
        list.add(sock)
        if (list.size == 1) presenceChanged(sock.uuid)
    }

    private fun disconnected(sock: Sock) = synchronized(lock) {
        val list = sockets[sock.uuid] ?: return@synchronized
        list.remove(sock)
        if (list.isEmpty()) {
            sockets.remove(sock.uuid)
            presenceChanged(sock.uuid)
        }
    }

    /** Tells the friends of [uuid] that its presence changed. */
    private fun presenceChanged(uuid: String) {
        val user = users[uuid] ?: return
        for (friend in user.friends) {
            val frame = JSONObject().put("type", "PRESENCE_CHANGED").put("uuids", JSONArray(listOf(uuid)))
                .put("presence", presence(friend, listOf(uuid)))
            sockets[friend]?.forEach { deliver(it, frame) }
        }
    }

    private fun relay(from: Sock, text: String) {
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        val type = json.optString("type")
        val target = json.optString("target")
        if (target.isEmpty()) {
            // State frames for the relay itself.
            when (type) {
                "WINDOW_STATE" -> from.visible = json.optBoolean("visible", true)
                "MAP_OPEN" -> from.mapOpen = true
                "MAP_CLOSED" -> from.mapOpen = false
            }
            return
        }
        json.put("sender", from.uuid).put("senderDevice", from.device)
        val recipients = when {
            target.startsWith("group-") -> {
                val group = groups[target.removePrefix("group-").toIntOrNull()] ?: return
                // The sender need not be a member still: a leaver's last frames race its leave_group.
                group.members.flatMap { sockets[it].orEmpty() }
            }
            target == from.uuid -> sockets[target].orEmpty()
            users[target]?.blocked?.contains(from.uuid) == true -> return
            else -> sockets[target].orEmpty()
        }
        recipients.filter { it !== from }.forEach { deliver(it, json) }
    }

    // ── endpoints ──

    private fun fail(error: String) = JSONObject().put("success", false).put("error", error)
    private fun ok() = JSONObject().put("success", true)

    private fun profile(user: StubUser, viewer: StubUser?): JSONObject = JSONObject()
        .put("uuid", user.uuid)
        .put("name", viewer?.friendNames?.get(user.uuid) ?: user.name)
        .put("account_name", user.name)
        .put("about_me", user.about)
        .put("image_data", user.image ?: "")
        .put("e2ee_pub", user.e2eePub ?: "")
        .put("is_open_for_new", user.openForNew)

    private fun presence(callerId: String, ids: List<String>): JSONObject {
        val caller = users[callerId]
        val known = ids.mapNotNull { users[it] }
        val connected = known.filter { sockets.containsKey(it.uuid) }
        return JSONObject()
            .put("connected", JSONArray(connected.map { it.uuid }))
            .put("online", JSONArray(connected.filter { it.active }.map { it.uuid }))
            .put("inactive", JSONArray(connected.filter { !it.active }.map { it.uuid }))
            .put("blocked", JSONArray(known.filter { callerId in it.blocked || caller?.blocked?.contains(it.uuid) == true }.map { it.uuid }))
            .put("closed", JSONArray(known.filter { !it.openForNew }.map { it.uuid }))
            .put("hidden_live", JSONArray())
    }

    private fun groupJson(g: StubGroup) =
        JSONObject().put("id", g.id).put("name", g.name).put("owner_id", g.owner).put("about", g.about)

    private fun newId(): String = UUID.randomUUID().toString()

    /** Answers one endpoint; [b] is the posted JSON. */
    fun answer(path: String, b: JSONObject): Pair<HttpStatusCode, JSONObject> {
        val reply = when (path) {
            "check_peer" -> ok().put("exists", users.containsKey(b.optString("uuid")))
            "human_challenge" -> ok().put("id", newId())
                .put("tiles", JSONArray((1..9).map { "%08x".format(random.nextInt()) }))
            "settings" -> JSONObject(settings.toString()).put("success", true)
            "peer_by_code" -> users.values.firstOrNull { it.code.equals(b.optString("code"), ignoreCase = true) }
                ?.let { ok().put("uuid", it.uuid).put("name", it.name) } ?: fail("no peer with that code")
            "link_device_put" -> {
                links[b.optString("code")] = b.optString("from") to b.optString("blob")
                ok()
            }
            "link_device_take" -> links.remove(b.optString("code"))
                ?.let { (from, blob) -> ok().put("from", from).put("blob", blob) } ?: ok()
            else -> {
                val me = users[b.optString("uuid")] ?: return HttpStatusCode.OK to fail("unknown user")
                mine(path, me, b) ?: return HttpStatusCode.NotFound to fail("no such endpoint: $path")
            }
        }
        return HttpStatusCode.OK to reply
    }

    /** Endpoints asked as the user [me]; null for an unknown path. */
    private fun mine(path: String, me: StubUser, b: JSONObject): JSONObject? = when (path) {
        "peer" -> {
            val peer = users[b.optString("uuid")]
            val caller = users[b.optString("caller_uuid")]
            if (peer == null) fail("unknown peer") else profile(peer, caller).put("success", true)
        }
        "friends" -> ok().put("friends", JSONArray(me.friends.mapNotNull { users[it] }.map {
            profile(it, me).put("muted", it.uuid in me.mutedFriends)
        }))
        "peers_online" -> presence(me.uuid, (0 until (b.optJSONArray("uuids")?.length() ?: 0)).map { b.getJSONArray("uuids").getString(it) })
            .put("success", true)
        "set_e2ee_key" -> { me.e2eePub = b.optString("e2ee_pub"); ok() }
        "add_friend", "cancel_friend" -> {
            val other = users[b.optString("friend_uuid")]
            if (other == null) fail("unknown peer") else {
                if (path == "add_friend") { me.friends.add(other.uuid); other.friends.add(me.uuid) }
                else { me.friends.remove(other.uuid); other.friends.remove(me.uuid) }
                ok()
            }
        }
        "set_friend_name" -> { me.friendNames[b.optString("friend_uuid")] = b.optString("name"); ok() }
        "block_peer" -> {
            val other = b.optString("peer_uuid")
            me.blocked.add(other); me.friends.remove(other); users[other]?.friends?.remove(me.uuid)
            ok()
        }
        "set_friend_muted" -> { toggle(me.mutedFriends, b.optString("friend_uuid"), b.optBoolean("muted")); ok() }
        "set_group_muted" -> { toggle(me.mutedGroups, b.optInt("group_id"), b.optBoolean("muted")); ok() }
        "activate_user" -> { me.active = b.optBoolean("active", true); ok() }
        "update_open_to_friends" -> { me.openForNew = b.optBoolean("is_open_for_new", true); ok() }
        "turn_credentials" -> ok().put("ice_servers", JSONArray(iceUrls.map {
            JSONObject().put("urls", JSONArray(listOf(it))).put("username", "").put("credential", "")
        }))
        "groups" -> ok().put("groups", JSONArray(groups.values.filter { me.uuid in it.members }.sortedBy { it.id }.map(::groupJson)))
        "create_group" -> {
            val g = StubGroup(nextId++, b.optString("name"), me.uuid).also { it.members.add(me.uuid) }
            groups[g.id] = g
            ok().put("group_id", g.id)
        }
        "join_group" -> groups[b.optInt("group_id")]?.let { it.members.add(me.uuid); ok().put("exists", true) }
            ?: ok().put("exists", false)
        else -> group(path, me, b) ?: media(path, me, b)
    }

    /** Endpoints on one group the user [me] belongs to; null for another path. */
    private fun group(path: String, me: StubUser, b: JSONObject): JSONObject? {
        if (path !in setOf("group_members", "leave_group", "delete_group", "remove_group_member", "update_group_about", "clear_group_polls")) return null
        val g = groups[b.optInt("group_id")] ?: return fail("no such group")
        if (me.uuid !in g.members) return fail("not a member")
        val ownerOnly = path == "delete_group" || path == "remove_group_member"
        if (ownerOnly && g.owner != me.uuid) return fail("only the owner may do that")
        when (path) {
            "group_members" -> return ok().put("members", JSONArray(g.members.mapNotNull { users[it] }.map { profile(it, me) }))
            "leave_group" -> g.members.remove(me.uuid)
            "delete_group" -> { groups.remove(g.id); deleted(g) }
            "remove_group_member" -> g.members.remove(b.optString("member_uuid"))
            "update_group_about" -> g.about = b.optString("about")
            "clear_group_polls" -> polls.values.removeAll { it.groupId == g.id }
        }
        return ok()
    }

    /** Polls and uploads; null for an unknown path. */
    private fun media(path: String, me: StubUser, b: JSONObject): JSONObject? = when (path) {
        "create_poll" -> {
            val p = StubPoll(nextId++, me.uuid, b.optString("peer_uuid"), b.optInt("group_id"))
            polls[p.id] = p
            ok().put("poll_id", p.id)
        }
        "delete_poll", "unpin_poll" -> {
            val p = polls[b.optInt("poll_id")]
            when {
                p == null -> fail("no such poll")
                p.owner != me.uuid -> fail("not your poll")
                path == "delete_poll" -> { polls.remove(p.id); ok() }
                else -> { pinnedPolls.remove(p.id); unpinned(p); ok() }
            }
        }
        "upload_chat_doc" -> newId().let { docs[it] = b.optString("data"); ok().put("doc_id", it) }
        "delete_chat_doc" -> if (docs.remove(b.optString("doc_id")) != null) ok() else fail("no such document")
        "upload_chat_video" -> newId().let { videos[it] = b.optString("video") to b.optString("cover"); ok().put("video_id", it) }
        "delete_chat_video" -> if (videos.remove(b.optString("video_id")) != null) ok() else fail("no such video")
        else -> null
    }

    /** The poll's conversation learns of the unpin: its peer, or its group's members. */
    private fun unpinned(p: StubPoll) {
        val frame = JSONObject().put("type", "POLL_UNPIN").put("pollId", p.id).put("sender", p.owner)
        val to = if (p.groupId > 0) { frame.put("groupId", p.groupId); groups[p.groupId]?.members.orEmpty() - p.owner } else setOf(p.peer)
        to.flatMap { sockets[it].orEmpty() }.forEach { deliver(it, frame) }
    }

    /** The deleted group's other members are told: the client leaves that frame to the server. */
    private fun deleted(g: StubGroup) {
        val frame = JSONObject().put("type", "GROUP_DELETED").put("groupId", g.id).put("groupName", g.name)
            .put("sender", g.owner).put("text", users[g.owner]?.name.orEmpty())
        (g.members - g.owner).flatMap { sockets[it].orEmpty() }.forEach { deliver(it, frame) }
    }

    private fun <T> toggle(set: MutableSet<T>, key: T, on: Boolean) {
        if (on) set.add(key) else set.remove(key)
    }
}

/** `<port> [uuid:name:code ...] [key=value ...] [ice=<url> ...]`: users, `settings` values, ICE servers. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: error("usage: <port> [uuid:name:code ...] [key=value ...]")
    val users = ArrayList<StubUser>()
    val settings = JSONObject().put("bluetooth_discovery", true).put("presence_push", true)
    val ice = ArrayList<String>()
    for (arg in args.drop(1)) {
        when {
            arg.startsWith("ice=") -> ice.add(arg.removePrefix("ice="))
            '=' in arg -> arg.split('=', limit = 2).let { (k, v) -> settings.put(k, v.toBooleanStrictOrNull() ?: v) }
            else -> arg.split(':').let { users.add(StubUser(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" })) }
        }
    }
    println("stand-in server on 127.0.0.1:$port with ${users.size} user(s)")
    ApiStub(port, users, settings, ice).start(wait = true)
}
