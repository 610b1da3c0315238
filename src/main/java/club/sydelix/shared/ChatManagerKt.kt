package club.sydelix.shared

import org.json.JSONArray
import org.json.JSONObject

// Wire text bounds.
const val CHAT_WIRE_TEXT_LIMIT: Int = 100_000
const val CHAT_WIRE_QUOTE_LIMIT: Int = 1_000
const val CHAT_WIRE_FORWARD_QUOTE_LIMIT: Int = 50_000
/**
 * Text longer than the limit is cut to its first 100,000 chars, so a 100,005-char message loses
 * its last 5.
 */
fun chatWireCapped(t: String): String = if (t.length <= CHAT_WIRE_TEXT_LIMIT) t else t.take(CHAT_WIRE_TEXT_LIMIT)

/** A short preview of a message's content; [forward] allows a longer text excerpt. */
fun ChatMessage.summaryText(forward: Boolean = false): String = when {
    // Text wins over attachments; a forward excerpt may reach 50,000 chars, a quote only 1,000.
    text.isNotEmpty()       -> text.take(if (forward) CHAT_WIRE_FORWARD_QUOTE_LIMIT else CHAT_WIRE_QUOTE_LIMIT)
    imageBase64 != null     -> "📷 Photo"
    audioBase64 != null     -> "🎤 Voice message"
    latitude != null        -> "📍 Location"
    contactCard != null     -> "👤 Contact"
    videoId != null         -> "🎬 Video"
    // The document's name follows the icon, so "a.pdf" shows as "📄 a.pdf".
    docName != null         -> "📄 $docName"
    pollId != null          -> "📊 Poll"
    else                    -> ""
}

/** Serializes member reactions using short keys. */
fun memberReactionsJson(list: List<MemberReaction>): JSONArray {
    val arr = JSONArray()
    // Single-letter keys u, n, c, e must match those read back in memberReactionsFrom.
    list.forEach { arr.put(JSONObject().put("u", it.uuid).put("n", it.name).put("c", it.code).put("e", it.emoji)) }
    return arr
}

/** Parses member reactions, skipping entries without a uuid or emoji. */
fun memberReactionsFrom(arr: JSONArray?): List<MemberReaction> {
    if (arr == null) return emptyList()
    // Non-object entries are skipped, and missing fields read as empty strings, which then fail
    // the uuid or emoji check.
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        MemberReaction(o.optString("u"), o.optString("n"), o.optString("c"), o.optString("e"))
            .takeIf { it.uuid.isNotEmpty() && it.emoji.isNotEmpty() }
    }
}
