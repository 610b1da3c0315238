/*
 * Wraps the server's endpoints as suspend functions that each send one JSON object and read one
 * back. Every request goes through postAt, which runs the blocking OkHttp call on the IO
 * dispatcher and parses the reply. call adds the success check and turns any failure into a logged
 * Result, which each endpoint maps to its own value. Helpers turn reply arrays into string sets,
 * profiles, presence and groups, and profile parsing hands any e2ee_pub to onPeerKeyPinned. The
 * shared state is the default base, that callback and one OkHttpClient; lookupPeerId,
 * identityStale and turnCredentials fold failures into fixed values instead of a Result.
 */
package club.sydelix.shared

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the project's own HTTP API: every call POSTs a JSON body to `<base><path>` and reads a
 * JSON reply carrying `success`. A [PeersClubSystem] argument asks that system's server (as our id
 * there); null asks the default [base].
 */
object PeersApi {
    /**
     * Log tag for the warnings written by call and lookupPeerId.
     */
    private const val TAG = "PeersApi"

    /**
     * Volatile because setBase may run on one thread while requests read the base on IO threads.
     * Only requests that pass no system use it, and it is kept ending in a slash, which setBase
     * preserves.
     */
    @Volatile var base: String = "https://api.chatnet.example/"

    // The property's own setter already takes the JVM name setBase.
    @JvmName("setBaseUrl")
    fun setBase(url: String) {
        // Stores the normalized url with one trailing slash, the same form PeersClubSystem.apiBase
        // gives.
        base = PeersClubSystems.normalize(url) + "/"
    }

    /** Called with (uuid, public key) whenever a reply carries a peer's `e2ee_pub`. */
    @Volatile var onPeerKeyPinned: ((String, String) -> Unit)? = null

    /**
     * One client serves every request, so connections can be reused. A connect taking over 10 s or
     * a read waiting over 20 s fails with a timeout, which is an InterruptedIOException;
     * lookupPeerId reports that case as 408.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Content type of every request body: the JSON text encoded as UTF-8.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * A peer as parsed by profileFrom. accountName falls back to name when the reply has none, and
     * systemName and systemId stay null for peers read from the default server.
     */
    data class PeerProfile(
        val uuid: String,
        val name: String,
        val aboutMe: String = "",
        val imageBase64: String? = null,
        val accountName: String = "",
        val systemName: String? = null,
        val systemId: String? = null,
    )

    /**
     * A group as parsed by groupsFrom, which fills only id, name, ownerId, about and image. So
     * systemId stays null and systemName stays empty, even for groups fetched from another system.
     */
    data class GroupProfile(
        val id: Int,
        val name: String,
        val ownerId: String? = null,
        val systemId: String? = null,
        val systemName: String = "",
        val about: String = "",
        val imageBase64: String? = null,
    ) {
        /** The group's conversation key. */
        val key: String get() = ChatManager.groupKey(id, systemId)
    }

    /**
     * One ICE server entry from turnCredentials; urls is empty when the entry has no urls array.
     */
    data class IceServerConfig(val urls: List<String>, val username: String, val credential: String)

    /**
     * Presence lists from peers_online. Every set is empty when its array is missing, except
     * connected, which stays null so a missing list can be told apart from an empty one.
     */
    data class Presence(
        val online: Set<String>,
        val inactive: Set<String>,
        val blocked: Set<String>,
        val closed: Set<String>,
        /** Who holds a relay socket; null when the server doesn't say. */
        val connected: Set<String>?,
        val hiddenLive: Set<String>,
    )

    /** Answer of a friend-code lookup: [code] 200 found, 404 unknown, 408 timed out, 0 unreachable. */
    data class LookupResult(val code: Int, val id: String? = null, val name: String? = null)

