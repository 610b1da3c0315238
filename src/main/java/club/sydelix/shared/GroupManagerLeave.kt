/*
 * Leaves a group using the ID that myIdFor resolves from systemId.
 */
package club.sydelix.shared

/** Leave a group. */
suspend fun leaveGroup(systemId: String?, groupId: Int, system: PeersClubSystem?) {
    PeersApi.leaveGroup(PeersClubSystems.myIdFor(systemId), groupId, system)
}
