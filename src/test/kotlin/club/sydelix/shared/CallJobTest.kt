/*
 * Runs a real audio call between this process, as Alice, and Bob in a CallPeerProcess, checking
 * each step through Bob's printed state lines. The stub server and Alice's login are set up when
 * the instance is built. Engine starts inside the test and stops, with the server, after all
 * tests.
 */
package club.sydelix.shared

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Job 12: Alice (this process) calls Bob (a process of his own) over WebRTC on the null sink. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CallJobTest {
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob")

    init { TestWorld.login(server, "alice-id", "Alice") }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    @Test
    fun bothEndsConnectAndBobSeesMuteHoldAndTheEnd() {
        val sounds = ArrayList<String>()
        CallSounds.ringback = { sounds.add("ringback $it") }
        Engine.start()
        // Bob's process must be up and registered with the relay before the call starts; its
        // constructor waits for both.
        val bob = CallPeerProcess(server, "bob-id", "Bob")
        try {
            onMain { CallManager.startCall("bob-id", "Bob") }
            assertTrue(bob.expect("connected=true"))
            assertTrue(TestWorld.waitFor { CallManager.active.value?.connected == true })
            // Ringback plays while Bob's side rings and stops once the call connects, in that
            // order.
            assertEquals(listOf("ringback true", "ringback false"), sounds.take(2))

            onMain { CallManager.toggleMute() }
            assertTrue(bob.expect("remoteMuted=true"))
            onMain { CallManager.systemHold(true) }
            assertTrue(bob.expect("remoteOnHold=true"))
            onMain { CallManager.resumeFromHold() }
            assertTrue(bob.expect("remoteOnHold=false"))
            // No camera here: the camera stays off and there is nothing to switch to.
            onMain { CallManager.toggleSpeaker(); CallManager.toggleCamera() }
            assertTrue(CallManager.speakerOn.value)
            assertFalse(CallManager.cameraOn.value)
            assertNull(CallManager.switchCamera("Front"))

            onMain { CallManager.endActive() }
            assertTrue(bob.expect("connected=null"))
            assertNull(CallManager.active.value)
            // The newest history entry records the call as outgoing audio.
            assertTrue(TestWorld.waitFor { HistoryStore.events.value.firstOrNull()?.kind == HistoryKind.AUDIO_OUT })
        } finally {
            bob.close()
        }
    }
}
