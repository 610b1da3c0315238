package club.sydelix.shared

/** Pick the idiom-appropriate phrase for short status labels. */
fun W(friend: String, contact: String): String = if (Wording.useFriend) friend else contact

/** All remaining copy passes through this: the idiom switch. No-op while the toggle is on. */
fun W(s: String): String = Wording.apply(s)
