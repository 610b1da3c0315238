/*
 * Adds a peer to the connected ids by assigning a new collection.
 */
package club.sydelix.shared

internal class ConnectedIdAdder(
    private val peer: String,
) {
    fun run() {
        GroupCallManager.connectedIds.value = GroupCallManager.connectedIds.value + peer
    }
}
