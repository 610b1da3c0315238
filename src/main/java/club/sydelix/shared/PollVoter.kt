/*
 * One voter, where tsMillis is null when the wire had no ts.
 */
package club.sydelix.shared

data class PollVoter(val uuid: String, val name: String, val tsMillis: Long?)
