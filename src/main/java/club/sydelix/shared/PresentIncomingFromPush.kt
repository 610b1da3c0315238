package club.sydelix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Presents an incoming call that arrived by push, without an SDP offer.
 */
suspend fun presentIncomingFromPush(peerId: String, name: String, video: Boolean) {
    // The device is null because a push does not name the caller's device.
    CallManager.presentIncoming(peerId, name, video, device = null)
}

/**
 * A chat push: surface the global incoming-chat ringer for 45s.
 * Skips if already in that chat, already chatting, or another ring is up.
 */
internal fun presentIncomingFromPush(peerId: String, name: String) {
    if (ChatManager.incoming.value?.peerId == peerId) return
    if (ChatManager.activeChat.value?.peerId == peerId) return
    // At most one ring at a time, and never while any chat is active.
    if (ChatManager.activeChat.value != null || ChatManager.incoming.value != null) return
    ChatManager.incoming.value = IncomingChat(peerId, name)
    ChatManager.scope.launch {
        delay(45_000)
        // Clears only if the ring is still for this peer, leaving a newer ring alone.
        if (ChatManager.incoming.value?.peerId == peerId) ChatManager.incoming.value = null
    }
}