    /** POST [body] to [path] under [url]; throws when the server can't be reached or answers an
     *  HTTP error. */
    suspend fun postAt(url: String, path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        /**
         * The URL is the normalized url, one slash and the path, so a path starting with a slash
         * would give a double slash.
         */
        val request = Request.Builder()
            .url(PeersClubSystems.normalize(url) + "/" + path)
            .post(body.toString().toRequestBody(jsonType))
            .build()
        /**
         * execute blocks until the reply arrives, which is why this runs on Dispatchers.IO; use
         * closes the response on every path. The body is read before the status is checked.
         */
        http.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // Any non-2xx status, e.g. 404 for an unknown path, becomes an IOException naming the
            // path and the code, whatever the body says.
            if (!r.isSuccessful) throw IOException("$path: HTTP ${r.code}")
            // A 2xx body that is not a JSON object makes this constructor throw, which also
            // reaches the caller.
            JSONObject(text)
        }
    }

    /** [postAt] on the system's server (default base when null), failing on `success: false`. */
    private suspend fun call(path: String, body: JSONObject, system: PeersClubSystem? = null): Result<JSONObject> =
        runCatching {
            // A given system is asked at its own apiBase. Otherwise the default base is read at
            // call time, so a later setBase affects later calls.
            val json = postAt(system?.apiBase ?: base, path, body)
            // optBoolean gives false when success is missing, so a reply without it counts as
            // refused. The message carries the server's error text, or "refused" when it sends
            // none.
            if (!json.optBoolean("success")) throw IOException("$path: " + json.optString("error", "refused"))
            json
        }.onFailure { Log.w(TAG, it.message ?: path) }

    /**
     * Reads each entry with optString into a HashSet. A null or empty array gives an empty set,
     * and repeated ids collapse into one. arr!! cannot fail, because the range is empty when arr
     * is null.
     */
    private fun strings(arr: JSONArray?): Set<String> =
        (0 until (arr?.length() ?: 0)).mapTo(HashSet()) { arr!!.optString(it) }

    /**
     * Builds a profile and, as a side effect, reports the peer's public key when one is present.
     */
    private fun profileFrom(o: JSONObject, system: PeersClubSystem?): PeerProfile {
        val uuid = o.optString("uuid")
        // Fires only when e2ee_pub is non-empty and a callback is set, before the profile is
        // returned. The uuid passed is whatever the object holds; getPeer overwrites it with the
        // asked-for id first.
        o.optString("e2ee_pub").takeIf { it.isNotEmpty() }?.let { onPeerKeyPinned?.invoke(uuid, it) }
        val name = o.optString("name")
        // For example, name "Bob" with no account_name gives accountName "Bob", and an empty
        // image_data gives a null imageBase64.
        return PeerProfile(
            uuid, name, o.optString("about_me"),
            o.optString("image_data").takeIf { it.isNotEmpty() },
            o.optString("account_name").ifEmpty { name },
            system?.name, system?.id,
        )
    }

    /**
     * Entries that are not JSON objects are skipped rather than failing the whole list.
     */
    private fun profilesFrom(arr: JSONArray?, system: PeersClubSystem?): List<PeerProfile> =
        (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr!!.optJSONObject(i)?.let { profileFrom(it, system) } }

    /**
     * Maps a presence reply; peersOnline applies it to the server's answer.
     */
    fun presenceFrom(json: JSONObject): Presence = Presence(
        online = strings(json.optJSONArray("online")),
        inactive = strings(json.optJSONArray("inactive")),
        blocked = strings(json.optJSONArray("blocked")),
        closed = strings(json.optJSONArray("closed")),
        connected = json.optJSONArray("connected")?.let { strings(it) },
        hiddenLive = strings(json.optJSONArray("hidden_live")),
    )

    // ── peers and friends ──

    suspend fun getPeer(uuid: String, myId: String): Result<PeerProfile> =
        call("peer", JSONObject().put("uuid", uuid).put("caller_uuid", myId)).map { profileFrom(it.put("uuid", uuid), null) }

    /**
     * Besides returning the friends, this passes their mute flags to ContactMute.adopt. Only
     * entries that carry a muted field go into that map, keyed by uuid: e.g. [{uuid:a,
     * muted:true}, {uuid:b}] gives {a=true}.
     */
    suspend fun getFriends(myId: String): Result<List<PeerProfile>> =
        call("friends", JSONObject().put("uuid", myId)).map { j ->
            val arr = j.optJSONArray("friends")
            // Mute flags adopted from the response, as for friends on the other systems.
            ContactMute.adopt((0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }
                .filter { it.has("muted") }.associate { it.optString("uuid") to it.optBoolean("muted") })
            // Profiles come from the same array with no system, since this call always asks the
            // default server.
            profilesFrom(arr, null)
        }

    /**
     * Asks one server which of ids are online; its reply comes back through presenceFrom.
     */
    suspend fun peersOnline(myId: String, ids: List<String>, system: PeersClubSystem? = null): Result<Presence> =
        call("peers_online", JSONObject().put("uuid", myId).put("uuids", JSONArray(ids)), system).map(::presenceFrom)

    /**
     * Does not go through call, so the success flag and the transport failures map to codes here
     * instead of to a Result.
     */
    suspend fun lookupPeerId(code: String, background: PeersClubSystem? = null): LookupResult =
        try {
            val json = postAt(background?.apiBase ?: base, "peer_by_code", JSONObject().put("code", code))
            // Any reply with success false counts as 404. A found reply with an empty uuid or name
            // yields null for that field.
            if (json.optBoolean("success")) LookupResult(200, json.optString("uuid").ifEmpty { null }, json.optString("name").ifEmpty { null })
            else LookupResult(404)
        } catch (e: InterruptedIOException) {
            // Caught before the general Exception because it is a subclass of it; both connect and
            // read timeouts land here as 408.
            LookupResult(408)
        } catch (e: Exception) {
            Log.w(TAG, "peer_by_code: ${e.message}")
            // Every other failure becomes 0, such as an HTTP error status, a refused connection or
            // a body that isn't JSON.
            LookupResult(0)
        }

    /** True when the server doesn't know [uuid]; false when it does or can't be asked. */
    suspend fun identityStale(uuid: String): Boolean =
        runCatching { !postAt(base, "check_peer", JSONObject().put("uuid", uuid)).optBoolean("exists") }
            .getOrDefault(false)

    /**
     * Returns the challenge id paired with its tiles in reply order; a reply without tiles gives
     * an empty list.
     */
    suspend fun humanChallenge(): Result<Pair<String, List<String>>> =
        call("human_challenge", JSONObject()).map { j ->
            j.getString("id") to (0 until (j.optJSONArray("tiles")?.length() ?: 0)).map { j.getJSONArray("tiles").getString(it) }
        }

    /**
     * Uploads our public key. Only the success check matters; the reply body is dropped.
     */
    suspend fun setE2eeKey(myId: String, pub: String): Result<Unit> =
        call("set_e2ee_key", JSONObject().put("uuid", myId).put("e2ee_pub", pub)).map { }

    /**
     * Sent to the given system's server, or to the default one when system is null;
     * persistFriendCancel below follows the same rule.
     */
    suspend fun persistFriendAdd(myId: String, peerId: String, system: PeersClubSystem? = null): Result<Unit> =
        call("add_friend", JSONObject().put("uuid", myId).put("friend_uuid", peerId), system).map { }

    suspend fun persistFriendCancel(myId: String, peerId: String, system: PeersClubSystem? = null): Result<Unit> =
        call("cancel_friend", JSONObject().put("uuid", myId).put("friend_uuid", peerId), system).map { }

    suspend fun setFriendName(myId: String, friendId: String, name: String): Result<Unit> =
        call("set_friend_name", JSONObject().put("uuid", myId).put("friend_uuid", friendId).put("name", name)).map { }

    suspend fun blockPeer(myId: String, peerId: String, permanent: Boolean): Result<Unit> =
        call("block_peer", JSONObject().put("uuid", myId).put("peer_uuid", peerId).put("permanent", permanent)).map { }

    suspend fun setFriendMuted(myId: String, peerId: String, muted: Boolean, system: PeersClubSystem?): Result<Unit> =
        call("set_friend_muted", JSONObject().put("uuid", myId).put("friend_uuid", peerId).put("muted", muted), system).map { }

    /**
     * active is sent as given; nothing but the success flag is read back.
     */
    suspend fun activateUser(myId: String, active: Boolean): Result<Unit> =
        call("activate_user", JSONObject().put("uuid", myId).put("active", active)).map { }

    suspend fun updateOpenToFriends(myId: String, open: Boolean): Result<Unit> =
        call("update_open_to_friends", JSONObject().put("uuid", myId).put("is_open_for_new", open)).map { }

    /**
     * Returns an empty list on any failure instead of a Result, so a caller sees no servers rather
     * than an error. Entries that aren't objects are skipped.
     */
    suspend fun turnCredentials(myId: String, system: PeersClubSystem?): List<IceServerConfig> =
        call("turn_credentials", JSONObject().put("uuid", myId), system).map { j ->
            val arr = j.optJSONArray("ice_servers") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // urls goes through strings, so duplicate URLs collapse and the HashSet does not
                // keep the reply's order. A missing username or credential becomes an empty
                // string.
                IceServerConfig(strings(o.optJSONArray("urls")).toList(), o.optString("username"), o.optString("credential"))
            }
        }.getOrDefault(emptyList())

    // ── groups ──

    private fun groupsFrom(arr: JSONArray?): List<GroupProfile> =
        (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            // id must be present as an integer. An empty owner_id becomes null, and an empty
            // image_data becomes a null image.
            GroupProfile(
                o.getInt("id"), o.optString("name"), o.optString("owner_id").ifEmpty { null },
                about = o.optString("about"), imageBase64 = o.optString("image_data").takeIf { it.isNotEmpty() },
            )
        }

    /**
     * The system picks the server asked. The groups parsed from it carry no system id, so their
     * key is built with a null system.
     */
    suspend fun getGroups(myId: String, system: PeersClubSystem? = null): Result<List<GroupProfile>> =
        call("groups", JSONObject().put("uuid", myId), system).map { groupsFrom(it.optJSONArray("groups")) }

    /**
     * Unlike groups, member profiles carry the system's name and id.
     */
    suspend fun getGroupMembers(myId: String, groupId: Int, system: PeersClubSystem?): Result<List<PeerProfile>> =
        call("group_members", JSONObject().put("uuid", myId).put("group_id", groupId), system)
            .map { profilesFrom(it.optJSONArray("members"), system) }

    /**
     * Returns the new group's id, read from group_id.
     */
    suspend fun createGroup(myId: String, name: String, system: PeersClubSystem?): Result<Int> =
        call("create_group", JSONObject().put("uuid", myId).put("name", name), system).map { it.getInt("group_id") }

    /** Joins the group; the value tells whether the group still exists. */
    suspend fun joinGroup(myId: String, groupId: Int, system: PeersClubSystem?): Result<Boolean> =
        call("join_group", JSONObject().put("uuid", myId).put("group_id", groupId), system).map { it.optBoolean("exists") }

    suspend fun leaveGroup(myId: String, groupId: Int, system: PeersClubSystem?): Result<Unit> =
        call("leave_group", JSONObject().put("uuid", myId).put("group_id", groupId), system).map { }

    /**
     * deleteGroup, removeGroupMember and updateGroupAboutUs take no system, so they always go to
     * the default base.
     */
    suspend fun deleteGroup(myId: String, groupId: Int): Result<Unit> =
        call("delete_group", JSONObject().put("uuid", myId).put("group_id", groupId)).map { }

    suspend fun removeGroupMember(myId: String, groupId: Int, memberId: String): Result<Unit> =
        call("remove_group_member", JSONObject().put("uuid", myId).put("group_id", groupId).put("member_uuid", memberId)).map { }

    suspend fun updateGroupAboutUs(myId: String, groupId: Int, about: String): Result<Unit> =
        call("update_group_about", JSONObject().put("uuid", myId).put("group_id", groupId).put("about", about)).map { }

    /**
     * Mutes a group on the chosen system's server, or on the default one when system is null.
     */
    suspend fun setGroupMuted(myId: String, groupId: Int, muted: Boolean, system: PeersClubSystem?): Result<Unit> =
        call("set_group_muted", JSONObject().put("uuid", myId).put("group_id", groupId).put("muted", muted), system).map { }

    // ── polls and attachments ──

    suspend fun createPoll(myId: String, question: String, options: List<String>, multipleAnswers: Boolean,
                           peerId: String, groupId: Int): Result<Int> =
        call("create_poll", JSONObject().put("uuid", myId).put("question", question).put("options", JSONArray(options))
            .put("multiple_answers", multipleAnswers).put("peer_uuid", peerId).put("group_id", groupId)).map { it.getInt("poll_id") }

    suspend fun deletePoll(myId: String, pollId: Int): Result<Unit> =
        call("delete_poll", JSONObject().put("uuid", myId).put("poll_id", pollId)).map { }

    suspend fun unpinPoll(myId: String, pollId: Int): Result<Unit> =
        call("unpin_poll", JSONObject().put("uuid", myId).put("poll_id", pollId)).map { }

    suspend fun clearGroupPolls(myId: String, groupId: Int): Result<Unit> =
        call("clear_group_polls", JSONObject().put("uuid", myId).put("group_id", groupId)).map { }

    /**
     * The document travels as Base64 text inside the JSON body, so the request is about a third
     * larger than the file. The returned doc_id is what deleteChatDoc takes.
     */
    suspend fun uploadChatDoc(myId: String, docBase64: String, ext: String): Result<String> =
        call("upload_chat_doc", JSONObject().put("uuid", myId).put("data", docBase64).put("ext", ext)).map { it.getString("doc_id") }

    suspend fun deleteChatDoc(myId: String, docId: String): Result<Unit> =
        call("delete_chat_doc", JSONObject().put("uuid", myId).put("doc_id", docId)).map { }

    /**
     * Video and cover go as Base64 in one body; the returned video_id is what deleteChatVideo
     * takes.
     */
    suspend fun uploadChatVideo(myId: String, videoBase64: String, coverBase64: String): Result<String> =
        call("upload_chat_video", JSONObject().put("uuid", myId).put("video", videoBase64).put("cover", coverBase64))
            .map { it.getString("video_id") }

    suspend fun deleteChatVideo(myId: String, videoId: String): Result<Unit> =
        call("delete_chat_video", JSONObject().put("uuid", myId).put("video_id", videoId)).map { }

    // ── device linking ──

    /** Takes the bundle left for a link [code]: (sender id, sealed blob), or null while none waits. */
    suspend fun linkDeviceTake(code: String): Result<Pair<String, String>?> =
        call("link_device_take", JSONObject().put("code", code)).map { j ->
            j.optString("blob").takeIf { it.isNotEmpty() }?.let { j.optString("from") to it }
        }
}
