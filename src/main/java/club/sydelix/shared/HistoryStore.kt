/*
 * Keeps a newest-first timeline of up to 200 history rows in a StateFlow and writes the whole list
 * to a JSON file after each change. The record and recordChat paths run in coroutines on the Main
 * dispatcher. They load the file once, prepend a row and save. They then look up an avatar, and
 * for placeholder names a live name, from local group or friend data or PeersApi, shrink it to a
 * 96px JPEG and save again. insertRemote merges rows from other devices in time order, and record
 * passes its finished row to DeviceSync. Every change assigns a new list to events instead of
 * mutating the old one.
 */
package club.sydelix.shared

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fixed display text per kind; HistoryEvent.label uses it for every kind that has no action-based
 * wording.
 */
val HistoryKind.label: String
    get() = when (this) {
        HistoryKind.CHAT -> "Chat"
        HistoryKind.AUDIO_IN -> "Incoming audio"
        HistoryKind.AUDIO_OUT -> "Outgoing audio"
        HistoryKind.VIDEO_IN -> "Incoming video"
        HistoryKind.VIDEO_OUT -> "Outgoing video"
        HistoryKind.MISSED_AUDIO -> "Missed audio"
        HistoryKind.MISSED_VIDEO -> "Missed video"
        HistoryKind.MISSED_GROUP -> "Missed group call"
        HistoryKind.GROUP_JOINED -> "Entered"
        HistoryKind.GROUP_LEFT -> "Left"
        HistoryKind.GROUP_DELETED -> "Deleted"
        HistoryKind.GROUP_MEMBER_REMOVED -> "Member removed"
        HistoryKind.GROUP_REMOVED_ME -> "Removed by group admin"
        HistoryKind.GROUP_CREATED -> "Created"
        HistoryKind.GROUP_INVITED -> "Member invited"
        HistoryKind.GROUP_INVITE_RECEIVED -> "Invite received"
    }

/**
 * Local history of peer and group events, kept newest first as one JSON file under
 * [DesktopPlatform.dataDir] and capped at [CAP] entries.
 */
object HistoryStore {
    /**
     * Applied with take after each insert, so rows at the tail of the newest-first list are the
     * ones dropped.
     */
    private const val CAP = 200
    /**
     * Resolved on each access, so it follows whatever DesktopPlatform.dataDir currently is.
     */
    private val file: File get() = File(DesktopPlatform.dataDir, "history.json")
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; launched bodies run on
     * Main, and only image scaling moves to Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val events = MutableStateFlow<List<HistoryEvent>>(emptyList())
    /**
     * Set before load runs, so a missing or unreadable file is not read again on later calls.
     */
    private var loaded = false

    /**
     * Loads the file into events on the first call only; later calls return at once, even if that
     * first load found nothing.
     */
    fun ensureLoaded() {
        if (loaded) return
        loaded = true
        events.value = load()
    }

    /** The display name for a row: resolve a known friend's live name, else the stored snapshot. */
    fun shownName(e: HistoryEvent): String =
        if (e.isGroup)
            /**
             * Groups match on key and take the group's name even if it is empty; friends match on
             * uuid, and an empty live name falls back to the stored snapshot.
             */
            GroupManager.groups.value.firstOrNull { it.key == e.peerId }?.name ?: e.name
        else
            FriendManager.friends.value.firstOrNull { it.uuid == e.peerId }?.name
                ?.takeIf { it.isNotEmpty() } ?: e.name

