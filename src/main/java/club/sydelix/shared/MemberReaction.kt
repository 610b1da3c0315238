package club.sydelix.shared

/** A single reaction from one named member. */
data class MemberReaction(val uuid: String, val name: String, val code: String, val emoji: String)
