/*
 * Tests linking a fresh desktop with a sealed bundle left on a relay by Alice's phone, then
 * syncing between the two devices. Setup logs in, wipes the identity and saves the test server's
 * base, so link calls reach the test server. The put helper seals a payload of identity, private
 * key and system list to a session's code and public key, then posts it with a sender id. The
 * first test polls, applies and checks the bundle, then swaps DEVICE_SYNC frames both ways with a
 * second socket of Alice's id. The second checks that bundles from the wrong sender or sealed to
 * the wrong key fail.
 */
package club.sydelix.shared

import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Job 6: a fresh desktop linked by Alice's phone (a bare relay socket of her id), then kept in sync. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeviceLinkTest {
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob")
    private val base = TestWorld.base(server)
    /**
     * The phone's X25519 private key; the bundle carries it in Base64, so the test can compare it
     * with what E2ee exports.
     */
    private val phoneKey = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }

    init {
        TestWorld.login(server, "alice-id", "Alice")
        // The identity is wiped after login, so the desktop starts unlinked; the base is saved
        // again so DeviceLink reaches this server.
        Identity.clearAll()
        Identity.saveServerBase(base)
    }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    /** What the phone leaves on the link relay for [session]. */
    private fun put(session: DeviceLink.Session, from: String) = runBlocking {
        // A single default system named Home at this server, put into the payload as a JSON
        // string.
        val systems = JSONArray().put(JSONObject().put("id", "sys-1").put("name", "Home").put("url", base).put("isDefault", true))
        val payload = JSONObject().put("peerId", "alice-id").put("name", "Alice").put("peerCode", "ALICE")
            .put("e2eePriv", Base64.getEncoder().encodeToString(phoneKey)).put("systems", systems.toString())
        // The blob is sealed to the session's code and public key; from names the sender that the
        // poll checks.
        PeersApi.postAt(base, "link_device_put", JSONObject().put("code", session.code).put("from", from)
            .put("blob", DeviceLink.seal(session.code, session.pub, payload)))
    }

    @Test
    fun aLinkedDeviceTakesTheBundleAndStaysInSync() = runBlocking {
        Engine.start()
        // With no identity yet, starting the engine connects no socket.
        assertTrue(!SignalingClient.getSocketConnected())
        val session = DeviceLink.newSession()
        // Before anything is put, the poll succeeds with null.
        assertNull(DeviceLink.poll(session).getOrThrow())
        put(session, "alice-id")
        // The second poll returns the bundle, and apply installs identity, key and systems.
        DeviceLink.apply(DeviceLink.poll(session).getOrThrow()!!)
        assertEquals("alice-id" to "Alice", Identity.peerId() to Identity.name())
        assertEquals(Base64.getEncoder().encodeToString(phoneKey), E2ee.exportPrivBase64())
        assertEquals("Home", PeersClubSystems.defaultSystem()?.name)

        // A second socket under the same id, tagged as the phone device.
        val phone = PeerSocket(server, "alice-id", device = "phone")
        // Started again now that an identity exists, so the desktop connects and asks for history.
        Engine.start()
        // The new device asks for history once; the phone answers with its rows.
        assertEquals("historyRequest", phone.next("DEVICE_SYNC")?.optString("syncKind"))
        phone.send("DEVICE_SYNC", "alice-id", JSONObject().put("syncKind", "historyCatchUp").put("historyId", "h1")
            .put("historyKind", "CHAT").put("cardPeer", "bob-id").put("text", "Bob").put("historyAt", 1_700_000_000.5))
        phone.send("DEVICE_SYNC", "alice-id", JSONObject().put("syncKind", "mute").put("cardPeer", "bob-id").put("muted", true))
        // The phone's mute reached the server too, so the friends list carries it.
        server.users["alice-id"]!!.apply { friends.add("bob-id"); mutedFriends.add("bob-id") }
        phone.send("DEVICE_SYNC", "alice-id", JSONObject().put("syncKind", "friends"))
        // Group 5 is added on the server with Alice as a member before the groups sync asks the
        // desktop to refetch.
        server.groups[5] = stubs.StubGroup(5, "Hikers", "bob-id").apply { members.addAll(listOf("bob-id", "alice-id")) }
        phone.send("DEVICE_SYNC", "alice-id", JSONObject().put("syncKind", "groups"))
        assertTrue(TestWorld.waitFor { HistoryStore.events.value.any { it.id == "h1" && it.at == 1_700_000_000_500 } })
        assertTrue(TestWorld.waitFor { ContactMute.isMuted("bob-id") })
        assertTrue(TestWorld.waitFor { FriendManager.friends.value.any { it.uuid == "bob-id" } })
        assertTrue(TestWorld.waitFor { GroupManager.groups.value.any { it.id == 5 } })

        // This device's own changes go the other way.
        ContactMute.setMuted("bob-id", false)
        // The default of true makes a missing muted field fail the check.
        assertEquals(false, phone.next("DEVICE_SYNC")?.optBoolean("muted", true))
        FriendManager.unfriend("bob-id")
        // Unfriending sends a friends sync to the phone.
        assertEquals("friends", phone.next("DEVICE_SYNC")?.optString("syncKind"))

        // Catch-up runs once per wipe: a reconnect doesn't ask again.
        Engine.stop()
        Engine.start()
        // Two sockets for alice-id mean the phone and the reconnected desktop are both up before
        // checking for silence.
        assertTrue(TestWorld.waitFor { server.sockets["alice-id"]?.size == 2 })
        // No frame within 1 s shows that the reconnect sent no second history request.
        assertNull(phone.next("DEVICE_SYNC", 1_000))
    }

    @Test
    fun aBundleIsTakenOnceAndOnlyFromItsOwnSender() = runBlocking {
        Engine.start()
        val session = DeviceLink.newSession()
        put(session, "mallory-id")
        // A bundle from a different sender id fails, and the next poll returns null, so the
        // rejected bundle is used up.
        assertTrue(DeviceLink.poll(session).isFailure)
        assertNull(DeviceLink.poll(session).getOrThrow())
        // Sealed to another session: it doesn't open.
        put(DeviceLink.newSession().let { DeviceLink.Session(session.code, it.priv, it.pub) }, "alice-id")
        assertTrue(DeviceLink.poll(session).isFailure)
    }
}
