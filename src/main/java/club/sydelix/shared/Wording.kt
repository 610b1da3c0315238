package club.sydelix.shared

import kotlinx.coroutines.flow.MutableStateFlow

/** Pick the idiom-appropriate phrase for short status labels. */
fun W(friend: String, contact: String): String = if (Wording.useFriend) friend else contact

/** All remaining copy passes through this: the idiom switch. No-op while the toggle is on. */
fun W(s: String): String = Wording.apply(s)

/**
 * Switches relationship-status wording between the "friend" idiom and the neutral "contact" one.
 *
 * Copy is written with [W] (or switched inline on [useFriendFlow]).
 */
object Wording {
    /**
     * The flow starts from the saved setting.
     */
    val useFriendFlow = MutableStateFlow(Identity.friendWording())

    var useFriend: Boolean
        get() = useFriendFlow.value
        set(v) {
            // The flow is updated before the value is persisted.
            useFriendFlow.value = v
            Identity.saveFriendWording(v)
        }

    /**
     * Apply the active idiom to a full English string, swapping the "friend" word forms.
     */
    fun apply(s: String): String =
        if (!useFriend && s.contains("friend", ignoreCase = true)) pattern.replace(s) { replacement(it) } else s

    /**
     * Group 1 is "un", 2 is "friend", 3 is "ship", 4 is the suffix; "ship" is dropped, so
     * "friendships" becomes "contacts".
     */
    private val pattern = Regex("""\b(un)?(friend)(ship)?(s|ed|ing)?\b""", RegexOption.IGNORE_CASE)

    private fun cased(word: String, like: String): String = when {
        // Uppercase is applied only if the sample has letters and all of them are uppercase.
        like == like.uppercase() && like != like.lowercase() -> word.uppercase()
        like.first().isUpperCase() -> word.replaceFirstChar { it.uppercase() }
        else -> word
    }

    private fun replacement(m: MatchResult): CharSequence {
        val un = m.groupValues[1]
        val core = m.groupValues[2]
        val suffix = m.groupValues[4]
        // "unfriended" becomes "removed", "Friends" becomes "Contacts".
        val stem = if (un.isEmpty()) "contact" else "remove"
        // Drop a trailing "e" before "e"/"i" suffixes: "remove"+"ing" must read "removing", not "removeing".
        val joined = if (stem.endsWith("e") && suffix.startsWith("e") || stem.endsWith("e") && suffix.startsWith("i"))
            stem.dropLast(1) + suffix
        else stem + suffix
        // Casing follows the first matched part: "un" if present, otherwise "friend".
        return cased(joined, if (un.isEmpty()) core else un)
    }
}
