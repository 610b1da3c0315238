/*
 * Checks the rules of 1:1 and group calls from Alice's side. Bob, Carol and sometimes Dave or a
 * second Alice device are PeerSocket clients that send and read raw relay frames; CallPeerProcess
 * is used where a call needs a library instance of its own. Notices and sounds are gathered into
 * copy-on-write lists that coroutines fill while the test reads them. idle runs after each test,
 * so one test's call state and queued frames never reach the next.
 */
package club.sydelix.shared

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.StubGroup

/** The rules 1:1 and group calls (jobs 12 and 13) rest on; the others are bare relay sockets. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CallRulesTest {
    /**
     * Six users. Group 1 has three members, group 2 holds only Alice so it has no one to ring, and
     * group 3 belongs to Dave without Alice.
     */
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol",
        "dave-id" to "Dave", "erin-id" to "Erin", "frank-id" to "Frank").apply {
        groups[1] = StubGroup(1, "Team", "alice-id").apply { members += listOf("alice-id", "bob-id", "carol-id") }
        groups[2] = StubGroup(2, "Solo", "alice-id").apply { members += "alice-id" }
        groups[3] = StubGroup(3, "Club", "dave-id").apply { members += listOf("dave-id", "erin-id") }
    }
    private val notices = CopyOnWriteArrayList<String>()
    private val sounds = CopyOnWriteArrayList<String>()
    private val bob: PeerSocket
    private val carol: PeerSocket

    init {
        TestWorld.login(server, "alice-id", "Alice")
        CallSounds.ring = { sounds.add("ring $it") }
        CallSounds.departed = { sounds.add("departed") }
        // Collects notices for the whole class on an IO coroutine; asserts look for a text
        // anywhere in the list.
        CoroutineScope(Dispatchers.IO).launch { ChatManager.notices.collect { notices.add(it) } }
        Engine.start()
        bob = PeerSocket(server, "bob-id")
        carol = PeerSocket(server, "carol-id")
        // Every test sends frames right away, so all three sockets must be registered with the
        // relay first.
        check(TestWorld.waitFor { server.sockets.keys.containsAll(listOf("alice-id", "bob-id", "carol-id")) })
    }

    @AfterEach
    fun idle() {
        // Both managers are torn down on Main, where they run, and leftover frames are dropped.
        onMain { CallManager.teardown(); GroupCallManager.teardown() }
        bob.frames.clear(); carol.frames.clear()
    }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    /**
     * Frame payload naming a group call by id, e.g. gid(5) gives {"groupId":5}.
     */
    private fun gid(n: Int) = JSONObject().put("groupId", n)

    private fun ringFromBob() {
        bob.send("CALL_REQUEST", "alice-id", JSONObject().put("video", false))
        // Waits until Alice's side shows the incoming call from Bob.
        assertTrue(TestWorld.waitFor { CallManager.incoming.value?.name == "Bob" })
    }

    @Test
    fun rejectCancelBusyAndMissedCall() {
        onMain { CallManager.startCall("bob-id", "Bob") }
        assertNotNull(bob.next("CALL_REQUEST"))
        bob.send("CALL_REJECT", "alice-id")
        // A reject reaches Alice as the busy notice and clears the outgoing call.
        assertTrue(TestWorld.waitFor { "Bob is busy" in notices && CallManager.outgoing.value == null })

        onMain { CallManager.startCall("bob-id", "Bob"); CallManager.cancelOutgoing() }
        assertNotNull(bob.next("CALL_CANCEL"))
        // An accept that crossed our cancel is told the call is gone.
        bob.send("CALL_ACCEPT", "alice-id")
        assertNotNull(bob.next("CALL_CANCEL"))

        ringFromBob()
        carol.send("CALL_REQUEST", "alice-id")
        // With Bob already ringing, a second caller is refused at once with CALL_REJECT.
        assertNotNull(carol.next("CALL_REJECT"))
        bob.send("CALL_CANCEL", "alice-id")
        assertTrue(TestWorld.waitFor { CallManager.incoming.value == null })
        // The ring sound was turned on for Bob and turned off when he cancelled.
        assertEquals(listOf("ring true", "ring false"), sounds.takeLast(2))
        // A ringing call that the caller cancels leaves a missed-call line in the chat and a
        // missed-audio entry in history.
        assertTrue(TestWorld.waitFor { ChatManager.transcript("bob-id").lastOrNull()?.text == "You missed a call from Bob" })
        assertTrue(TestWorld.waitFor { HistoryStore.events.value.firstOrNull()?.kind == HistoryKind.MISSED_AUDIO })
    }

    @Test
    fun takenOnAnotherDeviceAndTheAcknowledgementGuard() {
        val phone = PeerSocket(server, "alice-id", device = "phone")
        ringFromBob()
        // Another device of Alice reports that it took the call, so this one stops ringing.
        phone.send("CALL_TAKEN", "alice-id")
        assertTrue(TestWorld.waitFor { CallManager.incoming.value == null && sounds.last() == "ring false" })

        // Accepted here: the phone stops ringing; the caller cancels before acknowledging.
        ringFromBob()
        onMain { CallManager.acceptIncoming() }
        assertNotNull(phone.next("CALL_TAKEN"))
        assertNotNull(bob.next("CALL_ACCEPT"))
        bob.send("CALL_CANCEL", "alice-id")
        assertTrue(TestWorld.waitFor { CallManager.active.value == null && "Bob cancelled the call" in notices })

        // Once acknowledged, a stray cancel no longer ends it; hold and mute cross both ways.
        ringFromBob()
        onMain { CallManager.acceptIncoming() }
        assertNotNull(bob.next("CALL_ACCEPT"))
        bob.send("CALL_ACCEPT_ACK", "alice-id")
        bob.send("CALL_CANCEL", "alice-id")
        bob.send("CALL_MUTE", "alice-id", JSONObject().put("muted", true))
        assertTrue(TestWorld.waitFor { CallManager.remoteMuted.value })
        assertNotNull(CallManager.active.value)
        onMain { CallManager.systemHold(true) }
        // Hold reaches Bob as CALL_HOLD with held true.
        assertEquals(true, bob.next("CALL_HOLD")?.optBoolean("held"))
        phone.close()
    }

    @Test
    fun escalationCollapsesWhenTheInviteeDeclinesAndFallsBackWithoutAck() {
        // Starts a call to Bob and has him accept; Alice then sends the WebRTC offer.
        fun activeWithBob() {
            onMain { CallManager.startCall("bob-id", "Bob") }
            bob.send("CALL_ACCEPT", "alice-id")
            assertNotNull(bob.next("CALL_OFFER"))
        }
        val carolProfile = listOf(PeersApi.PeerProfile("carol-id", "Carol"))
        activeWithBob()
        // The test expects no value back from addParticipants when Carol is added.
        onMain { assertNull(CallManager.addParticipants(carolProfile)) }
        // The escalation frame carries the id of the group call that the 1:1 call becomes.
        val callId = bob.next("CALL_ESCALATE")!!.getInt("groupId")
        bob.send("CALL_ESCALATE_ACK", "alice-id", gid(callId))
        assertEquals(true, carol.next("GROUP_CALL_REQUEST")?.optBoolean("adhoc"))
        // The group session records Bob as its external peer while Carol is rung.
        assertEquals("bob-id", GroupCallManager.session.value?.externalPeer)
        carol.send("GROUP_CALL_REJECT", "alice-id", gid(callId))
        // Carol was the only invitee, so her reject ends the group session with a notice, while
        // the 1:1 call with Bob stays up.
        assertTrue(TestWorld.waitFor { GroupCallManager.session.value == null && "Carol didn't join the call" in notices })
        assertNotNull(CallManager.active.value)
        onMain { CallManager.endActive() }
        assertNotNull(bob.next("CALL_END"))

        // No ack within 8 s: the 1:1 call ends and everyone is rung into a fresh group call.
        activeWithBob()
        onMain { CallManager.addParticipants(carolProfile) }
        assertNotNull(bob.next("CALL_ESCALATE"))
        // Bob never acks. The test waits up to 15 s because the fallback comes only after 8 s.
        assertNotNull(bob.next("CALL_END", 15_000))
        assertNotNull(bob.next("GROUP_CALL_REQUEST"))
        assertNotNull(carol.next("GROUP_CALL_REQUEST"))
        assertNull(CallManager.active.value)
        // Alice now leads the new group call.
        assertEquals(true, GroupCallManager.session.value?.isInitiator)
    }

    @Test
    fun groupStartRingsTheMembersBusyIsRefusedAndTheirRejectsEndIt() {
        onMain { GroupCallManager.start(2, "Solo", false) }
        // Group 2 has no member besides Alice, so start gives a notice and no session.
        assertTrue(TestWorld.waitFor { "No other members in this group yet" in notices && GroupCallManager.session.value == null })

        onMain { GroupCallManager.start(1, "Team", false) }
        val ring = bob.next("GROUP_CALL_REQUEST")!!
        assertEquals("Team", ring.optString("groupName"))
        // The ring names the group and carries the caller's name in text.
        assertEquals("Alice", ring.optString("text"))
        assertNotNull(carol.next("GROUP_CALL_REQUEST"))
        bob.send("GROUP_CALL_REQUEST", "alice-id", gid(9).put("text", "Bob"))
        // While Alice is in group call 1, Bob's ring for group 9 is refused with that group's id.
        assertEquals(9, bob.next("GROUP_CALL_REJECT")?.optInt("groupId"))
        bob.send("GROUP_CALL_REJECT", "alice-id", gid(1))
        // Only waits, without asserting; the call must outlive this first reject because Carol is
        // still invited.
        TestWorld.waitFor { "bob-id" !in GroupCallManager.invited }
        assertNotNull(GroupCallManager.session.value)
        carol.send("GROUP_CALL_REJECT", "alice-id", gid(1))
        // The last invitee's reject ends the call, since nobody joined.
        assertTrue(TestWorld.waitFor { GroupCallManager.session.value == null })
    }

    @Test
    fun aGroupCallWhoseMediaCannotBeSetUpEndsWithoutRingback() {
        // With no folder to unpack its native code into, the call library fails in Dave's process.
        val dave = CallPeerProcess(server, "dave-id", "Dave", "-Djava.io.tmpdir=/nonexistent")
        try {
            dave.send("group 3 Club")
            // Dave's process stops ringback without ever connecting, and the very next line it
            // prints is the media notice.
            assertTrue(dave.expect("ringback=false"))
            assertEquals("notice=Could not set up the call's audio/video", dave.next())
        } finally {
            dave.close()
        }
    }

    @Test
    fun anAcceptedGroupCallEndsWhenFullOrWhenTheRosterNeverComes() {
        val phone = PeerSocket(server, "alice-id", device = "phone")
        fun ring() {
            bob.send("GROUP_CALL_REQUEST", "alice-id", gid(5).put("groupName", "Hikers").put("text", "Bob"))
            assertTrue(TestWorld.waitFor { GroupCallManager.incoming.value?.groupId == 5 })
        }
        ring()
        // Bob leaves before Alice answers, so the ring ends as a missed group call.
        bob.send("GROUP_CALL_LEAVE", "alice-id", gid(5))
        assertTrue(TestWorld.waitFor { GroupCallManager.incoming.value == null })
        assertTrue(TestWorld.waitFor { HistoryStore.events.value.firstOrNull()?.kind == HistoryKind.MISSED_GROUP })

        ring()
        onMain { GroupCallManager.acceptIncoming() }
        // Accepting here tells Alice's other device that the call was taken, and tells Bob that
        // Alice joined.
        assertNotNull(phone.next("GROUP_CALL_TAKEN"))
        assertEquals("Alice", bob.next("GROUP_CALL_ACCEPT")?.optString("text"))
        bob.send("GROUP_CALL_BUSY", "alice-id", gid(5))
        // A busy reply from the member who rang means the call is full, and Alice's session ends.
        assertTrue(TestWorld.waitFor { GroupCallManager.session.value == null && "The group call is full" in notices })

        ring()
        onMain { GroupCallManager.acceptIncoming() }
        assertNotNull(GroupCallManager.session.value)
        // Bob sends no roster this time, so the accepted call ends by itself with the cancel
        // notice.
        assertTrue(TestWorld.waitFor { GroupCallManager.session.value == null && "Bob cancelled the group call" in notices })
        phone.close()
    }

    @Test
    fun unansweredCallsAndInvitesEndAfter45sAndGroupAnnouncementsCross() {
        // The two 45 s rules side by side: Frank's call to Carol from a process of his own rings
        // out while an invite of Alice's group call cancels itself here.
        val frank = CallPeerProcess(server, "frank-id", "Frank")
        // Frank's call to Carol rings out in his own process while Alice's group call runs here.
        frank.send("call carol-id Carol")
        assertNotNull(carol.next("CALL_REQUEST"))
        val dave = PeerSocket(server, "dave-id")
        onMain { GroupCallManager.start(1, "Team", false) }
        assertNotNull(bob.next("GROUP_CALL_REQUEST"))
        bob.send("GROUP_CALL_ACCEPT", "alice-id", gid(1).put("text", "Bob"))
        // Bob's accept makes Alice send him the roster.
        assertNotNull(bob.next("GROUP_CALL_ROSTER"))
        // Each leg announces the camera and mic as it starts.
        assertEquals(false, bob.next("GROUP_CALL_MUTE")?.optBoolean("muted"))
        // Dave is online and rings; Erin is offline, which is said at once.
        onMain { assertNull(GroupCallManager.addParticipants(
            listOf(PeersApi.PeerProfile("dave-id", "Dave"), PeersApi.PeerProfile("erin-id", "Erin")), emptySet())) }
        assertEquals(true, dave.next("GROUP_CALL_REQUEST")?.optBoolean("adhoc"))
        // Dave is rung as an ad hoc invitee. Erin's offline notice and the departed sound come
        // without waiting.
        assertTrue(TestWorld.waitFor { "Erin is offline and cannot receive call invitations" in notices && "departed" in sounds })

        onMain { GroupCallManager.toggleMute(); GroupCallManager.toggleCamera() }
        assertEquals(true, bob.next("GROUP_CALL_MUTE")?.optBoolean("muted"))
        // No camera answers here, so turning the camera on yields a notice.
        assertTrue(TestWorld.waitFor { "No camera responded" in notices })
        bob.send("GROUP_CALL_CAMERA", "alice-id", gid(1).put("video", true))
        bob.send("GROUP_CALL_MUTE", "alice-id", gid(1).put("muted", true))
        // Bob's camera and mute frames are tracked per member id.
        assertTrue(TestWorld.waitFor { GroupCallManager.remoteCameras.value["bob-id"] == true && "bob-id" in GroupCallManager.remoteMuted.value })

        // The 50 s wait covers the 45 s ring window of Frank's call.
        assertNotNull(carol.next("CALL_CANCEL", 50_000))
        assertTrue(frank.expect("notice=No answer from Carol"))
        frank.close()
        assertNotNull(dave.next("GROUP_CALL_LEAVE"))
        // The unanswered invite to Dave is withdrawn with GROUP_CALL_LEAVE and a notice.
        assertTrue(TestWorld.waitFor { "Dave did not answer" in notices })
        // Bob answered, so the end of the ring window keeps the call.
        assertNotNull(GroupCallManager.session.value)
        onMain { GroupCallManager.leaveCall() }
        assertNotNull(bob.next("GROUP_CALL_LEAVE"))
        // Leaving sends GROUP_CALL_LEAVE to Carol too, though she never answered.
        assertNotNull(carol.next("GROUP_CALL_LEAVE"))
        dave.close()
    }
}
