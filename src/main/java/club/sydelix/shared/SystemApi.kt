package club.sydelix.shared

import org.json.JSONObject

/**
 * Talks to peers.club systems other than the default one: friends and peer
 * lookups are asked of every active registered system besides the default.
 */
object SystemApi {

    /**
     * Outcome of asking the other systems for a peer. A network failure is kept
     * apart from a definitive "not found" so callers don't confuse the two.
     */
    sealed class Lookup {
        data class Found(val profile: PeersApi.PeerProfile) : Lookup()
        /** Definitive answer: no asked system knows this uuid. */
        object NotFound : Lookup()
        /** Couldn't ask—not a statement about the peer. */
        object TransportFailure : Lookup()
    }

    /**
     * `/friends` from every active registered system other than the default
     * one, profiles merged and deduped across systems. Each friend gets its
     * system noted so later sends route correctly.
     */
    suspend fun friendsFromOtherSystems(): List<PeersApi.PeerProfile> {
        val friends = ArrayList<PeersApi.PeerProfile>()
        val seen = HashSet<String>()
        for (system in PeersClubSystems.activeRegisteredOthers()) {
            // A system that throws or answers null is skipped and the rest are still asked, so the
            // merged list can be partial without any sign of it.
            val json = runCatching {
                PeersApi.postAt(system.url, "friends", JSONObject().put("uuid", system.peerId))
            }.getOrNull() ?: continue
            // A reply without a friends array adds nothing from that system.
            val arr = json.optJSONArray("friends") ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val uuid = o.optString("uuid")
                // Skips friends with no uuid. The set spans all systems, so a uuid listed by
                // several systems is kept only from the first one asked, and later copies don't
                // touch its key, mute flag or noted system.
                if (uuid.isEmpty() || !seen.add(uuid)) continue
                ChatManager.notePeerSystem(uuid, system.id)
                // The friend's E2EE key rides the same response; store it so
                // chatting with this friend can be end-to-end encrypted.
                o.optString("e2ee_pub").takeIf { it.isNotEmpty() }
                    ?.let { E2ee.storePeerKey(it, uuid) }
                // Mute flags adopted from the response.
                if (o.has("muted")) ContactMute.adopt(mapOf(uuid to o.optBoolean("muted")))
                val name = o.optString("name")
                // Falls back to the display name when no account name is sent.
                val accountName = o.optString("account_name").ifEmpty { name }
                friends.add(PeersApi.PeerProfile(
                    uuid, name, o.optString("about_me"),
                    o.optString("image_data").takeIf { it.isNotEmpty() },
                    accountName,
                    system.name, system.id,
                ))
            }
        }
        // Ordered by system as listed by activeRegisteredOthers, then by each reply's order.
        return friends
    }

    /**
     * Resolve one peer: first on its already known system, then (when the
     * default system is active and [myId] is set) on the default system, then
     * on the other active systems in order. [Lookup.TransportFailure] when some
     * other system couldn't be reached and none found the peer;
     * [Lookup.NotFound] otherwise.
     */
    suspend fun resolvePeerDetailed(uuid: String, myId: String): Lookup {
        // A contact already known to live on another system resolves from
        // that system alone.
        ChatManager.knownSystem(uuid)?.let { return lookupOn(it, uuid) }
        if (PeersClubSystems.defaultActive() && myId.isNotEmpty()) {
            // A failed or empty answer from the default system isn't counted as a transport
            // failure; resolution just moves on to the other systems.
            PeersApi.getPeer(uuid, myId).getOrNull()?.let { return Lookup.Found(it) }
        }
        var transportFailure = false
        for (system in PeersClubSystems.activeRegisteredOthers()) {
            when (val r = lookupOn(system, uuid)) {
                // Noting the system and storing the E2EE key is lookupOn's job.
                is Lookup.Found -> return r
                Lookup.TransportFailure -> transportFailure = true
                Lookup.NotFound -> Unit
            }
        }
        // TransportFailure wins only when nothing was found and at least one system couldn't be
        // asked; NotFound means every asked system answered.
        return if (transportFailure) Lookup.TransportFailure else Lookup.NotFound
    }

    /** Convenience: just the found profile, [resolvePeerDetailed] semantics. */
    suspend fun resolvePeer(uuid: String, myId: String): PeersApi.PeerProfile? =
        (resolvePeerDetailed(uuid, myId) as? Lookup.Found)?.profile

    /**
     * One other system's `/peer` answer for a uuid, mapped to [Lookup]
     * (`success:false` = NotFound; failed request = TransportFailure). A found
     * peer gets this system noted as its system.
     */
    private suspend fun lookupOn(system: PeersClubSystem, uuid: String): Lookup {
        val json = runCatching {
            PeersApi.postAt(system.url, "peer",
                JSONObject().put("uuid", uuid).put("caller_uuid", system.peerId))
        }.getOrNull() ?: return Lookup.TransportFailure
        // A missing success field reads as false, so it maps to NotFound.
        if (!json.optBoolean("success")) return Lookup.NotFound
        ChatManager.notePeerSystem(uuid, system.id)
        // The peer's E2EE key rides the response so encryption works as soon
        // as the profile resolves.
        json.optString("e2ee_pub").takeIf { it.isNotEmpty() }
            ?.let { E2ee.storePeerKey(it, uuid) }
        return Lookup.Found(
            PeersApi.PeerProfile(
                uuid = uuid,
                name = json.optString("name"),
                aboutMe = json.optString("about_me"),
                imageBase64 = json.optString("image_data").takeIf { it.isNotEmpty() },
                systemName = system.name,
                systemId = system.id,
            ),
        )
    }
}
