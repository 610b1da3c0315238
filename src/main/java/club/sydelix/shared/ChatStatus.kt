/*
 * Two chat states; a WAITING chat is ended if unanswered.
 */
package club.sydelix.shared

enum class ChatStatus { WAITING, ACTIVE }
