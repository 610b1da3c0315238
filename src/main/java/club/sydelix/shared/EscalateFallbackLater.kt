/*
 * Runs escalateFallback for callId after 2500 ms on the manager's scope.
 */
package club.sydelix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun CallManager.escalateFallbackLater(callId: Int) { scope.launch { delay(2500); escalateFallback(callId) } }
