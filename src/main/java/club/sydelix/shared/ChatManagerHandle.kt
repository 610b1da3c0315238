/*
 * Dispatches each inbound signalling frame by its type string to the matching ChatManager update.
 * The frames cover the chat handshake (request, accept, acknowledgement, reject, close),
 * one-to-one and group message delivery, edits, deletions, reactions, clears, live-location
 * changes and poll pins. One-to-one frames are keyed by the sender id and group frames by
 * groupKey(groupId, sys); either key selects the transcript that append, update, remove and
 * transcript act on. Handshake state lives in activeChat, incoming, pendingAccept and
 * pendingAcceptJob, which several branches read and reset, so the CHAT_ACCEPT, CHAT_ACCEPT_ACK and
 * CHAT_CLOSE branches must stay consistent with each other. A null or unknown type matches no
 * branch and does nothing.
 */
package club.sydelix.shared

import java.util.UUID
import org.json.JSONObject

/**
 * Applies one inbound chat frame of the given [type] from [sender]. [sys] is passed to [groupKey]
 * when the frame belongs to a group.
 */
internal suspend fun ChatManager.handle(type: String?, sender: String, json: JSONObject, sys: String?) {
    when (type) {
        "CHAT_REQUEST" -> onRequest(sender, json.optString("text"))

        "CHAT_ACCEPT" -> {
            val active = activeChat.value
            // Only a WAITING chat with this same sender is promoted. An accept from another peer,
            // or one that arrives while no chat is pending, falls to the later branches.
            if (active != null && active.peerId == sender && active.status == ChatStatus.WAITING) {
                // Acknowledge receipt so that the acceptor can stop retrying.
                SignalingClient.send("CHAT_ACCEPT_ACK", sender)
                // The status becomes ACTIVE right after the ACK, so a repeated CHAT_ACCEPT from
                // the same peer lands in the second branch and only re-acknowledges.
                activeChat.value = active.copy(status = ChatStatus.ACTIVE)
                val name = active.name.ifEmpty { "Peer" }
                appendSystem(sender, "$name accepted the chat")
                notices.tryEmit("Your chat request has been accepted")
                // The CHAT_CLOSE branch below calls restoreNearbyVisibility when this chat ends.
                suppressNearbyVisibility()
            } else if (active != null && active.peerId == sender && active.status == ChatStatus.ACTIVE) {
                // Already active — re-ACK in case the previous ACK was lost.
                SignalingClient.send("CHAT_ACCEPT_ACK", sender)
            } else {
                // We cancelled this chat within the last two minutes: tell the accepting peer it's closed.
                if (recentCancels[sender]?.let { System.currentTimeMillis() - it < 120_000 } == true) {
                    // recentCancels maps a peer id to a millisecond timestamp. With no entry the
                    // let yields null, the == true test fails and nothing is sent. Example:
                    // cancelled at t, an accept at t+90000 is under 120000, so CHAT_CLOSE is sent;
                    // at t+130000 nothing is sent.
                    SignalingClient.send("CHAT_CLOSE", sender)
                }
            }
        }

        "CHAT_REJECT" -> {
            val active = activeChat.value
            // A reject only matters while our request to that peer is still WAITING; a late reject
            // after the chat became ACTIVE is ignored.
            if (active != null && active.peerId == sender && active.status == ChatStatus.WAITING) {
                // The name is taken from the local snapshot active, so it stays usable after
                // endChat.
                val name = active.name.ifEmpty { "This Peer" }
                endChat()
                // A missing blocked field reads as false, which gives the busy notice.
                val blocked = json.optBoolean("blocked")
                notices.tryEmit(if (blocked) "$name has chosen not to be connected" else "$name is currently busy")
            }
        }

        "CHAT_ACCEPT_ACK" -> {
            // The requester confirmed our CHAT_ACCEPT — cancel the pending job and open the chat.
            val pending = pendingAccept
            // An ACK from any peer other than the one we accepted is ignored.
            if (pending != null && pending.peerId == sender) {
                // The job is cancelled and both fields are cleared before openAcceptedChat, so a
                // duplicate ACK finds pendingAccept null and does nothing.
                pendingAcceptJob?.cancel()
                pendingAcceptJob = null
                pendingAccept = null
                openAcceptedChat(pending)
            }
        }

        "CHAT_MESSAGE" -> {
            // optString yields an empty string for a missing key, so each optional field below is
            // turned into null when empty; text alone stays an empty string.
            val text = json.optString("text")
            val image = json.optString("imageData").takeIf { it.isNotEmpty() }
            val audio = json.optString("audioData").takeIf { it.isNotEmpty() }
            val contactCard = json.optString("contactCard").takeIf { it.isNotEmpty() }
            // A coordinate counts only if its key exists, and latitude and longitude are stored
            // only as a pair.
            val shareLat = if (json.has("latitude")) json.optDouble("latitude") else null
            val shareLon = if (json.has("longitude")) json.optDouble("longitude") else null
            val docId = json.optString("docId").takeIf { it.isNotEmpty() }
            val videoId = json.optString("videoId").takeIf { it.isNotEmpty() }
            // A missing, zero or negative pollId means no poll.
            val pollId = json.optInt("pollId", 0).takeIf { it > 0 }
            val quoteImage = json.optString("quotedImageData").takeIf { it.isNotEmpty() }
            val quoteName = json.optString("quotedAuthorName").takeIf { it.isNotEmpty() }
            val quoteIsFwd = json.optBoolean("quotedForward", false)
            val quoteVideoId = json.optString("quotedVideoId").takeIf { it.isNotEmpty() }
            // Without quoted text, label the quote by its media (video or photo).
            val quoteText = json.optString("quotedText").takeIf { it.isNotEmpty() }
                ?: when {
                    // Example: quotedText is missing and quotedVideoId is set, giving the Video
                    // label. quotedImageData is set and this message has a videoId, giving Video;
                    // the same without a videoId gives Photo. A forwarded quote with an author
                    // name follows the image rule.
                    quoteVideoId != null -> "\uD83C\uDFAC Video"
                    quoteImage != null || (quoteName != null && quoteIsFwd) ->
                        if (videoId != null) "\uD83C\uDFAC Video" else "\uD83D\uDCF7 Photo"
                    else -> null
                }
            // A frame with no text and no payload is dropped before the transcript is touched; a
            // latitude without a longitude counts as no location.
            if (text.isEmpty() && image == null && audio == null && contactCard == null &&
                (shareLat == null || shareLon == null) && docId == null && videoId == null &&
                pollId == null && quoteText == null
            ) return
            // A missing msgId gets a random UUID, which later edit, delete, reaction or location
            // frames carrying a msgId won't match.
            val msgId = json.optString("msgId").ifEmpty { UUID.randomUUID().toString() }
            // at is the local receive time, not a time carried in the frame.
            val msg = ChatMessage(
                id = msgId,
                text = text,
                mine = false,
                at = System.currentTimeMillis(),
                imageBase64 = image,
                audioBase64 = audio,
                audioDuration = if (audio != null) json.optDouble("audioDuration", 0.0) else null,
                latitude = if (shareLat != null && shareLon != null) shareLat else null,
                longitude = if (shareLat != null && shareLon != null) shareLon else null,
                contactCard = contactCard,
                contactName = if (contactCard != null) json.optString("contactName", "Contact") else null,
                quotedAuthorName = quoteName,
                quotedText = quoteText,
                quotedForward = quoteIsFwd,
                quotedImageBase64 = quoteImage,
                quotedLatitude = if (json.has("quotedLatitude")) json.optDouble("quotedLatitude") else null,
                quotedLongitude = if (json.has("quotedLongitude")) json.optDouble("quotedLongitude") else null,
                quotedContactCard = json.optString("quotedContactCard").takeIf { it.isNotEmpty() },
                quotedContactName = json.optString("quotedContactName").takeIf { it.isNotEmpty() },
                quotedDocId = json.optString("quotedDocId").takeIf { it.isNotEmpty() },
                quotedDocName = json.optString("quotedDocName").takeIf { it.isNotEmpty() },
                quotedVideoId = quoteVideoId,
                liveUntil = if (json.has("liveUntil")) json.optDouble("liveUntil") else null,
                docId = docId,
                docName = if (docId != null) json.optString("docName", "Document") else null,
                docSize = if (docId != null) json.optInt("docSize") else null,
                videoId = videoId,
                pollId = pollId,
            )
            if (!append(sender, msg)) return // duplicate — ignore
            // The chat with this sender is open in the foreground: tell the peer it's read.
            val active = activeChat.value
            // Returning here skips bumpUnread and the notification, so a message shown in the
            // open, foregrounded chat is never counted as unread.
            if (active != null && active.peerId == sender && AppFocus.isForeground) {
                SignalingClient.send("CHAT_READ", sender)
                return
            }
            // Otherwise count it as unread and notify.
            bumpUnread(sender)
            // A name from the local friends list wins over the frame's senderName; with neither,
            // the title falls back to New message.
            val from = FriendManager.friends.value.firstOrNull { it.uuid == sender }
            val senderName = from?.name ?: json.optString("senderName").takeIf { it.isNotEmpty() }
            // The body falls back from the text to summaryText and then to New message.
            notifyIfBackgrounded(
                conversationId = sender,
                title = senderName ?: "New message",
                body = msg.text.ifEmpty { msg.summaryText().ifEmpty { "New message" } },
                peerId = sender,
                peerName = senderName,
            )
        }

        "CHAT_READ" -> {
            // Peer has read our messages — flip our outgoing messages to read.
            markMineRead(sender)
        }

        "GROUP_MESSAGE" -> {
            // groupId defaults to -1 when missing, so any negative id drops the frame, while 0 is
            // accepted.
            val gid = json.optInt("groupId", -1)
            if (gid < 0) return
            // Group transcripts, unread counts and notifications are keyed by this composite key
            // rather than by the sender.
            val key = groupKey(gid, sys)
            val text = json.optString("text")
            val image = json.optString("imageData").takeIf { it.isNotEmpty() }
            val videoId = json.optString("videoId").takeIf { it.isNotEmpty() }
            val audio = json.optString("audioData").takeIf { it.isNotEmpty() }
            val contactCard = json.optString("contactCard").takeIf { it.isNotEmpty() }
            val shareLat = if (json.has("latitude")) json.optDouble("latitude") else null
            val shareLon = if (json.has("longitude")) json.optDouble("longitude") else null
            val docId = json.optString("docId").takeIf { it.isNotEmpty() }
            val pollId = json.optInt("pollId", 0).takeIf { it > 0 }
            val quoteImage = json.optString("quotedImageData").takeIf { it.isNotEmpty() }
            val quoteName = json.optString("quotedAuthorName").takeIf { it.isNotEmpty() }
            val quoteIsFwd = json.optBoolean("quotedForward", false)
            val quoteVideoId = json.optString("quotedVideoId").takeIf { it.isNotEmpty() }
            // Without quoted text, label the quote by its media (video or photo).
            val quoteText = json.optString("quotedText").takeIf { it.isNotEmpty() }
                ?: when {
                    quoteVideoId != null -> "\uD83C\uDFAC Video"
                    quoteImage != null || (quoteName != null && quoteIsFwd) ->
                        if (videoId != null) "\uD83C\uDFAC Video" else "\uD83D\uDCF7 Photo"
                    else -> null
                }
            // This is the same empty-frame test as for one-to-one messages.
            if (text.isEmpty() && image == null && videoId == null && quoteText == null &&
                audio == null && contactCard == null &&
                (shareLat == null || shareLon == null) && docId == null && pollId == null
            ) return
            val msgId = json.optString("msgId").ifEmpty { UUID.randomUUID().toString() }
            // groupSystem messages are stored, but below they skip the unread count and the
            // notification.
            val isSystem = json.optBoolean("groupSystem")
            val msg = ChatMessage(
                id = msgId,
                text = text,
                mine = false,
                at = System.currentTimeMillis(),
                system = isSystem,
                imageBase64 = image,
                audioBase64 = audio,
                audioDuration = if (audio != null) json.optDouble("audioDuration", 0.0) else null,
                latitude = if (shareLat != null && shareLon != null) shareLat else null,
                longitude = if (shareLat != null && shareLon != null) shareLon else null,
                contactCard = contactCard,
                contactName = if (contactCard != null) json.optString("contactName", "Contact") else null,
                senderName = json.optString("senderName").takeIf { it.isNotEmpty() },
                senderCode = json.optString("senderCode").takeIf { it.isNotEmpty() },
                quotedAuthorName = quoteName,
                quotedText = quoteText,
                quotedForward = quoteIsFwd,
                quotedImageBase64 = quoteImage,
                quotedLatitude = if (json.has("quotedLatitude")) json.optDouble("quotedLatitude") else null,
                quotedLongitude = if (json.has("quotedLongitude")) json.optDouble("quotedLongitude") else null,
                quotedContactCard = json.optString("quotedContactCard").takeIf { it.isNotEmpty() },
                quotedContactName = json.optString("quotedContactName").takeIf { it.isNotEmpty() },
                quotedDocId = json.optString("quotedDocId").takeIf { it.isNotEmpty() },
                quotedDocName = json.optString("quotedDocName").takeIf { it.isNotEmpty() },
                quotedVideoId = quoteVideoId,
                liveUntil = if (json.has("liveUntil")) json.optDouble("liveUntil") else null,
                docId = docId,
                docName = if (docId != null) json.optString("docName", "Document") else null,
                docSize = if (docId != null) json.optInt("docSize") else null,
                videoId = videoId,
                pollId = pollId,
            )
            if (!append(key, msg)) return
            // An open, foregrounded group chat has a peerId equal to the group key. In that case
            // nothing is counted or notified, and unlike CHAT_MESSAGE no CHAT_READ is sent.
            if (activeChat.value?.peerId == key && AppFocus.isForeground) return
            // Group system notices don't count as unread.
            if (msg.system) return
            bumpUnread(key)
            // The locally known group name wins, then the frame's groupName, then Group. Example:
            // no senderName and text hi gives the body "Someone: hi".
            val groupName = GroupManager.groups.value.firstOrNull { it.key == key }?.name
                ?: json.optString("groupName").ifEmpty { "Group" }
            val senderDisplay = msg.senderName ?: "Someone"
            notifyIfBackgrounded(
                conversationId = key,
                title = groupName,
                body = "$senderDisplay: " + msg.text.ifEmpty { msg.summaryText().ifEmpty { "New message" } },
                groupId = gid, groupName = groupName,
            )
        }

        "GROUP_CLEAR" -> {
            val gid = json.optInt("groupId", -1); if (gid < 0) return
            val key = groupKey(gid, sys)
            // The in-memory list is cleared and an empty list is saved, so the clear also holds
            // for the stored transcript.
            store[key]?.clear(); ChatStore.save(key, emptyList())
            // The visible list is refreshed only if this group is the open chat; unread and pinned
            // polls are reset either way.
            if (activeChat.value?.peerId == key) messages.value = emptyList()
            clearUnread(key)
            clearPinnedPolls(key)
        }

        "GROUP_REACTION" -> {
            val gid = json.optInt("groupId", -1)
            val msgId = json.optString("msgId")
            // The frame needs both a non-negative group id and a msgId.
            if (gid < 0 || msgId.isEmpty()) return
            val emoji = json.optString("text") // empty => remove this member's reaction
            val key = groupKey(gid, sys)
            update(key, msgId) { m ->
                val kept = m.groupReactions.filter { it.uuid != sender }
                val next = if (emoji.isEmpty()) kept else kept + MemberReaction(
                    uuid = sender,
                    name = json.optString("senderName"),
                    code = json.optString("senderCode"),
                    emoji = emoji,
                )
                m.copy(groupReactions = next)
            }
        }

        "GROUP_DELETE" -> {
            val gid = json.optInt("groupId", -1)
            val msgId = json.optString("msgId")
            // Any missing or negative groupId, or an empty msgId, leaves the transcript untouched.
            if (gid >= 0 && msgId.isNotEmpty()) remove(groupKey(gid, sys), msgId)
        }

        "CHAT_DELETE" -> {
            // The peer deleted a message for both sides: drop it from our transcript.
            val msgId = json.optString("msgId").takeIf { it.isNotEmpty() } ?: return
            remove(sender, msgId)
        }

        "CHAT_EDIT" -> {
            // The peer edited a message: replace its text and mark it edited.
            val msgId = json.optString("msgId")
            val newText = json.optString("text")
            // An empty text is never applied, so an edit cannot blank a message.
            if (msgId.isNotEmpty() && newText.isNotEmpty()) {
                update(sender, msgId) { m -> m.copy(text = newText, edited = true) }
            }
        }

        "GROUP_EDIT" -> {
            // Same, for a group message.
            val gid = json.optInt("groupId", -1)
            val msgId = json.optString("msgId")
            val newText = json.optString("text")
            if (gid >= 0 && msgId.isNotEmpty() && newText.isNotEmpty()) {
                val key = groupKey(gid, sys)
                update(key, msgId) { m -> m.copy(text = newText, edited = true) }
            }
        }

        "CHAT_REACTION" -> {
            val msgId = json.optString("msgId"); val emoji = json.optString("text")
            if (msgId.isNotEmpty()) update(sender, msgId) {
                // An empty emoji clears the peer's reaction; a one-to-one message holds a single
                // peerReaction, so a new one replaces the old.
                it.copy(peerReaction = emoji.ifEmpty { null })
            }
        }

        "LOCATION_UPDATE" -> {
            val msgId = json.optString("msgId")
            // A non-negative groupId routes the frame to the group transcript, otherwise to the
            // sender's chat. LOCATION_STOP and the poll pin frames use the same routing.
            val conv = json.optInt("groupId", -1).takeIf { it >= 0 }?.let { groupKey(it, sys) } ?: sender
            if (msgId.isNotEmpty() && json.has("latitude")) {
                update(conv, msgId) {
                    it.copy(latitude = json.optDouble("latitude"), longitude = json.optDouble("longitude"))
                }
            }
        }

        "LOCATION_STOP" -> {
            val conv = json.optInt("groupId", -1).takeIf { it >= 0 }?.let { groupKey(it, sys) } ?: sender
            val msgId = json.optString("msgId").takeIf { it.isNotEmpty() }
            // Only locationEnded changes; the coordinates stay as last updated.
            if (msgId != null) update(conv, msgId) { it.copy(locationEnded = true) }
        }

        "CHAT_CLEAR" -> {
            // Peer cleared the 1:1 chat → clear our incoming messages from them (keep our sent ones).
            val msgs = transcript(sender)
            // removeAll returns true only if something was removed, so an unchanged transcript is
            // neither saved nor republished; our own and system messages are kept.
            if (msgs.removeAll { !it.mine && !it.system }) {
                ChatStore.save(sender, msgs)
                // toList hands observers a copy rather than the mutable transcript list.
                if (activeChat.value?.peerId == sender) messages.value = msgs.toList()
            }
        }

        "CHAT_CLOSE" -> {
            // The peer ended the chat.
            val active = activeChat.value
            if (active != null && active.peerId == sender) {
                val name = active.name.ifEmpty { "Peer" }
                // Read before endChat().
                val wasRequestChat = chatVisibilitySuppressed
                // endChat runs whatever the chat's status, so this also covers a WAITING request
                // of ours that the peer dropped.
                endChat()
                restoreNearbyVisibility() // ending the chat → resume nearby discovery
                notices.tryEmit("$name closed the chat")
                // The friend offer uses the fields of the snapshot taken before endChat.
                if (wasRequestChat) presentFriendOffer(active.peerId, active.name)
            }
            // The peer withdrew a request that is being shown to us.
            val inc = incoming.value
            // The three checks are independent, so one CHAT_CLOSE can clear the active chat, an
            // incoming request and a pending accept from the same peer.
            if (inc != null && inc.peerId == sender) {
                incoming.value = null
                notices.tryEmit("${inc.name.ifEmpty { "Peer" }} canceled the Chat")
            }
            // The peer withdrew a request we accepted but that wasn't confirmed yet.
            val pend = pendingAccept
            if (pend != null && pend.peerId == sender) {
                // Clearing the job and pendingAccept here means a later CHAT_ACCEPT_ACK from this
                // peer finds nothing to open.
                pendingAcceptJob?.cancel(); pendingAcceptJob = null; pendingAccept = null
                notices.tryEmit("${pend.name.ifEmpty { "This Peer" }} cancelled the Chat request")
            }
        }

        // A poll changed: let observers refresh it.
        "POLL_UPDATE" -> {
            val pid = json.optInt("pollId", 0).takeIf { it > 0 }
            // Observers are told only the poll id and reload it themselves.
            if (pid != null) PollUpdates.emit(pid)
        }
        "POLL_PIN" -> {
            val pid = json.optInt("pollId", 0).takeIf { it > 0 } ?: return
            // Example: a pinnedUntil of 90.25 becomes 90250 below, and toLong drops any fraction
            // of a millisecond.
            val until = json.optDouble("pinnedUntil", 0.0)
            // A missing, zero or negative pinnedUntil drops the frame.
            if (until <= 0.0) return
            val conv = json.optInt("groupId", -1).takeIf { it >= 0 }?.let { groupKey(it, sys) } ?: sender
            // The poll's message is looked up in the resolved conversation to supply its id and
            // senderCode for the pin.
            val msg = transcript(conv).firstOrNull { it.pollId == pid }
            // pinnedUntil is in seconds; the pin keeps milliseconds.
            setPinnedPoll(
                conv,
                PinnedPollRef(pid, msg?.id ?: "", json.optString("text"), (until * 1000).toLong(), false, msg?.senderCode),
            )
        }
        "POLL_UNPIN" -> {
            val pid = json.optInt("pollId", 0).takeIf { it > 0 }
            if (pid != null) {
                val conv = json.optInt("groupId", -1).takeIf { it >= 0 }?.let { groupKey(it, sys) } ?: sender
                // Only the pin with this poll id is cleared in the resolved conversation.
                clearPinnedPoll(conv, pid)
            }
        }
    }
}
