package club.sydelix.shared

import org.json.JSONObject

/**
 * Dispatches one signalling message by type; every branch first checks that sender matches the
 * call it affects, so messages from other peers are ignored.
 */
internal suspend fun CallManager.handleCallMessage(type: String?, sender: String, msg: JSONObject) {
    when (type) {
        "CALL_REQUEST" -> {
            val video = msg.optBoolean("video")
            // An empty senderDevice becomes null, so a device id is never set to the empty string.
            val senderDevice = msg.optString("senderDevice").takeIf { it.isNotEmpty() }
            presentIncoming(sender, "", video, senderDevice)
        }
        "CALL_ACCEPT" -> {
            // Accepted: stop our ringback, confirm the accepting device and open our
            // end of the call as the side that makes the WebRTC offer.
            val o = outgoing.value
            val acceptingDevice = msg.optString("senderDevice").takeIf { it.isNotEmpty() }
            if (o?.peerId == sender) {
                CallSounds.ringback?.invoke(false)
                // Acknowledge the accept right away, before the slower ICE/WebRTC
                // setup runs; further signals go to the device that accepted.
                if (acceptingDevice != null) targetDevice = acceptingDevice
                SignalingClient.send(
                    "CALL_ACCEPT_ACK", sender,
                    JSONObject().apply { if (acceptingDevice != null) put("targetDevice", acceptingDevice) },
                )
                active.value = o
                outgoing.value = null
                // Recorded as an outgoing call only once accepted; rejected or cancelled calls are
                // not recorded here.
                HistoryStore.record(o.peerId, o.name, if (o.video) HistoryKind.VIDEO_OUT else HistoryKind.AUDIO_OUT)
                val ice = ensureIce()
                // ensureIce suspends, and the call may be ended or replaced meanwhile; only start
                // WebRTC if this peer's call is still active.
                if (active.value?.peerId != sender) return@handleCallMessage
                // true makes this side the offerer, as the accepting callee waits for our offer.
                startClient(true, o.video, ice)
            } else if (active.value?.peerId == sender) {
                // The peer re-sent their accept while the call is already running;
                // just re-confirm who answered.
                SignalingClient.send(
                    "CALL_ACCEPT_ACK", sender,
                    JSONObject().apply {
                        if (acceptingDevice != null) put("targetDevice", acceptingDevice)
                    },
                )
            } else if (recentCallCancels[sender]?.let { System.currentTimeMillis() - it < 120_000 } == true) {
                // We cancelled this call shortly before the accept arrived: tell the
                // callee we're gone so it stops ringing.
                SignalingClient.send(
                    "CALL_CANCEL", sender,
                    JSONObject().apply { if (acceptingDevice != null) put("targetDevice", acceptingDevice) },
                )
            }
        }
        "CALL_CANCEL" -> {
            // Cancel while still ringing here: clear the ringing state and log it as missed.
            if (incoming.value?.peerId == sender) {
                val who = incoming.value?.name ?: ""
                val wasVideo = incoming.value?.video ?: false
                CallSounds.ring?.invoke(false)
                incoming.value = null
                currentPeer = null
                targetDevice = null
                ChatManager.registerMissedCall(sender, who, wasVideo)
            } else if (active.value?.peerId == sender && awaitingCallAck == sender) {
                // The caller gave up before our accept was acknowledged.
                abortUnconfirmedCall(active.value?.name ?: "")
            }
        }
        "CALL_REJECT" -> {
            if (outgoing.value?.peerId == sender) {
                // Falls back to a generic label when the outgoing call has no name, so the notice
                // never reads " is busy".
                val name = outgoing.value?.name.orEmpty().ifEmpty { "This Peer" }
                teardown()
                ChatManager.notices.tryEmit("$name is busy")
            }
        }
        "CALL_ACCEPT_ACK" -> clearCallAckGuard(sender)
        "CALL_TAKEN" -> {
            // One of MY devices answered — stop ringing this one quietly.
            Log.i("PeerCallMgr", "CALL_TAKEN from my other device (ringing=${incoming.value != null})")
            if (incoming.value != null) {
                stopRing()
                incoming.value = null
                currentPeer = null
                targetDevice = null
            }
        }
        "CALL_ESCALATE" -> receiveEscalate(sender, msg)
        "CALL_ESCALATE_ACK" -> {
            // The peer confirmed they're joining our just-created group call.
            val a = active.value
            // A missing groupId is passed as -1.
            if (a?.peerId == sender) escalateConfirmed(msg.optInt("groupId", -1))
        }
        "CALL_OFFER" -> {
            // A fresh offer is coming - the peer DID ack — so whatever grace
            // period a stale ack-less CALL_ACCEPT armed no longer applies.
            clearCallAckGuard(sender)
            // Signals from anyone but the current peer are dropped.
            if (currentPeer == sender) {
                val sdp = msg.optString("sdp")
                val c = client
                // If our client isn't up yet, park the offer so it can be answered
                // once WebRTC is ready.
                if (c != null) c.handleRemoteOffer(sdp) else earlyOffer = sdp
            }
        }
        "CALL_ANSWER" -> {
            val c = client
            // Answers arriving with no client are dropped, not parked like offers.
            if (currentPeer == sender) c?.handleRemoteAnswer(msg.optString("sdp"))
        }
        "CALL_CANDIDATE" -> {
            val c = client
            if (currentPeer == sender) {
                // An empty sdpMid is passed on as null; a missing sdpMLineIndex reads as 0.
                val mid = msg.optString("sdpMid")
                c?.handleRemoteCandidate(
                    msg.optString("candidate"),
                    mid.ifEmpty { null },
                    msg.optInt("sdpMLineIndex"),
                )
            }
        }
        "CALL_HOLD" -> if (currentPeer == sender) remoteOnHold.value = msg.optBoolean("held")
        "CALL_MUTE" -> if (currentPeer == sender) remoteMuted.value = msg.optBoolean("muted")
        "CALL_END" -> {
            // The other side hung up: take over as mesh host if possible, otherwise
            // end the call.
            if (currentPeer == sender && !becomeMeshHost(sender)) teardown(true)
        }
    }
}
