/*
 * Fetches TURN credentials and stores them as the manager's ICE servers.
 */
package club.sydelix.shared

internal suspend fun prefetchIceCoroutine() {
    GroupCallManager.iceServers = PeersApi.turnCredentials(GroupCallManager.myId, GroupCallManager.callSystem)
}
