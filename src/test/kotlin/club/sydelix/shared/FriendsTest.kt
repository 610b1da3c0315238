/*
 * Exercises the friend flows end to end against a relay server whose settings turn on presence
 * push. Alice runs the engine, started once for the whole class. Other users are socket peers or,
 * for a second and a third system, separate servers. Results are checked from three views: local
 * manager state, the server's user records, and `ChatManager.notices`, which a background
 * collector copies into `notices`. Along with requests, accepts, declines, dialogs, blocking and
 * unfriending, the tests cover friends merged in from another system and presence asked across
 * systems.
 */
package club.sydelix.shared

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import club.sydelix.shared.TestWorld.waitFor

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FriendsTest {
    /**
     * `presence_push` on the server is what lets online status follow sockets without waiting for
     * a poll.
     */
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol", "dave-id" to "Dave",
        "erin-id" to "Erin", settings = JSONObject().put("presence_push", true))
    /**
     * Alice's server-side record, used to check what the server stored for friends, names and
     * blocks.
     */
    private val alice = server.users.getValue("alice-id")
    private val notices = CopyOnWriteArrayList<String>()
    /**
     * A second server where Alice has another identity, used by the multi-system test.
     */
    private val two = TestWorld.server("alice2-id" to "AliceTwo", "dan-id" to "Dan")

    @BeforeAll
    fun up() {
        // Login, engine start and the notices collector happen once for all tests, so state
        // carries over between them.
        TestWorld.login(server, "alice-id", "Alice")
        Engine.start()
        CoroutineScope(Dispatchers.IO).launch { ChatManager.notices.collect { notices.add(it) } }
        assertTrue(waitFor { server.sockets.containsKey("alice-id") })
    }

    @AfterAll
    fun down() { Engine.stop(); server.stop(); two.stop() }

    /**
     * A peer's friend request to Alice, carrying the peer's own display name from the server.
     */
    private fun PeerSocket.ask() = send("FRIEND_REQUEST", "alice-id", JSONObject().put("text", server.users.getValue(id).name))

    @Test
    fun requestCardAcceptAndPresence() {
        val bob = PeerSocket(server, "bob-id")
        FriendManager.sendRequest("bob-id", "Bob")
        // The outgoing request carries Alice's name.
        assertEquals("Alice", bob.next("FRIEND_REQUEST")?.getString("text"))
        bob.ask()
        // Bob's crossing request lands in the incoming map, keyed by id, with his name as the
        // value.
        assertTrue(waitFor { FriendManager.incomingChatRequests.value["bob-id"] == "Bob" })
        assertTrue(waitFor { ChatManager.transcript("bob-id").any { it.friendRequest } })
        FriendManager.acceptChatRequest("bob-id")
        assertNotNull(bob.next("FRIEND_ACCEPT"))
        assertTrue(waitFor { FriendManager.friends.value.any { it.uuid == "bob-id" } })
        // Accepting stores the friendship on both users' server records.
        assertTrue("bob-id" in alice.friends && "alice-id" in server.users.getValue("bob-id").friends)
        // Checked once with no wait: accepting removes the request card from the transcript.
        assertFalse(ChatManager.transcript("bob-id").any { it.friendRequest })
        // Once polled, presence follows Bob's socket by push, well inside any poll interval.
        assertTrue(waitFor { "bob-id" in FriendManager.onlineIds.value })
        bob.close()
        // Gets a bound of 3_000 because presence has to fall and rise again by push.
        assertTrue(waitFor(3_000) { "bob-id" !in FriendManager.onlineIds.value })
        // A fresh socket for Bob, unnamed because only its presence matters.
        PeerSocket(server, "bob-id")
        assertTrue(waitFor(3_000) { "bob-id" in FriendManager.onlineIds.value })
    }

    @Test
    fun byCodeTheirAcceptDeclineDialogBlockUnfriend() {
        val carol = PeerSocket(server, "carol-id")
        FriendManager.sendRequestByCode("nobody")
        // An unknown code gives a notice rather than a frame.
        assertTrue(waitFor { notices.any { it.contains("not found by code") } })
        FriendManager.sendRequestByCode("carol")
        assertNotNull(carol.next("FRIEND_REQUEST"))
        // Carol's accept can arrive before her side stored the friendship: the list catches up.
        carol.send("FRIEND_ACCEPT", "alice-id", JSONObject().put("text", "Carol"))
        // The result is not asserted; this only gives the accept time to clear the pending entry.
        waitFor { "carol-id" !in FriendManager.pendingOutgoing.value }
        // Writes the friendship on the server as Carol's side would, so the friend list can reload
        // it.
        runBlocking { PeersApi.persistFriendAdd("carol-id", "alice-id") }
        assertTrue(waitFor { FriendManager.friends.value.any { it.uuid == "carol-id" } })
        FriendManager.setFriendName("carol-id", "Caro")
        // The custom name is stored on Alice's server record under Carol's id.
        assertTrue(waitFor { alice.friendNames["carol-id"] == "Caro" })
        FriendManager.unfriend("carol-id")
        assertNotNull(carol.next("UNFRIEND"))
        // The server is polled, then the local `friendIds` is checked once.
        assertTrue(waitFor { "carol-id" !in alice.friends } && "carol-id" !in FriendManager.friendIds.value)

        carol.ask()
        // The request's card lands after the request itself; answering before would leave it behind.
        assertTrue(waitFor { ChatManager.transcript("carol-id").any { it.friendRequest } && "carol-id" in FriendManager.incomingChatRequests.value })
        FriendManager.declineChatRequest("carol-id")
        assertNotNull(carol.next("NOFRIEND"))
        // After a decline, the transcript's last line reads as a decline of Carol by name.
        assertTrue(ChatManager.transcript("carol-id").last().text.contains("declined Carol"))
        // Runs the dialog path twice, rejecting first and then accepting, so Carol ends up a
        // friend again.
        for (accept in listOf(false, true)) {
            carol.ask()
            assertTrue(waitFor { ChatManager.transcript("carol-id").any { it.friendRequest } && "carol-id" in FriendManager.incomingChatRequests.value })
            FriendManager.presentIncomingRequestDialog("carol-id")
            // The dialog state is the pair of peer id and name.
            assertEquals("carol-id" to "Carol", FriendManager.incomingRequest.value)
            if (accept) FriendManager.accept() else FriendManager.reject()
            assertNotNull(carol.next(if (accept) "FRIEND_ACCEPT" else "NOFRIEND"))
        }
        assertTrue(waitFor { "carol-id" in alice.friends })

        val dave = PeerSocket(server, "dave-id")
        dave.ask()
        assertTrue(waitFor { ChatManager.transcript("dave-id").any { it.friendRequest } && "dave-id" in FriendManager.incomingChatRequests.value })
        FriendManager.blockChatRequest("dave-id")
        assertTrue(waitFor { "dave-id" in alice.blocked })
        // Blocking leaves one transcript line, the block notice; the request card is gone.
        assertEquals("You blocked Dave", ChatManager.transcript("dave-id").single().text)

        val erin = PeerSocket(server, "erin-id")
        // Accepts a friendship with no incoming request on record and still sends FRIEND_ACCEPT.
        FriendManager.acceptInvitedFriendship("erin-id", "Erin")
        assertNotNull(erin.next("FRIEND_ACCEPT"))
        assertTrue(waitFor { "erin-id" in alice.friends && FriendManager.friends.value.any { it.uuid == "erin-id" } })
    }

    @Test
    fun otherSystemsFriendsMergeAndUnfriendReachesTheirSystem() {
        val mine = two.users.getValue("alice2-id")
        // Makes Alice's second identity and Dan mutual friends directly on the second server.
        mine.friends.add("dan-id"); two.users.getValue("dan-id").friends.add("alice2-id")
        val sys = PeersClubSystems.add("Two", TestWorld.base(two))
        PeersClubSystems.setPeerId(sys.id, "alice2-id")
        // Dan shows up in the merged list tagged with the second system's id.
        assertTrue(waitFor { FriendManager.friends.value.any { it.uuid == "dan-id" && it.systemId == sys.id } })
        FriendManager.unfriend("dan-id")
        // Unfriending is carried out on the second system's server, not on the default one.
        assertTrue(waitFor { "dan-id" !in mine.friends })
        assertFalse("dan-id" in FriendManager.friendIds.value)

        // A server that reports who is online but no connected set, beside the default that does.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/peers_online") { ex ->
                val body = JSONObject().put("success", true).put("online", listOf("fay-id")).toString().toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val three = PeersClubSystems.add("Three", "http://127.0.0.1:${plain.address.port}/")
        PeersClubSystems.setPeerId(three.id, "alice3-id")
        // Ties Fay to the third system, so her presence is asked there.
        ChatManager.notePeerSystem("fay-id", three.id)
        val erin = PeerSocket(server, "erin-id")
        assertTrue(waitFor { server.sockets.containsKey("erin-id") })
        val p = runBlocking { FriendManager.presenceAcrossSystems("alice-id", listOf("erin-id", "fay-id")) }!!
        // Accepts either shape of reply: the connected set where present, else the online set,
        // both holding Erin and Fay.
        assertEquals(setOf("erin-id", "fay-id"), p.connected ?: p.online)
        erin.close(); plain.stop(0)
        // Deactivates and deletes the third system so later loads don't query its stopped server.
        PeersClubSystems.setActive(three.id, false); PeersClubSystems.delete(three.id)
    }
}
