package club.sydelix.shared

// Fetch TURN credentials ahead of a call so the ICE cache is already warm.
internal suspend fun prefetchIce() {
    // Overwrites the cached ICE servers each time it runs.
    CallManager.iceServers = PeersApi.turnCredentials(CallManager.turnMyId(), CallManager.turnSystem())
}
