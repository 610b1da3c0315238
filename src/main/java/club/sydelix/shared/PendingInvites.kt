package club.sydelix.shared

/**
 * Invitees of each group who have not joined or declined yet, so views keep showing them as
 * "invited". Kept per group and system, in memory.
 */
object PendingInvites {
    data class Invitee(val uuid: String, val name: String?)

    /**
     * Keyed by groupKey, so the same group id on two systems stays apart. LinkedHashMap keeps
     * invitees in invite order.
     */
    private val byGroup = HashMap<String, LinkedHashMap<String, Invitee>>()
    /**
     * Names are shared across all groups and systems.
     */
    private val names = HashMap<String, String>()

    @Synchronized
    fun add(groupId: Int, systemId: String?, uuid: String, name: String? = null) {
        // A name learned once is kept when a later add carries none.
        name?.let { names[uuid] = it }
        /**
         * Re-adding a uuid replaces its entry but keeps its place in the order. nameOf re-enters
         * the same lock, which is reentrant.
         */
        byGroup.getOrPut(ChatManager.groupKey(groupId, systemId)) { LinkedHashMap() }[uuid] = Invitee(uuid, nameOf(uuid))
    }

    @Synchronized
    fun remove(groupId: Int, systemId: String?, uuid: String) {
        // An emptied group keeps its empty map.
        byGroup[ChatManager.groupKey(groupId, systemId)]?.remove(uuid)
    }

    @Synchronized
    fun pending(groupId: Int, systemId: String?): List<Invitee> =
        byGroup[ChatManager.groupKey(groupId, systemId)]?.values?.toList().orEmpty()

    /** The invitee's name: one sent with the invite, else the friend's name; null if unknown. */
    @Synchronized
    fun nameOf(uuid: String): String? =
        names[uuid] ?: FriendManager.friends.value.firstOrNull { it.uuid == uuid }?.name?.takeIf { it.isNotEmpty() }
}