    /**
     * Logs a chat event for the conversation [key]. Skipped when that conversation's latest chat row
     * has the same [action] and is less than 5 minutes old.
     */
    fun recordChat(key: String, action: String) {
        // An empty key is ignored before any coroutine starts.
        if (key.isEmpty()) return
        scope.launch {
            ensureLoaded(); val now = System.currentTimeMillis()
            // Dedupe looks only at the newest CHAT row for this key. For example, "sent" at t and
            // "sent" again at t+3 min is dropped, but "delivered" at t+3 min or "sent" at t+6 min
            // is recorded.
            val prior = events.value.firstOrNull { it.peerId == key && it.kind == HistoryKind.CHAT }
            if (prior != null && prior.action == action && now - prior.at < 5 * 60_000L) return@launch
            // The newest row of any kind for this key supplies the fallback name and the starting
            // avatar.
            val previous = events.value.firstOrNull { it.peerId == key }
            val isGroup = ChatManager.groupIdFrom(key) != null
            val g = if (isGroup) GroupManager.groups.value.firstOrNull { it.key == key } else null
            // Name order: a non-empty live group or friend name, then the previous row's name,
            // then the placeholder "Group" or "Peer".
            val name = (if (isGroup) g?.name
                else FriendManager.friends.value.firstOrNull { it.uuid == key }?.name)
                ?.takeIf { it.isNotEmpty() }
                ?: previous?.name ?: (if (isGroup) "Group" else "Peer")
            val ev = HistoryEvent(UUID.randomUUID().toString(), key, name, HistoryKind.CHAT,
                now, previous?.avatarB64, action)
            // Saved at once so the row is on disk before the avatar lookup below runs.
            events.value = (listOf(ev) + events.value).take(CAP); save()
            // Best-effort: attach the peer's CURRENT avatar. Groups read the local group
            // profile (no network); direct chats fetch the peer's profile.
            if (ev.avatarB64 != null && ev.name != "Peer") return@launch
            // Only a direct-chat profile fetch fills this; it stays null for groups, so a group
            // row's name is left as recorded.
            var liveName: String? = null
            val imgB64: String? = if (isGroup) g?.imageBase64
                else PeersApi.getPeer(key, Identity.peerId()).getOrNull()
                    ?.also { liveName = it.name }?.imageBase64
            // thumb96 gives null for a missing or undecodable image, and the map below then keeps
            // the row's existing avatar.
            val blob = withContext(Dispatchers.Default) { thumb96(imgB64) }
            // Matches by id rather than position, since other launches may have added rows while
            // the thumbnail was being made.
            events.value = events.value.map {
                if (it.id != ev.id) it else it.copy(
                    avatarB64 = blob ?: it.avatarB64,
                    name = if (it.name == "Peer") liveName?.takeIf { n -> n.isNotEmpty() } ?: it.name else it.name)
            }
            save()
        }
    }

    /** Marks the latest sent chat row for [key] as delivered. */
    fun markChatDelivered(key: String) {
        scope.launch {
            ensureLoaded()
            // Picks the newest CHAT row whose action is "sent" for this key; if there is none,
            // nothing changes and nothing is saved.
            val row = events.value.firstOrNull {
                it.peerId == key && it.kind == HistoryKind.CHAT && it.action == "sent"
            } ?: return@launch
            events.value = events.value.map {
                if (it.id == row.id) it.copy(action = "delivered") else it
            }
            save()
        }
    }

    /**
     * Records an event, then attaches a thumbnail and, for unnamed peers, the live name, and
     * sends the finished row to [DeviceSync].
     */
    fun record(peerId: String, name: String, kind: HistoryKind, groupImage: String? = null,
               action: String? = null) {
        // Ids starting with "group-" accept only group kinds, so for example AUDIO_IN on such an
        // id is dropped before any coroutine starts.
        if (peerId.isEmpty() || (peerId.startsWith("group-") && !kind.isGroupEvent)) return
        scope.launch {
            ensureLoaded()
            val last = events.value.firstOrNull()
            // Unlike recordChat, this compares only against the newest row overall and ignores
            // action. A CHAT for the same peer within 5 minutes of that row is dropped.
            if (kind == HistoryKind.CHAT && last != null && last.peerId == peerId && last.kind == HistoryKind.CHAT
                && System.currentTimeMillis() - last.at < 5 * 60_000) return@launch
            // An empty name becomes "Peer", the placeholder that the name fill-in below looks for.
            val ev = HistoryEvent(UUID.randomUUID().toString(), peerId, name.ifEmpty { "Peer" },
                kind, System.currentTimeMillis(), null, action)
            events.value = (listOf(ev) + events.value).take(CAP); save()
            var imgB64: String?
            var liveName = ""
            // Group events take the passed image first, then the local group's image, and never go
            // to the network.
            if (kind.isGroupEvent) {
                imgB64 = groupImage ?: GroupManager.groups.value.firstOrNull { it.key == peerId }?.imageBase64
            } else {
                val friend = FriendManager.friends.value.firstOrNull { it.uuid == peerId }
                imgB64 = friend?.imageBase64
                liveName = friend?.name ?: ""
                // Fetches the profile when the friend has no image, or when the row has the
                // placeholder name and no friend name was found; each fetched value only fills a
                // gap left by local data.
                if (imgB64 == null || (ev.name == "Peer" && liveName.isEmpty())) {
                    PeersApi.getPeer(peerId, Identity.peerId()).getOrNull()
                        ?.let { imgB64 = imgB64 ?: it.imageBase64; if (liveName.isEmpty()) liveName = it.name }
                }
            }
            val blob = withContext(Dispatchers.Default) { thumb96(imgB64) }
            // The placeholder "Peer" is replaced only by a non-empty live name; any other name
            // stays as recorded.
            events.value = events.value.map {
                if (it.id != ev.id) it else it.copy(
                    avatarB64 = blob ?: it.avatarB64,
                    name = if (it.name == "Peer" && liveName.isNotEmpty()) liveName else it.name)
            }
            save()
            // Re-read by id so DeviceSync gets the row with its thumbnail and name filled in; if
            // the row was removed in the meantime, nothing is sent.
            events.value.firstOrNull { it.id == ev.id }?.let { DeviceSync.sendHistory(it) }
        }
    }

