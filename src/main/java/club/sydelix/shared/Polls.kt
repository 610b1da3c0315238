package club.sydelix.shared

// Prefix of clipboard labels that carry a poll.
const val POLL_CLIP_LABEL_PREFIX = "club.sydelix.poll:"
