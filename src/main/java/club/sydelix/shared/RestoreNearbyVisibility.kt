package club.sydelix.shared

/**
 * Re-send the stored nearby-visibility flag to the server.
 */
internal suspend fun restoreNearbyVisibility() {
    // Sends the locally stored flag, so the server follows the local value.
    PeersApi.activateUser(Identity.peerId(), Identity.peersActive())
}