    /**
     * Merge ONE event received from another device into the timeline. Skipped when its id is already
     * known, or when a row with the same peer, kind and action lies within 2 minutes of it. Chat rows
     * are only taken when [catchUp] is set.
     */
    fun insertRemote(json: JSONObject, catchUp: Boolean = false) {
        // An unknown or missing historyKind makes valueOf throw, which runCatching turns into
        // null, and the event is dropped.
        val id = json.optString("historyId"); val kind = runCatching {
            HistoryKind.valueOf(json.optString("historyKind"))
        }.getOrNull() ?: return
        val peer = json.optString("cardPeer")
        // CHAT rows from other devices are accepted only during catch-up.
        if (id.isEmpty() || peer.isEmpty() || (kind == HistoryKind.CHAT && !catchUp)) return
        val rowAt = json.optDouble("historyAt", 0.0)
        // historyAt is in seconds and may be fractional, so 12.5 becomes 12500 ms; a zero, missing
        // or negative value falls back to now.
        val at = if (rowAt > 0) (rowAt * 1000).toLong() else System.currentTimeMillis()
        // has tells an absent action (null) apart from an empty one, which matters to the
        // duplicate check below.
        val action = if (json.has("historyAction")) json.optString("historyAction") else null
        scope.launch {
            ensureLoaded(); val existing = events.value
            if (existing.any { it.id == id }) return@launch
            // Near-duplicate check: same peer, kind and action within 2 minutes either side. Rows
            // at t and t+90 s collide; rows at t and t+3 min do not.
            if (existing.any { it.peerId == peer && it.kind == kind && it.action == action
                    && abs(it.at - at) < 2 * 60_000L }) return@launch
            // text carries the name and imageData the avatar, stored as received without going
            // through thumb96.
            val ev = HistoryEvent(id, peer, json.optString("text").ifEmpty { "Peer" }, kind, at,
                json.optString("imageData").takeIf { it.isNotEmpty() }, action)
            // Inserts before the first row that is not newer, keeping newest-first order, and ties
            // go ahead of existing rows. When every row is newer the event goes last, and
            // take(CAP) then drops it if the list is already full.
            val idx = existing.indexOfFirst { it.at <= at }.let { if (it < 0) existing.size else it }
            events.value = (existing.take(idx) + ev + existing.drop(idx)).take(CAP); save()
        }
    }

    /** Remove the given entries. */
    fun remove(ids: Set<String>) { events.value = events.value.filterNot { it.id in ids }; save() }

    /**
     * loaded stays true, so the now-empty file is not read again.
     */
    fun clear() { events.value = emptyList(); save() }

    /**
     * Writes the whole list each time; a null avatar or action is written as "", which load turns
     * back into null. Failures are only logged.
     */
    private fun save() =
        runCatching {
            val arr = JSONArray()
            events.value.forEach { e -> arr.put(JSONObject().put("id", e.id).put("peerId", e.peerId)
                .put("name", e.name).put("kind", e.kind.name).put("at", e.at)
                .put("avatar", e.avatarB64 ?: "").put("action", e.action ?: "")) }
            file.writeText(arr.toString())
        }.onFailure { Log.w("History", "save failed: " + it.message) }

    /**
     * A missing file or one that fails to parse as a whole gives an empty list. Non-object entries
     * are skipped, and a row with an unknown kind becomes CHAT.
     */
    private fun load(): List<HistoryEvent> = runCatching {
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.run {
            HistoryEvent(optString("id"), optString("peerId"), optString("name", "Peer"),
                runCatching { HistoryKind.valueOf(optString("kind")) }.getOrDefault(HistoryKind.CHAT),
                optLong("at"), optString("avatar").takeIf { it.isNotEmpty() },
                optString("action").takeIf { it.isNotEmpty() }) } }
    }.getOrDefault(emptyList())

    /**
     * Center-crop + downscale a base64-encoded image to a 96px square JPEG, returning the base64
     * blob, or null when there is no image or it can't be decoded.
     */
    internal fun thumb96(b64: String?): String? = runCatching {
        // A null input returns null before decoding. Invalid base64 throws and runCatching maps it
        // to null, as it does when ImageIO returns null for a format it cannot read.
        val src = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(b64 ?: return null))) ?: return null
        // Center-square crop: a 300x200 image gives side 200, x 50 and y 0, so its middle 200x200
        // is scaled to 96x96.
        val side = minOf(src.width, src.height)
        val x = (src.width - side) / 2; val y = (src.height - side) / 2
        // TYPE_INT_RGB has no alpha channel, so transparent source pixels keep the new image's
        // initial black, and the result can be written as JPEG.
        val out = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(src.getSubimage(x, y, side, side), 0, 0, 96, 96, null)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(out, "jpeg", it) }.toByteArray()
            .let { Base64.getEncoder().encodeToString(it) }
    }.getOrNull()
}
