package club.sydelix.shared

/**
 * This when has no else branch, so a new HistoryKind won't compile until it gets a label here.
 * HistoryEvent.label overrides three kinds.
 */
val HistoryKind.label: String
    get() = when (this) {
        HistoryKind.CHAT -> "Chat"
        HistoryKind.AUDIO_IN -> "Incoming audio"
        HistoryKind.AUDIO_OUT -> "Outgoing audio"
        HistoryKind.VIDEO_IN -> "Incoming video"
        HistoryKind.VIDEO_OUT -> "Outgoing video"
        HistoryKind.MISSED_AUDIO -> "Missed audio"
        HistoryKind.MISSED_VIDEO -> "Missed video"
        HistoryKind.MISSED_GROUP -> "Missed group call"
        HistoryKind.GROUP_JOINED -> "Entered"
        HistoryKind.GROUP_LEFT -> "Left"
        HistoryKind.GROUP_DELETED -> "Deleted"
        HistoryKind.GROUP_MEMBER_REMOVED -> "Member removed"
        HistoryKind.GROUP_REMOVED_ME -> "Removed by group admin"
        HistoryKind.GROUP_CREATED -> "Created"
        HistoryKind.GROUP_INVITED -> "Member invited"
        HistoryKind.GROUP_INVITE_RECEIVED -> "Invite received"
    }
