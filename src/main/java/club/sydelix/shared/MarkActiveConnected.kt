/*
 * Flags the active call as connected, keeping its other fields; with no active call, none is
 * created.
 */
package club.sydelix.shared

fun markActiveConnected() {
    CallManager.active.value = CallManager.active.value?.copy(connected = true)
}
