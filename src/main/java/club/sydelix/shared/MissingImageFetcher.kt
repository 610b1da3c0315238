/*
 * Looks up a peer's profile and stores its image and, only when no name is stored yet, its name in
 * the shared member maps; an unresolved peer changes nothing.
 */
package club.sydelix.shared

internal class MissingImageFetcher(
    private val uuid: String,
) {
    suspend fun run() {
        val p = SystemApi.resolvePeer(uuid, Identity.peerId()) ?: return
        p.imageBase64?.let {
            GroupCallManager.memberImages.value = GroupCallManager.memberImages.value + (uuid to it)
        }
        if (GroupCallManager.memberNames.value[uuid].isNullOrEmpty() && p.name.isNotEmpty()) {
            GroupCallManager.memberNames.value = GroupCallManager.memberNames.value + (uuid to p.name)
        }
    }
}
