/*
 * One poll answer with its vote count, voters and mine flag.
 */
package club.sydelix.shared

data class PollOptionData(
    val id: Int,
    val text: String,
    val votes: Int,
    val voters: List<PollVoter>,
    val mine: Boolean
)
