/*
 * Exercises the chat request lifecycle between local Alice and peer sockets: asking, ringing,
 * accepting with an acknowledgement, closing, rejecting, blocking and timeouts. Only Frank is a
 * mutual friend of Alice. Setup swaps the ring sound hook for a recorder, where true starts a ring
 * and false ends one, and collects notices. It then waits until Alice's socket is up and the
 * friend list has loaded once. Assertions read ChatManager's incoming, active chat and friend
 * offer flows, and the server's record of Alice's active flag, blocked set and friends. Each test
 * ends with no active chat.
 */
package club.sydelix.shared

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import club.sydelix.shared.TestWorld.waitFor

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatSessionTest {
    /**
     * Each test talks to its own peers (Bob and Carol; Dave, Erin and Frank; Gina and Hank), so
     * blocks and rejections made in one do not affect another.
     */
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol", "dave-id" to "Dave",
        "erin-id" to "Erin", "frank-id" to "Frank", "gina-id" to "Gina", "hank-id" to "Hank")
    private val alice = server.users.getValue("alice-id")
    private val notices = CopyOnWriteArrayList<String>()
    /**
     * The last entry tells whether a ring is currently sounding.
     */
    private val rings = CopyOnWriteArrayList<Boolean>()

    @BeforeAll
    fun up() {
        alice.friends.add("frank-id"); server.users.getValue("frank-id").friends.add("alice-id")
        TestWorld.login(server, "alice-id", "Alice")
        Sounds.chatRing = { rings.add(it) }
        Engine.start()
        CoroutineScope(Dispatchers.IO).launch { ChatManager.notices.collect { notices.add(it) } }
        // Waits on loadedOnce rather than a friend count, since only one friend exists here.
        assertTrue(waitFor { server.sockets.containsKey("alice-id") && FriendManager.loadedOnce.value })
    }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    private fun PeerSocket.tell(type: String, extra: JSONObject = JSONObject()) = send(type, "alice-id", extra)
    /**
     * A request carries the asker's own display name, taken from the server's user record for this
     * socket's id.
     */
    private fun PeerSocket.ask() = tell("CHAT_REQUEST", JSONObject().put("text", server.users.getValue(id).name))
    private fun active() = ChatManager.activeChat.value

    @Test
    fun askRingAcceptBothActiveThenClose() {
        val bob = PeerSocket(server, "bob-id")
        bob.ask()
        // A true as the latest ring entry shows the request is ringing.
        assertTrue(waitFor { ChatManager.incoming.value == IncomingChat("bob-id", "Bob") && rings.last() })
        ChatManager.acceptIncoming()
        assertEquals("Alice", bob.next("CHAT_ACCEPT")?.getString("text"))
        assertTrue(waitFor { !rings.last() })
        bob.tell("CHAT_ACCEPT_ACK")
        // The chat turns ACTIVE only after the acknowledgement. Alice's server-side active flag is
        // off while a chat is open and comes back when it closes.
        assertTrue(waitFor { active() == ActiveChat("bob-id", "Bob", ChatStatus.ACTIVE) && !alice.active })

        // Alice asks Carol: Bob's chat closes, Carol's accept opens Alice's once acknowledged.
        val carol = PeerSocket(server, "carol-id")
        // Starting a new chat while Bob's is active closes Bob's first, then sends Carol the
        // request.
        ChatManager.startChat("carol-id", "Carol")
        assertNotNull(bob.next("CHAT_CLOSE"))
        assertEquals("Alice", carol.next("CHAT_REQUEST")?.getString("text"))
        assertEquals(ChatStatus.WAITING, active()?.status)
        carol.tell("CHAT_ACCEPT", JSONObject().put("text", "Carol"))
        // Alice acknowledges Carol's accept before her own side turns ACTIVE.
        assertNotNull(carol.next("CHAT_ACCEPT_ACK"))
        assertTrue(waitFor { active()?.status == ChatStatus.ACTIVE && "Your chat request has been accepted" in notices && !alice.active })
        // Carol closes the request chat: a notice, visibility back, and an offer to become friends.
        carol.tell("CHAT_CLOSE")
        assertTrue(waitFor { active() == null && "Carol closed the chat" in notices && alice.active })
        // Carol is not a friend, so closing the chat leads to an offer to befriend her.
        assertTrue(waitFor { ChatManager.friendOffer.value == ("carol-id" to "Carol") })
    }

    @Test
    fun busyBlockedUnacknowledgedWithdrawnBannerAndBlock() {
        val dave = PeerSocket(server, "dave-id")
        val erin = PeerSocket(server, "erin-id")
        // Accepted, but no acknowledgement comes: given up after 3.5 s.
        dave.ask()
        assertTrue(waitFor { ChatManager.incoming.value?.peerId == "dave-id" })
        ChatManager.acceptIncoming()
        assertNotNull(dave.next("CHAT_ACCEPT"))
        // The notice names the asker, and no chat is left active once the acknowledgement wait
        // gives up.
        assertTrue(waitFor { "Dave cancelled the Chat request" in notices })
        assertEquals(null, active())
        // Waiting on Dave, Alice is busy for Erin; Dave's busy answer ends the wait.
        ChatManager.startChat("dave-id", "Dave")
        assertNotNull(dave.next("CHAT_REQUEST"))
        erin.ask()
        // A busy rejection carries blocked = false.
        assertEquals(false, erin.next("CHAT_REJECT")?.optBoolean("blocked"))
        // A rejection with no blocked field is treated as busy; blocked = true below gives the
        // not-connected notice instead.
        dave.tell("CHAT_REJECT")
        assertTrue(waitFor { active() == null && "Dave is currently busy" in notices })
        ChatManager.startChat("dave-id", "Dave")
        dave.tell("CHAT_REJECT", JSONObject().put("blocked", true))
        assertTrue(waitFor { active() == null && "Dave has chosen not to be connected" in notices })
        // Erin withdraws her request while it rings; then asks again and is blocked.
        erin.ask()
        assertTrue(waitFor { ChatManager.incoming.value?.peerId == "erin-id" })
        erin.tell("CHAT_CLOSE")
        assertTrue(waitFor { ChatManager.incoming.value == null && "Erin canceled the Chat" in notices })
        erin.ask()
        assertTrue(waitFor { ChatManager.incoming.value?.peerId == "erin-id" })
        // Even a non-permanent block adds Erin to Alice's blocked set on the server, sends a
        // blocked rejection and clears the ring.
        runBlocking { ChatManager.blockIncoming(ChatManager.incoming.value!!, permanent = false) }
        assertEquals(true, erin.next("CHAT_REJECT")?.optBoolean("blocked"))
        assertTrue("erin-id" in alice.blocked && ChatManager.incoming.value == null)

        // A friend's banner opens the chat at once under the roster name, and tells Frank it's read.
        val frank = PeerSocket(server, "frank-id")
        frank.tell("CHAT_MESSAGE", JSONObject().put("msgId", "f1").put("text", "hi"))
        assertTrue(waitFor { ChatManager.unread.value["frank-id"] == 1 })
        // An empty name is passed, yet the chat shows "Frank", because the roster name is used.
        runBlocking { ChatManager.openFromBanner("frank-id", "") }
        assertEquals(ActiveChat("frank-id", "Frank", ChatStatus.ACTIVE), active())
        assertNotNull(frank.next("CHAT_READ"))
        // A permanent block also removes the friendship on Frank's side on the server.
        ChatManager.blockPeer("frank-id", "Frank", permanent = true)
        assertTrue(waitFor { "frank-id" in alice.blocked && "alice-id" !in server.users.getValue("frank-id").friends })
        ChatManager.endChat()
    }

    @Test
    fun unansweredRequestsTimeOut() {
        val gina = PeerSocket(server, "gina-id")
        val hank = PeerSocket(server, "hank-id")
        hank.ask()
        assertTrue(waitFor { ChatManager.incoming.value?.peerId == "hank-id" })
        ChatManager.startChat("gina-id", "Gina")
        assertNotNull(gina.next("CHAT_REQUEST"))
        // Both the ring here and the wait on Gina end after 45 s.
        assertTrue(waitFor(50_000) { active() == null && ChatManager.incoming.value == null })
        assertTrue(waitFor { "No answer from Gina" in notices && !rings.last() })
        // A request that times out tells the peer with CHAT_CLOSE.
        assertNotNull(gina.next("CHAT_CLOSE"))
        // Gina's late accept is told the chat is closed.
        gina.tell("CHAT_ACCEPT", JSONObject().put("text", "Gina"))
        // An accept that comes after the timeout gets another CHAT_CLOSE rather than opening a
        // chat.
        assertNotNull(gina.next("CHAT_CLOSE"))
    }
}
