package club.sydelix.shared

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Open the peer from a tapped incoming banner. Waits briefly for the friends roster on a cold
 * start, then starts the chat, falling back to the roster name when the banner has none.
 */
suspend fun ChatManager.openFromBanner(peerId: String, name: String) {
    // Give the cold-start roster a chance (bounded by a timeout).
    if (!FriendManager.loadedOnce.value) withTimeoutOrNull(8_000) { awaitFriendsLoad() }
    // Looked up after the wait, so a roster that arrived within the 8s is used; on timeout this
    // may be null.
    val friend = FriendManager.friends.value.firstOrNull { it.uuid == peerId }
    val rosterLoaded = FriendManager.loadedOnce.value
    // The third flag is true only when the roster never loaded and a local transcript already
    // exists.
    ChatManager.startChat(
        peerId, name.ifEmpty { friend?.name ?: "" },
        !rosterLoaded && ChatManager.transcript(peerId).isNotEmpty()
    )
}
