/*
 * Runs a three-member group call with Alice in this process and Bob and Carol as separate call
 * processes. Those processes report their view as text lines that `expect` matches. A 1:1 call
 * with Bob is then grown into an ad-hoc call by adding Carol, and it falls back to the 1:1 call
 * when Carol leaves. Calls into the call managers are wrapped in `onMain`.
 */
package club.sydelix.shared

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.StubGroup

/** Job 13: a group call of Alice (this process), Bob and Carol (processes of their own), then an
 *  ad-hoc call grown out of a 1:1 call. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GroupCallJobTest {
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol").apply {
        // Stub group 1, owned by Alice, holding all three users so that starting its call rings
        // Bob and Carol.
        groups[1] = StubGroup(1, "Team", "alice-id").apply { members += listOf("alice-id", "bob-id", "carol-id") }
    }

    init { TestWorld.login(server, "alice-id", "Alice") }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    @Test
    fun membersRingAcceptAndEveryLegConnectsThenAOneToOneCallGrowsAndCollapses() {
        Engine.start()
        val bob = CallPeerProcess(server, "bob-id", "Bob")
        val carol = CallPeerProcess(server, "carol-id", "Carol")
        try {
            onMain { GroupCallManager.start(1, "Team", false) }
            // Each peer reports the other two members as its group legs.
            assertTrue(bob.expect("group=[alice-id, carol-id]"))
            assertTrue(carol.expect("group=[alice-id, bob-id]"))
            assertTrue(TestWorld.waitFor { GroupCallManager.connectedIds.value == setOf("bob-id", "carol-id") })
            // Each leg announced its camera (off) on setup.
            assertTrue(TestWorld.waitFor { GroupCallManager.remoteCameras.value == mapOf("bob-id" to false, "carol-id" to false) })
            onMain { GroupCallManager.leaveCall() }
            // After Alice leaves, Bob's legs shrink to Carol; once Bob leaves too, Carol has none.
            assertTrue(bob.expect("group=[carol-id]"))
            bob.send("leave")
            assertTrue(carol.expect("group=[]"))

            onMain { CallManager.startCall("bob-id", "Bob") }
            assertTrue(TestWorld.waitFor { CallManager.active.value?.connected == true })
            // Adding Carol to the live call is expected to return null.
            onMain { assertNull(CallManager.addParticipants(listOf(PeersApi.PeerProfile("carol-id", "Carol")))) }
            // Bob joins in place over the 1:1 call; Carol rings, answers and gets a leg to each.
            assertTrue(carol.expect("group=[alice-id, bob-id]"))
            assertTrue(bob.expect("group=[carol-id]"))
            // The ad-hoc session is named from the participants' names joined with "+".
            assertEquals("Bob+Carol", GroupCallManager.session.value?.name)
            carol.send("leave")
            assertTrue(TestWorld.waitFor { GroupCallManager.session.value == null })
            // Once Carol leaves, the group session is gone but the 1:1 call with Bob stays
            // connected.
            assertEquals(true, CallManager.active.value?.connected)
            onMain { CallManager.endActive() }
            assertTrue(bob.expect("connected=null"))
        } finally {
            // Closes both processes even when an assertion fails.
            bob.close(); carol.close()
        }
    }
}
