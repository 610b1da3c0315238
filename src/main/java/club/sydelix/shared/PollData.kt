/*
 * Parses one poll message's snake_case JSON into PollData, with nested PollOptionData and
 * PollVoter lists. from returns null only for a null object or a missing or negative poll_id, and
 * any other absent field gets a JSON default.
 */
package club.sydelix.shared

import org.json.JSONArray
import org.json.JSONObject

/** One poll message, parsed from its JSON form. */
data class PollData(
    val id: Int,
    val question: String,
    val multipleAnswers: Boolean,
    val adminUuid: String,
    val options: List<PollOptionData>,
    val totalVoters: Int
) {
    companion object {
        fun from(json: JSONObject?): PollData? {
            if (json == null) return null
            val id = json.optInt("poll_id", -1); if (id < 0) return null
            val optsArr = json.optJSONArray("options") ?: JSONArray()
            // Entries that are not objects, and option objects without an "id", are dropped, so
            // options can be shorter than the wire array.
            val options = (0 until optsArr.length()).mapNotNull { i ->
                val o = optsArr.optJSONObject(i) ?: return@mapNotNull null
                if (!o.has("id")) return@mapNotNull null
                val votersArr = o.optJSONArray("voters") ?: JSONArray()
                val voters = (0 until votersArr.length()).mapNotNull { j ->
                    val v = votersArr.optJSONObject(j) ?: return@mapNotNull null
                    // A ts of 1.5 becomes 1500 ms, and toLong truncates any fraction of a
                    // millisecond.
                    PollVoter(
                        uuid = v.optString("uuid"),
                        name = v.optString("name"),
                        // "ts" is epoch seconds on the wire; null when absent.
                        tsMillis = if (v.has("ts") && !v.isNull("ts")) (v.optDouble("ts") * 1000).toLong()
                        else null
                    )
                }
                PollOptionData(
                    id = o.optInt("id"),
                    text = o.optString("text"),
                    votes = o.optInt("votes"),
                    voters = voters,
                    mine = o.optBoolean("mine")
                )
            }
            // totalVoters is copied from total_voters as it is, not counted from the options'
            // voters.
            return PollData(
                id = id,
                question = json.optString("question"),
                multipleAnswers = json.optBoolean("multiple_answers"),
                adminUuid = json.optString("admin_uuid"),
                options = options,
                totalVoters = json.optInt("total_voters")
            )
        }
    }
}
