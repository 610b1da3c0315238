/*
 * Enumerates the kinds of history row and derives three groupings from them. HistoryStore reads
 * isGroupEvent both to accept ids starting with "group-" and to decide that an avatar comes from
 * local group data instead of a friend or the network.
 */
package club.sydelix.shared

enum class HistoryKind {
    CHAT, AUDIO_IN, AUDIO_OUT, VIDEO_IN, VIDEO_OUT,
    MISSED_AUDIO, MISSED_VIDEO, MISSED_GROUP,
    GROUP_JOINED, GROUP_LEFT, GROUP_DELETED, GROUP_MEMBER_REMOVED,
    GROUP_REMOVED_ME, GROUP_CREATED, GROUP_INVITED, GROUP_INVITE_RECEIVED;

    val isMissed get() = this == MISSED_AUDIO || this == MISSED_VIDEO || this == MISSED_GROUP
    /**
     * MISSED_GROUP is both missed and a group event, so record accepts it for a group id.
     */
    val isGroupEvent get() = this == MISSED_GROUP || this == GROUP_JOINED || this == GROUP_LEFT ||
        this == GROUP_DELETED || this == GROUP_MEMBER_REMOVED || this == GROUP_REMOVED_ME ||
        this == GROUP_CREATED || this == GROUP_INVITED || this == GROUP_INVITE_RECEIVED
    /**
     * GROUP_INVITE_RECEIVED is counted here together with the leave, delete and removal kinds.
     */
    val isGroupGone get() = this == GROUP_LEFT || this == GROUP_DELETED ||
        this == GROUP_REMOVED_ME || this == GROUP_INVITE_RECEIVED
}
