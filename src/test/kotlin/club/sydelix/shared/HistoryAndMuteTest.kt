package club.sydelix.shared

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Jobs 14 and 15: the timeline and per-contact mute, with Alice's phone as a bare relay socket. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HistoryAndMuteTest {
    /**
     * Alice is the logged-in user, Bob takes part in history and mute, and Carol is the unmuted
     * caller. She becomes a friend only in the last test.
     */
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol")
    private val phone: PeerSocket

    init {
        TestWorld.login(server, "alice-id", "Alice")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.users["bob-id"]!!.image = Base64.getEncoder().encodeToString(png.toByteArray())
        Engine.start()
        phone = PeerSocket(server, "alice-id", device = "phone")
        // Two sockets under alice-id means both Engine's and the phone's are listed, so sync
        // frames to the phone are not lost.
        TestWorld.waitFor { server.sockets["alice-id"]?.size == 2 }
    }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    /** The phone's next sync frame of [kind], skipping others. */
    private fun sync(kind: String, ms: Long = 10_000): JSONObject? {
        // Each phone.next call waits up to ms afresh, so skipping other sync kinds can stretch the
        // total wait beyond ms.
        while (true) { val f = phone.next("DEVICE_SYNC", ms) ?: return null; if (f.optString("syncKind") == kind) return f }
    }

    private fun ids() = HistoryStore.events.value.map { it.id }

    @Test
    fun eventsPersistNewestFirstWithNamesAndThumbnailsAndReachTheOtherDevice() {
        HistoryStore.clear()
        HistoryStore.record("bob-id", "", HistoryKind.AUDIO_OUT)
        val synced = sync("history")!!
        assertEquals("Bob" to "AUDIO_OUT", synced.getString("text") to synced.getString("historyKind"))
        val row = HistoryStore.events.value.single()
        assertEquals("Bob", row.name)
        // The 300-pixel source width comes back as 96, so the row holds a scaled thumbnail, not
        // the original image.
        assertEquals(96, ImageIO.read(Base64.getDecoder().decode(row.avatarB64).inputStream()).width)
        // The sync frame carries the same thumbnail string as the local row.
        assertEquals(row.avatarB64, synced.getString("imageData"))

        HistoryStore.recordChat("bob-id", "sent")
        HistoryStore.markChatDelivered("bob-id")
        // markChatDelivered updates the newest chat row, which must now be first in the flow.
        assertTrue(TestWorld.waitFor { HistoryStore.events.value.firstOrNull()?.action == "delivered" })
        // Live chat rows stay on their device.
        assertTrue(sync("history", 500) == null)
        // The file is rewritten on the main thread after the flow changes: read it once it agrees.
        assertTrue(TestWorld.waitFor {
            // The saved order must match the flow's order, with the chat row first as the newest.
            val saved = JSONArray(File(DesktopPlatform.dataDir, "history.json").readText())
            ids() == (0 until saved.length()).map { saved.getJSONObject(it).getString("id") } &&
                saved.getJSONObject(0).getString("kind") == "CHAT"
        })
    }

    @Test
    fun remoteRowsMergeByTimeOnceAndRemoveAndClearApply() {
        HistoryStore.clear()
        // Builds a row as another device would send it. The catchUp argument decides whether a
        // CHAT row is kept, as the expected list shows.
        fun remote(id: String, at: Double, kind: String = "MISSED_AUDIO", catchUp: Boolean = false) =
            HistoryStore.insertRemote(JSONObject().put("historyId", id).put("historyKind", kind).put("cardPeer", "bob-id")
                .put("text", "Bob").put("historyAt", at), catchUp)
        remote("new", 2_000.0)
        remote("old", 1_000.0, "AUDIO_IN")
        remote("mid", 1_500.0, "VIDEO_IN")
        // The repeated id "mid" must appear only once.
        remote("mid", 1_500.0, "VIDEO_IN")
        // At 2030 against 2000, with the same kind and peer, this row is expected to be dropped as
        // a copy of "new".
        remote("twin", 2_030.0)        // the same event logged on the phone under its own id
        // A CHAT row without catchUp is not kept, while chat2 with catchUp is. The result is
        // sorted newest first by historyAt: 2000, 1900, 1500, 1000.
        remote("chat", 1_800.0, "CHAT")
        remote("chat2", 1_900.0, "CHAT", catchUp = true)
        assertTrue(TestWorld.waitFor { ids() == listOf("new", "chat2", "mid", "old") })
        HistoryStore.remove(setOf("mid"))
        assertEquals(listOf("new", "chat2", "old"), ids())
        HistoryStore.clear()
        // After clear the file must already hold an empty JSON array, read here without waiting.
        assertEquals("[]", File(DesktopPlatform.dataDir, "history.json").readText())
    }

    @Test
    fun muteReachesServerAndPhoneAndAMutedPeerDoesNotRing() {
        val rings = ArrayList<Boolean>()
        // Records the Boolean passed to each ring, under the list's lock because the ring comes
        // from another thread.
        Sounds.chatRing = { synchronized(rings) { rings.add(it) } }
        ContactMute.setMuted("bob-id", true)
        assertTrue(TestWorld.waitFor { "bob-id" in server.users["alice-id"]!!.mutedFriends })
        assertEquals(true, sync("mute")?.optBoolean("muted"))
        // Locally, the muted ids are kept in the "peer.mute" prefs under "muted".
        assertEquals("bob-id", Prefs("peer.mute").getString("muted"))

        PeerSocket(server, "bob-id").send("CHAT_REQUEST", "alice-id", JSONObject().put("text", "Bob"))
        assertTrue(TestWorld.waitFor { ChatManager.incoming.value?.peerId == "bob-id" && synchronized(rings) { rings.isNotEmpty() } })
        // Bob is muted, so his request rings exactly once, with false.
        assertEquals(listOf(false), synchronized(rings) { rings.toList() })
        // Clears the incoming request so Carol's can take its place.
        ChatManager.incoming.value = null
        PeerSocket(server, "carol-id").send("CHAT_REQUEST", "alice-id", JSONObject().put("text", "Carol"))
        // Carol is not muted, so her ring passes true.
        assertTrue(TestWorld.waitFor { synchronized(rings) { rings.last() } })

        // Once the server has confirmed, its flags are adopted; the phone's change wins too.
        assertTrue(TestWorld.waitFor { Prefs("peer.mute").getString("pending").isEmpty() })
        ContactMute.adopt(mapOf("bob-id" to false))
        assertFalse(ContactMute.isMuted("bob-id"))
        // A mute sent from the phone as a DEVICE_SYNC frame must be applied on this device.
        phone.send("DEVICE_SYNC", "alice-id", JSONObject().put("syncKind", "mute").put("cardPeer", "bob-id").put("muted", true))
        assertTrue(TestWorld.waitFor { ContactMute.isMuted("bob-id") })

        // A mute set while this device was away arrives with the friends list.
        server.users["alice-id"]!!.apply { friends.add("carol-id"); mutedFriends.add("carol-id") }
        FriendManager.refresh()
        assertTrue(TestWorld.waitFor { ContactMute.isMuted("carol-id") })
    }
}
