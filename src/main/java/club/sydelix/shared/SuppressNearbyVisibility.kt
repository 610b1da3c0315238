package club.sydelix.shared

/** Marks this peer as inactive on the server; the result is ignored. */
suspend fun suppressNearbyVisibility() {
    // Passing false asks the server to mark this peer inactive.
    PeersApi.activateUser(Identity.peerId(), false)
}
