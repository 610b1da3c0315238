/*
 * Converts a pinned-poll reference to and from a JSONObject. toJson writes every field and leaves
 * out senderCode when it is null. from rebuilds the reference and rejects input that has no usable
 * pollId.
 */
package club.sydelix.shared

import org.json.JSONObject

/** The channel's pinned poll. [mine] flags polls created on this device; [senderCode] identifies
 *  the sender when known. */
data class PinnedPollRef(
    val pollId: Int,
    val msgId: String,
    val question: String,
    val untilMillis: Long,
    val mine: Boolean = false,
    val senderCode: String? = null
) {
    /**
     * The keys match the ones from reads, so the output parses back to an equal value, except an
     * empty senderCode, which comes back as null.
     */
    fun toJson(): JSONObject =
        JSONObject().put("pollId", pollId).put("msgId", msgId).put("question", question)
            .put("untilMillis", untilMillis).put("mine", mine)
            .apply { senderCode?.let { put("senderCode", it) } }

    companion object {
        fun from(json: JSONObject?): PinnedPollRef? {
            if (json == null) return null
            val id = json.optInt("pollId", -1)
            // A missing or negative pollId yields null, but zero is accepted; the other fields
            // fall back to empty strings, 0 or false.
            if (id < 0) return null
            return PinnedPollRef(
                pollId = id,
                msgId = json.optString("msgId"),
                question = json.optString("question"),
                untilMillis = json.optLong("untilMillis"),
                mine = json.optBoolean("mine"),
                senderCode = json.optString("senderCode").ifEmpty { null }
            )
        }
    }
}
