package club.sydelix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun CallManager.armCallAckGuard(peerId: String, name: String) {
        scope.launch {
            // Waits 3.5 seconds for the caller's confirmation before checking.
            delay(3500)
            // Abort only while the call is still unconfirmed AND still live (not abandoned meanwhile).
            if (awaitingCallAck == peerId && active.value?.peerId == peerId) {
                abortUnconfirmedCall(name)
            }
        }
    }
