package club.sydelix.shared

/** Starts the call engine with the given role, media and ICE servers. */
fun startEngine(engine: PeerCallClient, asCaller: Boolean, video: Boolean, servers: List<PeersApi.IceServerConfig>) {
    // Passes asCaller, video and the ICE server list straight to the engine unchanged.
    engine.start(asCaller, video, servers)
}
