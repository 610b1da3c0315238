/*
 * Exercises the chat message flow against a test server with three users, with Alice logged in as
 * the local side. Setup makes Alice mutually friends with Bob and Carol and replaces the banner
 * hook with a recorder. It then starts the engine, collects chat notices and poll updates into
 * lists, and waits until Alice's socket is up and both friends are loaded. One test drives frames
 * from Bob's socket into the transcript, unread counts, banners, read receipts and pinned polls.
 * The other sends polls, documents, videos, pins and live shares outward, checks what peers and
 * server receive, and checks what failed uploads leave behind. Both tests share one class instance
 * and the singleton ChatManager.
 */
package club.sydelix.shared

import java.util.UUID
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
class ChatMessagesTest {
    /**
     * PER_CLASS gives one instance, so this server and the lists below are shared by BeforeAll,
     * both tests and AfterAll.
     */
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol")
    /**
     * Copy-on-write lists, because collectors on Dispatchers.IO append while the test thread reads
     * them inside waitFor.
     */
    private val notices = CopyOnWriteArrayList<String>()
    private val banners = CopyOnWriteArrayList<String>()
    private val pollUpdates = CopyOnWriteArrayList<Int>()

    @BeforeAll
    fun up() {
        // Friendship is recorded in both directions; the wait at the end of setup expects exactly
        // two friends, Bob and Carol.
        for ((a, b) in listOf("alice-id" to "bob-id", "bob-id" to "alice-id", "alice-id" to "carol-id", "carol-id" to "alice-id"))
            server.users.getValue(a).friends.add(b)
        TestWorld.login(server, "alice-id", "Alice")
        // Set before the engine starts, so banners are recorded as "key|title|body" strings; the
        // fourth argument is ignored.
        ChatNotifier.postBanner = { key, title, body, _ -> banners.add("$key|$title|$body") }
        Engine.start()
        val scope = CoroutineScope(Dispatchers.IO)
        // Collected on a background scope, so the test thread can poll the lists with waitFor
        // instead of suspending.
        scope.launch { ChatManager.notices.collect { notices.add(it) } }
        scope.launch { PollUpdates.flow.collect { pollUpdates.add(it) } }
        assertTrue(waitFor { server.sockets.containsKey("alice-id") && FriendManager.friends.value.size == 2 })
    }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    /**
     * Every frame is addressed to alice-id, and the pairs become the JSON body; values keep their
     * runtime type, so latitude and the like go out as numbers.
     */
    private fun PeerSocket.tell(type: String, vararg fields: Pair<String, Any>) =
        send(type, "alice-id", JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } })
    /**
     * Returns null when the id is absent from that conversation, which the deletion and clear
     * checks rely on.
     */
    private fun msg(key: String, id: String) = ChatManager.transcript(key).firstOrNull { it.id == id }

    @Test
    fun inboundReachesTheTranscript() {
        val bob = PeerSocket(server, "bob-id")
        // In the background, incoming messages count as unread and raise banners rather than being
        // marked read.
        AppFocus.isForeground = false
        bob.tell("CHAT_MESSAGE", "msgId" to "m1", "text" to "hi")
        bob.tell("CHAT_MESSAGE", "msgId" to "m2", "text" to "bye")
        // A location message has no text, so its banner shows the location label instead; the
        // large liveUntil keeps the share running until the explicit stop below.
        bob.tell("CHAT_MESSAGE", "msgId" to "loc", "latitude" to 1.0, "longitude" to 2.0, "liveUntil" to 4e9)
        assertTrue(waitFor { ChatManager.unread.value["bob-id"] == 3 })
        // The banner follows the unread count in the same handler.
        assertTrue(waitFor { banners == listOf("bob-id|Bob|hi", "bob-id|Bob|bye", "bob-id|Bob|📍 Location") })
        // The five frames go out in order, and only the last effect (locationEnded) is awaited.
        // The checks on the edit, reaction, deletion and position therefore assume the frames are
        // handled in arrival order.
        bob.tell("CHAT_EDIT", "msgId" to "m1", "text" to "hi there")
        bob.tell("CHAT_REACTION", "msgId" to "m1", "text" to "👍")
        bob.tell("CHAT_DELETE", "msgId" to "m2")
        bob.tell("LOCATION_UPDATE", "msgId" to "loc", "latitude" to 3.0, "longitude" to 4.0)
        bob.tell("LOCATION_STOP", "msgId" to "loc")
        assertTrue(waitFor { msg("bob-id", "loc")?.locationEnded == true })
        // The expected value reuses the stored at, since the receive time is not known in advance;
        // mine is false because Bob sent it.
        assertEquals(ChatMessage("m1", "hi there", false, msg("bob-id", "m1")!!.at, edited = true, peerReaction = "👍"), msg("bob-id", "m1"))
        assertEquals(null, msg("bob-id", "m2"))
        assertEquals(3.0 to 4.0, msg("bob-id", "loc")!!.let { it.latitude to it.longitude })

        // Opened in the foreground: Bob is told it's read, and so is each new message.
        AppFocus.isForeground = true
        // With the app in the foreground, opening the chat sends CHAT_READ and clears Bob's unread
        // entry entirely, rather than leaving it at zero.
        ChatManager.startChat("bob-id", "Bob")
        assertNotNull(bob.next("CHAT_READ"))
        bob.tell("CHAT_MESSAGE", "msgId" to "m3", "text" to "seen?")
        assertNotNull(bob.next("CHAT_READ"))
        assertEquals(null, ChatManager.unread.value["bob-id"])
        // An own sent message is added locally, so Bob's CHAT_READ has something to mark read.
        ChatManager.append("bob-id", ChatMessage("mine", "yes", mine = true, at = 1, sent = true))
        bob.tell("CHAT_READ")
        assertTrue(waitFor { msg("bob-id", "mine")?.read == true })
        bob.tell("CHAT_CLEAR")
        // Bob's clear removes his messages but keeps Alice's own, so "mine" must still be present.
        assertTrue(waitFor { msg("bob-id", "m3") == null && ChatManager.messages.value.all { it.mine } && msg("bob-id", "mine") != null })

        // Bob pins his poll here, then unpins it; a poll update reaches its observers.
        bob.tell("POLL_PIN", "pollId" to 7, "pinnedUntil" to 4e9, "text" to "Lunch?")
        // pinnedUntil 4e9 arrives as untilMillis 4e12, so the pin time is scaled by 1000 from
        // seconds to milliseconds.
        assertTrue(waitFor { ChatManager.pinnedPolls.value["bob-id"]?.let { it.pollId == 7 && it.untilMillis == 4e12.toLong() } == true })
        bob.tell("POLL_UNPIN", "pollId" to 7)
        bob.tell("POLL_UPDATE", "pollId" to 7)
        // A single 7 in pollUpdates shows that POLL_UPDATE reached the flow exactly once, and the
        // unpin left no pinned entry for any chat.
        assertTrue(waitFor { ChatManager.pinnedPolls.value.isEmpty() && pollUpdates == listOf(7) })
        // Leaves no active chat behind for the other test, which shares ChatManager.
        ChatManager.endChat()
    }

    @Test
    fun outboundReachesThePeer() = runBlocking {
        val bob = PeerSocket(server, "bob-id")
        val carol = PeerSocket(server, "carol-id")
        ChatManager.startChat("bob-id", "Bob")
        // The active chat is read once and passed to every send call below.
        val chat = ChatManager.activeChat.value!!
        // Appends a pending outgoing message under a random id first, so each send call has a
        // transcript entry to update by id.
        fun pending(key: String, text: String, docName: String? = null) =
            ChatMessage(UUID.randomUUID().toString(), text, mine = true, at = 1, docName = docName, pending = true).also { ChatManager.append(key, it) }

        ChatManager.sendPoll("Lunch?", listOf("pizza", "soup"), false, chat, "bob-id")
        val poll = bob.next("CHAT_MESSAGE")!!
        assertEquals("Lunch?", poll.getString("text"))
        // The server records the poll against the peer it was sent to.
        assertEquals("bob-id", server.polls.getValue(poll.getInt("pollId")).peer)
        val doc = pending("bob-id", "the plan", "plan.pdf")
        ChatManager.sendDocument("JVBERi0=", "pdf", "bob-id", doc, 5, chat)
        val docFrame = bob.next("CHAT_MESSAGE")!!
        // The frame's fields come from the pending message plus the size argument 5.
        assertEquals(listOf(doc.id, "the plan", "plan.pdf", 5), listOf("msgId", "text", "docName", "docSize").map(docFrame::get))
        assertEquals("JVBERi0=", server.docs[docFrame.getString("docId")])
        // After sending, the local copy is marked sent and carries the same docId the peer
        // received.
        assertTrue(msg("bob-id", doc.id)!!.let { it.sent && it.docId == docFrame.getString("docId") })
        val clip = pending("bob-id", "a clip")
        ChatManager.sendVideo("AAAA", "BBBB", "bob-id", clip, chat)
        assertEquals("AAAA" to "BBBB", server.videos[bob.next("CHAT_MESSAGE")!!.getString("videoId")])

        // One upload serves several chats.
        shareDocument("JVBERi0=", "pdf", mapOf("bob-id" to pending("bob-id", "", "a.pdf").id, "carol-id" to pending("carol-id", "", "a.pdf").id), "cap", "a.pdf", 5)
        assertEquals(bob.next("CHAT_MESSAGE")!!.getString("docId"), carol.next("CHAT_MESSAGE")!!.getString("docId"))
        shareVideo("AAAA", "BBBB", mapOf("bob-id" to pending("bob-id", "").id, "carol-id" to pending("carol-id", "").id), "vcap")
        assertEquals(bob.next("CHAT_MESSAGE")!!.getString("videoId"), carol.next("CHAT_MESSAGE")!!.getString("videoId"))

        // Our pinned poll, evicted by another pin, is unpinned at the server, which tells Bob.
        val pollId = poll.getInt("pollId")
        // Setting a second pin on Bob's chat evicts ours; because ours has mine = true, the server
        // is told to unpin it and Bob gets POLL_UNPIN with our id.
        ChatManager.setPinnedPoll("bob-id", PinnedPollRef(pollId, poll.getString("msgId"), "Lunch?", 4e12.toLong(), mine = true))
        ChatManager.setPinnedPoll("bob-id", PinnedPollRef(99, "", "Other", 4e12.toLong()))
        assertEquals(pollId, bob.next("POLL_UNPIN")?.getInt("pollId"))

        // A live share is followed from the moment it is set; one already past its end stops at once.
        val live = pending("bob-id", "")
        // The end time is in seconds (milliseconds / 1000.0) and one second in the past, so
        // setting it stops the share at once.
        ChatManager.liveShare.value = LiveShare(live.id, "bob-id", System.currentTimeMillis() / 1000.0 - 1)
        assertEquals(live.id, bob.next("LOCATION_STOP")?.getString("msgId"))
        assertTrue(msg("bob-id", live.id)!!.locationEnded)

        // Uploads that fail leave no message behind and say so.
        PeersApi.setBase("http://127.0.0.1:1/")
        val lost = listOf(pending("bob-id", "x", "x.pdf"), pending("bob-id", "y"))
        ChatManager.sendDocument("JVBERi0=", "pdf", "bob-id", lost[0], 5, chat)
        ChatManager.sendVideo("AAAA", "BBBB", "bob-id", lost[1], chat)
        ChatManager.sendPoll("Q?", listOf("a", "b"), false, chat, "bob-id")
        PeersApi.setBase(TestWorld.base(server))
        // Checked without waiting, so the failed pending messages must already be gone by the time
        // the send calls return.
        assertTrue(lost.all { msg("bob-id", it.id) == null })
        // Notices arrive through the background collector, hence waitFor.
        assertTrue(waitFor { notices.containsAll(listOf("Document upload failed", "Video upload failed", "Couldn't create the poll")) })
        ChatManager.endChat()
    }
}
