/*
 * Handles one group-call signaling message by its type, using the shared GroupCallManager state:
 * the session, the incoming ring, the roster, the invited set, the per-member device map and the
 * peer connections. First it records or checks the sender's device, and a leave sent from a
 * member's other device is dropped. Accept, reject and leave grow or shrink the roster, and the
 * call is torn down once no other member and no invitee remain. Offer, answer and candidate
 * messages pass SDP and ICE data to a per-member connection, and roster messages reconcile
 * membership before connectMesh runs.
 */
package club.sydelix.shared

import org.json.JSONObject

/**
 * Handles an incoming group-call control message (`GROUP_CALL_*`).
 */
fun handleGroupCallMessage(json: JSONObject, type: String, sender: String, sysId: String?) {
    // gid falls back to -1 when groupId is absent, and an empty senderDevice becomes null so that
    // the whole device check below is skipped.
    val gid = json.optInt("groupId", -1)
    val senderDevice = json.optString("senderDevice").ifEmpty { null }

    if (senderDevice != null) {
        // For any type other than TAKEN and LEAVE, the sender's device is stored as its in-call
        // device, which later LEAVE messages are compared against.
        when (type) {
            "GROUP_CALL_TAKEN" -> Unit // no updates of the presumed device
            "GROUP_CALL_LEAVE" -> {
                val activeDevice = GroupCallManager.memberDevices[sender]
                // A LEAVE is dropped only when a device is already on record for the sender and it
                // differs. For example, with device A recorded, a LEAVE from device B is ignored,
                // while a LEAVE from an unrecorded sender goes through.
                if (activeDevice != null && activeDevice != senderDevice) {
                    Log.i("PeerGroupCallMgr", "GROUP_CALL_LEAVE from ${sender.take(6)}'s other device ${senderDevice.take(8)} " +
                        "(in call: ${activeDevice.take(8)}) — ignored")
                    return
                }
            }
            else -> GroupCallManager.memberDevices[sender] = senderDevice
        }
    }

    // Every message except ICE candidates is logged.
    if (type != "GROUP_CALL_CANDIDATE") {
        Log.i("PeerGroupCallMgr", "$type from ${sender.take(6)} gid=$gid " +
            "(roster=${GroupCallManager.roster.size} conns=${GroupCallManager.connections.size} " +
            "ringing=${GroupCallManager.incoming.value != null} inCall=${GroupCallManager.session.value != null})")
    }

    when (type) {
        "GROUP_CALL_REQUEST" -> GroupCallManager.presentIncoming(
            groupId = gid,
            groupName = json.optString("groupName"),
            fromId = sender,
            fromName = json.optString("text"),
            video = json.optBoolean("video"),
            systemId = sysId,
            adhoc = json.optBoolean("adhoc"),
            names = json.optJSONObject("participantNames")?.let { n ->
                n.keys().asSequence().associateWith { n.optString(it) }
            } ?: emptyMap(),
            fromDevice = senderDevice
        )

        "GROUP_CALL_ACCEPT" -> {
            val s = GroupCallManager.session.value
            // An accept is refused with no session, for another group, or when we are not the
            // initiator and never invited the sender. If we cancelled this group less than 120 s
            // ago, the accepter is also told to leave.
            if (s == null || gid != s.groupId || (!s.isInitiator && sender !in GroupCallManager.invited)) {
                // a call we cancelled recently: tell the accepter to leave
                if (GroupCallManager.recentGroupCancels[gid]?.let { System.currentTimeMillis() - it < 120_000 } == true) {
                    SignalingClient.send("GROUP_CALL_LEAVE", sender, JSONObject().put("groupId", gid))
                }
                return
            }
            if (sender in GroupCallManager.roster) return // already in the roster
            // The capacity check runs before the sender is removed from invited, so a refused
            // accepter stays pending.
            if (GroupCallManager.roster.size >= CallLimits.MAX_PARTICIPANTS) {
                SignalingClient.send("GROUP_CALL_BUSY", sender, JSONObject().put("groupId", gid))
                return // the sender stays in invited
            }
            // The accepter sends its display name in "text".
            json.optString("text").takeIf { it.isNotEmpty() }?.let { nm ->
                GroupCallManager.memberNames.value += (sender to nm)
            }
            // The roster update comes first so that broadcastRoster and connectMesh both see the
            // new member.
            GroupCallManager.roster.add(sender)
            GroupCallManager.invited -= sender
            GroupCallManager.ringback.stop()
            GroupCallManager.broadcastRoster()
            GroupCallManager.connectMesh()
        }

        "GROUP_CALL_REJECT" -> {
            val s = GroupCallManager.session.value
            if (s == null || gid != s.groupId || (!s.isInitiator && sender !in GroupCallManager.invited)) return
            GroupCallManager.invited -= sender
            // Only our own id left in the roster and no pending invitees means the call is empty.
            if ((GroupCallManager.roster - GroupCallManager.myId).isEmpty() && GroupCallManager.invited.isEmpty()) {
                GroupCallManager.teardown() // nobody left in the call
            } else {
                // If only the 1:1 partner remains, collapse to a 1:1 call.
                GroupCallManager.collapseIfOnlyOneToOneLeft(GroupCallManager.memberNames.value[sender])
            }
        }

        "GROUP_CALL_LEAVE" -> {
            val inc = GroupCallManager.incoming.value
            if (inc != null && inc.groupId == gid) {
                // ts is read as seconds and compared against startedAt in milliseconds. For
                // example, with a ring started at 10_000 ms, ts 7.5 gives 7500 < 8000 and the
                // LEAVE is treated as stale. A missing ts of 0.0 never counts as stale.
                val leaveTs = json.optDouble("ts", 0.0)
                if (leaveTs > 0 && leaveTs * 1000 < ((GroupCallManager.incoming.value?.startedAt ?: 0L) - 2000)) {
                    Log.i("PeerGroupCallMgr", "GROUP_CALL_LEAVE older than the current ring — ignored")
                    return
                }
                // A matching LEAVE during ringing records a missed call, then stops and clears the
                // ring.
                GroupCallManager.recordMissed(inc)
                GroupCallManager.stopRing()
                GroupCallManager.incoming.value = null
                return
            }
            val waiting = GroupCallManager.awaitingRoster
            // If the ringer whose roster we are still waiting for leaves, the unconfirmed call is
            // aborted instead of going through the session path.
            if (waiting != null && gid == waiting.groupId && sender == waiting.fromId) {
                GroupCallManager.abortUnconfirmedGroupCall(waiting.fromName)
                return
            }
            val s = GroupCallManager.session.value
            if (s == null || gid != s.groupId) return
            GroupCallManager.invited -= sender
            GroupCallManager.removeParticipant(sender)
            // The session is read again after removeParticipant, and teardown happens only if a
            // session still exists and it is empty.
            if (GroupCallManager.session.value != null && (GroupCallManager.roster - GroupCallManager.myId).isEmpty() && GroupCallManager.invited.isEmpty()) {
                GroupCallManager.teardown()
            }
        }

        "GROUP_CALL_BUSY" -> {
            val s = GroupCallManager.session.value
            // Only a non-initiator joiner reacts to BUSY, by showing a notice and leaving.
            if (s != null && !s.isInitiator && gid == s.groupId) {
                ChatManager.notices.tryEmit("The group call is full")
                GroupCallManager.teardown()
            }
        }

        "GROUP_CALL_OFFER" -> {
            GroupCallManager.session.value ?: return
            if (gid != GroupCallManager.session.value?.groupId) return
            // Offers go through ensureConnection, whereas answers only reach an existing entry in
            // connections.
            GroupCallManager.ensureConnection(sender)?.handleRemoteOffer(json.optString("sdp"))
        }

        "GROUP_CALL_ANSWER" -> {
            GroupCallManager.session.value ?: return
            if (gid != GroupCallManager.session.value?.groupId) return
            GroupCallManager.connections[sender]?.handleRemoteAnswer(json.optString("sdp"))
        }

        "GROUP_CALL_CANDIDATE" -> {
            GroupCallManager.session.value ?: return
            if (gid != GroupCallManager.session.value?.groupId) return
            // Candidates also go through ensureConnection and are not dropped when there is no
            // entry in connections yet.
            GroupCallManager.ensureConnection(sender)?.handleRemoteCandidate(
                json.optString("candidate"), json.optString("sdpMid").ifEmpty { null }, json.optInt("sdpMLineIndex")
            )
        }

        "GROUP_CALL_ROSTER" -> {
            val s = GroupCallManager.session.value
            if (s == null || gid != s.groupId) return
            val fromAwaited = GroupCallManager.awaitingRoster?.groupId == s.groupId && GroupCallManager.awaitingRoster?.fromId == sender
            // A roster is accepted only from the awaited ringer, the session initiator or a
            // current roster member.
            if (!fromAwaited && sender != s.initiatorId && sender !in GroupCallManager.roster) return
            if (GroupCallManager.awaitingRoster?.groupId == s.groupId) {
                // the roster we were waiting for has arrived
                GroupCallManager.clearRosterGuard()
            }
            // Fill in names we don't have yet.
            json.optJSONObject("participantNames")?.let { names ->
                val fresh = names.keys().asSequence()
                    .filter { it != GroupCallManager.myId && GroupCallManager.memberNames.value[it].isNullOrEmpty() }
                    .associateWith { names.optString(it) }
                // Names only fill gaps: our own id and any existing non-empty name are never
                // overwritten.
                if (fresh.isNotEmpty()) GroupCallManager.memberNames.value += fresh
            }
            json.optJSONArray("participants")?.let { arr ->
                val ids = (0 until arr.length()).map { arr.getString(it) }
                // A roster from the awaited ringer or the initiator replaces
                // ours; any other roster is merged into it.
                if (!s.isInitiator && (fromAwaited || sender == s.initiatorId)) {
                    // Replacing the roster drops members that this sender does not list, while the
                    // merge branch never removes anyone.
                    GroupCallManager.roster = ids.toMutableSet()
                } else {
                    GroupCallManager.roster.addAll(ids)
                }
                GroupCallManager.roster.add(GroupCallManager.myId) // we're in even if the sender's view lags
            }
            GroupCallManager.refreshAdhocTitle()
            // Fetch avatars for roster members we have no image for.
            GroupCallManager.fetchMissingImages(GroupCallManager.roster.toList())
            GroupCallManager.connectMesh()
        }

        "GROUP_CALL_MUTE" -> {
            val s = GroupCallManager.session.value
            if (s == null || gid != s.groupId) return
            // remoteMuted is a set, so a sender is added when muted is true and removed otherwise.
            // A missing field reads as false, which means unmuted.
            GroupCallManager.remoteMuted.value = if (json.optBoolean("muted")) GroupCallManager.remoteMuted.value + sender else GroupCallManager.remoteMuted.value - sender
        }

        "GROUP_CALL_CAMERA" -> {
            val s = GroupCallManager.session.value
            if (s == null || gid != s.groupId) return
            // Each CAMERA message overwrites the sender's entry, and a missing video field records
            // false.
            GroupCallManager.remoteCameras.value = GroupCallManager.remoteCameras.value + (sender to json.optBoolean("video"))
        }
    }
}
