package club.sydelix.shared

/**
 * Record that [peerId] tried to call us and we didn't answer: a system line in the chat thread
 * ("You missed a call from …") + an unread badge when we aren't looking at that chat
 * + a persisted history entry.
 */
internal fun ChatManager.registerMissedCall(peerId: String, callerName: String, video: Boolean) {
    // A blank name shows "a Peer" in the thread, but history keeps the raw name.
    val shown = callerName.trim().ifEmpty { "a Peer" }
    ChatManager.appendSystem(peerId, "You missed a call from $shown", true)
    // The badge is skipped only while this peer's chat is active.
    if (ChatManager.activeChat.value?.peerId != peerId) ChatManager.bumpUnread(peerId)
    HistoryStore.record(peerId, callerName, if (video) HistoryKind.MISSED_VIDEO else HistoryKind.MISSED_AUDIO)
}
