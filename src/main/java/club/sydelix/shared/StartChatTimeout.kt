package club.sydelix.shared

import kotlinx.coroutines.delay

/**
 * If no answer arrives within 45 s, give up on the waiting chat.
 */
suspend fun startChatTimeout(peerId: String, name: String) {
    delay(45_000)
    val active = ChatManager.activeChat.value
    // Only a chat still waiting on this same peer is ended; one answered or replaced in the
    // meantime is left alone.
    if (active?.peerId == peerId && active.status == ChatStatus.WAITING) {
        // Recording the cancel time lets later handling recognise this peer's chat as just
        // cancelled.
        ChatManager.recentCancels[peerId] = System.currentTimeMillis()
        ChatManager.endChat()
        ChatManager.notices.tryEmit("No answer from ${name.ifEmpty { "Peer" }}")
    }
}
