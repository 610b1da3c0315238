package club.sydelix.shared

import kotlinx.coroutines.delay

/**
 * Clears the global friend-offer sheet after 60s so the offer auto-expires.
 */
internal suspend fun expireFriendOffer() {
    // Clears unconditionally, even if a newer offer replaced this one meanwhile.
    delay(60_000)
    // Cancelling the coroutine during the delay skips this clear.
    ChatManager.friendOffer.value = null
}
