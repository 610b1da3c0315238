package club.sydelix.shared

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Job 4: a second system beside the default one, each on its own stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SystemsTest {
    private val one = TestWorld.server("alice-id" to "Alice")
    private val two = TestWorld.server("alice2-id" to "AliceTwo", "carol-id" to "Carol",
        settings = JSONObject().put("bluetooth_discovery", false))

    init {
        TestWorld.login(one, "alice-id", "Alice")
        // Carol is a muted friend only on server two, so both her listing and her mute must come
        // through the second system.
        two.users["alice2-id"]!!.apply { friends.add("carol-id"); mutedFriends.add("carol-id") }
        two.users["carol-id"]!!.friends.add("alice2-id")
    }

    @AfterAll
    fun down() { Engine.stop(); one.stop(); two.stop() }

    @Test
    fun aSecondSystemGetsItsSocketLookupsAndBecomesTheDefault() = runBlocking {
        Engine.start()
        // The name is given with spaces, and the stored list is expected to hold "Two".
        val sys = PeersClubSystems.add(" Two ", TestWorld.base(two))
        PeersClubSystems.setPeerId(sys.id, "alice2-id")
        // Its own relay socket, and our key registered there.
        assertTrue(TestWorld.waitFor { two.sockets.containsKey("alice2-id") && two.users["alice2-id"]!!.e2eePub != null })

        val friends = SystemApi.friendsFromOtherSystems()
        assertEquals(listOf("carol-id" to sys.id), friends.map { it.uuid to it.systemId })
        assertTrue(ContactMute.isMuted("carol-id"))
        assertEquals("Carol", SystemApi.resolvePeer("carol-id", "alice-id")?.name)
        // NotFound is compared by identity, so it must be a single shared instance.
        assertSame(SystemApi.Lookup.NotFound, SystemApi.resolvePeerDetailed("nobody", "alice-id"))
        // A frame over the second relay is tagged with its system and lands in the transcript.
        PeerSocket(two, "carol-id").send("CHAT_MESSAGE", "alice2-id", JSONObject().put("text", "from two").put("msgId", "c1"))
        assertTrue(TestWorld.waitFor { ChatManager.transcript("carol-id").any { it.text == "from two" } })
        // ChatManager remembers which system Carol's frame came in on.
        assertEquals(sys.id, ChatManager.knownSystem("carol-id")?.id)

        // The list and registrations persist.
        val stored = Prefs("systems")
        assertTrue(stored.getString("systems").contains("\"name\":\"Two\""))
        assertEquals("alice2-id", PeersClubSystems.storedRegistration(TestWorld.base(two)))

        PeersClubSystems.setOpenToNew(PeersClubSystems.byId(sys.id)!!, false)
        assertTrue(!two.users["alice2-id"]!!.openForNew)
        PeersClubSystems.refreshSystemState()
        assertTrue(TestWorld.waitFor { PeersClubSystems.byId(sys.id)!!.let { it.profileName == "AliceTwo" && it.bluetoothDiscovery == false } })

        PeersClubSystems.setDefault(sys.id)
        assertEquals("alice2-id", Identity.peerId())
        assertEquals(TestWorld.base(two), PeersApi.base)
        // The old default keeps the outgoing identity on its own socket now.
        assertTrue(TestWorld.waitFor { one.sockets.containsKey("alice-id") && two.sockets.containsKey("alice2-id") })
        assertEquals("alice-id", PeersClubSystems.activeRegisteredOthers().single().peerId)
        // Once system two is the default, the app setting follows its false bluetooth_discovery.
        assertTrue(TestWorld.waitFor { !AppSettings.bluetoothDiscovery.value })
    }

    @Test
    fun onlyAnIdentityTakesTheDefaultAndOnlyAnInactiveSystemIsDeleted() {
        Engine.start()
        val three = PeersClubSystems.add("Three", "http://127.0.0.1:1/v1/")
        // No peer id is ever set for "Three", so setDefault must leave it non-default.
        PeersClubSystems.setDefault(three.id)
        // While the system is active, delete leaves it in place.
        PeersClubSystems.delete(three.id)
        assertEquals(false, PeersClubSystems.byId(three.id)?.isDefault)
        PeersClubSystems.setActive(three.id, false)
        // After setActive false, the same delete removes it, and byId gives null.
        PeersClubSystems.delete(three.id)
        assertEquals(null, PeersClubSystems.byId(three.id))
    }
}
