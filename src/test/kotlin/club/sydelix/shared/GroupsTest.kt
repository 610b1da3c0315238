/*
 * Tests group management with Alice on the engine and other members as relay sockets on a default
 * server and on a second server. Helpers build `groupId` payloads, wait for a given GROUP_UPDATED
 * change, and flatten history events into comparable strings. The tests check three things: what
 * reaches other members, what the stub server's group records hold, and what Alice sees as
 * notices, transcripts and history. The third test adds a second system, delays its group load by
 * refusing Alice on the default server, and routes that system's group frames into a separate
 * conversation key.
 */
package club.sydelix.shared

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.StubGroup

/** Job 11: Alice is the library (Engine.start); Bob, Carol and Dan are relay sockets. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GroupsTest {
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol")
    /**
     * A second server where Alice has the id `alice-w`, used for the second-system groups.
     */
    private val work = TestWorld.server("alice-w" to "AliceW", "dan-id" to "Dan")
    private val notices = CopyOnWriteArrayList<String>()

    @BeforeAll
    fun up() {
        TestWorld.login(server, "alice-id", "Alice")
        Engine.start()
        // The collector runs in `ChatManager.scope`, so notices are recorded for all tests.
        ChatManager.scope.launch { ChatManager.notices.collect { notices.add(it) } }
        assertTrue(TestWorld.waitFor { server.sockets.containsKey("alice-id") })
    }

    @AfterAll
    fun down() { Engine.stop(); server.stop(); work.stop() }

    private fun gid(id: Int) = JSONObject().put("groupId", id)
    /**
     * Reads GROUP_UPDATED frames until one has the wanted `groupChange` and skips the others; if
     * `next` returns null the sequence ends and `first` throws.
     */
    private fun PeerSocket.change(c: String) =
        generateSequence { next("GROUP_UPDATED") }.first { it.optString("groupChange") == c }
    /**
     * Each event becomes `kind:name:action`, with a missing action written as an empty string,
     * e.g. `GROUP_MEMBER_REMOVED:Hikers:Bob`.
     */
    private fun timeline() = HistoryStore.events.value.map { "${it.kind}:${it.name}:${it.action.orEmpty()}" }

    @Test
    fun aGroupIsMadeOnTheServerAndItsChangesReachEveryMember() {
        val bob = PeerSocket(server, "bob-id")
        val carol = PeerSocket(server, "carol-id")
        var id = -1
        // The member list includes Alice herself and an empty id; the checks below expect invites
        // only for Bob and Carol, and the callback records the new id.
        GroupManager.create("Hikers", listOf("bob-id", "carol-id", "alice-id", "")) { id = it }
        val invite = bob.next("GROUP_INVITE")!!
        assertEquals("Alice" to "Hikers", invite.optString("text") to invite.optString("groupName"))
        carol.next("GROUP_INVITE")!!
        assertTrue(TestWorld.waitFor { id > 0 && GroupManager.groups.value.any { it.id == id } })
        // Right after creation, only Alice is a member on the server; the others are pending.
        assertEquals(setOf("alice-id"), server.groups[id]!!.members)
        assertEquals(listOf("bob-id", "carol-id"), PendingInvites.pending(id, null).map { it.uuid })
        assertEquals("You created this Group", ChatManager.transcript("group-$id").single().text)

        // Bob joins and learns Carol is still invited; Carol declines.
        server.groups[id]!!.members.add("bob-id")
        bob.send("GROUP_JOIN", "alice-id", gid(id).put("text", "Bob"))
        // Bob's join prompts an `invited` update to him that lists Carol as still pending.
        assertEquals("carol-id", bob.change("invited").getJSONArray("pendingUuids").getString(0))
        carol.send("GROUP_REJECT", "alice-id", gid(id).put("text", "Carol"))
        assertTrue(TestWorld.waitFor { PendingInvites.pending(id, null).isEmpty() })
        assertTrue(TestWorld.waitFor { notices.containsAll(listOf("Bob joined Hikers", "Carol declined your group invite")) })

        // Inviting again, or re-sending, shows Carol as invited here and at every member.
        GroupManager.inviteMore(id, "Hikers", listOf("carol-id"))
        carol.next("GROUP_INVITE")!!
        bob.change("invited")
        GroupManager.resendInvite(GroupManager.groups.value.first { it.id == id }, "carol-id")
        carol.next("GROUP_INVITE")!!
        assertEquals("carol-id", bob.change("invited").getJSONArray("pendingUuids").getString(0))
        // Inviting and re-sending both keep Carol as one pending entry, not two.
        assertEquals(listOf("carol-id"), PendingInvites.pending(id, null).map { it.uuid })

        GroupManager.updateAbout(id, "  Walks on Sundays ")
        // The about text is trimmed before it is stored locally and on the server.
        assertEquals("Walks on Sundays", GroupManager.groups.value.first { it.id == id }.about)
        bob.change("about")
        assertEquals("Walks on Sundays", server.groups[id]!!.about)

        GroupManager.removeMember(id, "Hikers", "bob-id", "Bob")
        assertEquals(id, bob.next("GROUP_REMOVED")!!.optInt("groupId"))
        assertTrue(TestWorld.waitFor { "bob-id" !in server.groups[id]!!.members })

        // Deleting on the server tells the members left (Carol, who joined meanwhile).
        server.groups[id]!!.members.add("carol-id")
        GroupManager.delete(id)
        assertEquals(id, carol.next("GROUP_DELETED")!!.optInt("groupId"))
        assertNull(server.groups[id])
        assertTrue(GroupManager.groups.value.none { it.id == id })
        // The history holds create, invite, removal (with Bob as its action) and delete, each
        // under the group's name.
        assertTrue(TestWorld.waitFor {
            timeline().containsAll(listOf("GROUP_CREATED:Hikers:", "GROUP_INVITED:Hikers:", "GROUP_MEMBER_REMOVED:Hikers:Bob", "GROUP_DELETED:Hikers:"))
        })
        bob.close(); carol.close()
    }

    @Test
    fun invitesAreJoinedOrDeclinedAndMembersLeaveOrAreRemoved() {
        val bob = PeerSocket(server, "bob-id")
        // Group 40 exists only on the server, owned by Bob, before any invite.
        server.groups[40] = StubGroup(40, "Books", "bob-id").apply { members.add("bob-id") }
        bob.send("GROUP_INVITE", "alice-id", gid(40).put("text", "Bob").put("groupName", "Books"))
        assertTrue(TestWorld.waitFor { ChatManager.transcript("bob-id").any { it.groupInvite && it.groupId == 40 } })
        GroupManager.acceptInvite("bob-id", "Bob", 40, "Books")
        // Accepting sends the welcome message before the join frame, and Bob reads them in that
        // order.
        assertEquals("Welcome Alice to Books", bob.next("GROUP_MESSAGE")!!.optString("text"))
        assertEquals("Alice", bob.next("GROUP_JOIN")!!.optString("text"))
        assertTrue("alice-id" in server.groups[40]!!.members)
        // The chat opens last, after the join is sent.
        assertTrue(TestWorld.waitFor { ChatManager.activeChat.value?.peerId == "group-40" })
        // The invite card is replaced by a plain "You joined" line.
        assertTrue(ChatManager.transcript("bob-id").any { it.text == "You joined Books" && !it.groupInvite })

        // Another member's change makes us reload.
        server.groups[40]!!.about = "Novels"
        // Bob's frame only tells Alice something changed; the new about text comes from reloading
        // the server.
        bob.send("GROUP_UPDATED", "group-40", gid(40).put("groupChange", "about"))
        assertTrue(TestWorld.waitFor { GroupManager.groups.value.any { it.id == 40 && it.about == "Novels" } })

        GroupManager.leave(40)
        // Leaving sends a `left` update followed by a goodbye message.
        bob.change("left")
        assertEquals("Alice left the Group", bob.next("GROUP_MESSAGE")!!.optString("text"))
        assertTrue(TestWorld.waitFor { "alice-id" !in server.groups[40]!!.members })
        assertNull(ChatManager.activeChat.value)

        // A group gone meanwhile, and a declined invite.
        bob.send("GROUP_INVITE", "alice-id", gid(41).put("text", "Bob").put("groupName", "Gone"))
        assertTrue(TestWorld.waitFor { ChatManager.transcript("bob-id").any { it.groupInvite && it.groupId == 41 } })
        GroupManager.acceptInvite("bob-id", "Bob", 41, "Gone")
        assertTrue(TestWorld.waitFor { "Gone doesn't exist anymore" in notices })
        // The failed accept removes the invite card for 41.
        assertTrue(ChatManager.transcript("bob-id").none { it.groupId == 41 })
        // Declining needs no earlier invite frame; GROUP_REJECT is still sent.
        GroupManager.rejectInvite("bob-id", 42, "Chess")
        assertEquals(42, bob.next("GROUP_REJECT")!!.optInt("groupId"))

        // Removed by the owner's frame, or the group deleted on the server.
        for (g in 43..44) server.groups[g] = StubGroup(g, "Team$g", "bob-id").apply { members.addAll(listOf("bob-id", "alice-id")) }
        GroupManager.load()
        assertTrue(TestWorld.waitFor { GroupManager.groups.value.count { it.id in 43..44 } == 2 })
        bob.send("GROUP_REMOVED", "alice-id", gid(43).put("groupName", "Team43"))
        // Group 44 is deleted through the stub server's `delete_group` answer with Bob's id, not
        // through a frame from Bob.
        server.answer("delete_group", JSONObject().put("uuid", "bob-id").put("group_id", 44))
        assertTrue(TestWorld.waitFor { GroupManager.groups.value.none { it.id in 43..44 } })
        assertTrue(TestWorld.waitFor { notices.containsAll(listOf("You were removed from the group", "The group was deleted")) })
        // `GROUP_LEFT:Books` comes from the earlier `leave` in this test.
        assertTrue(TestWorld.waitFor { timeline().containsAll(listOf("GROUP_REMOVED_ME:Team43:", "GROUP_DELETED:Team44:", "GROUP_LEFT:Books:")) })
        bob.close()
    }

    @Test
    fun aSecondSystemsGroupsLoadBesideTheDefaultsAfterAFailedLoad() {
        // Both servers use group id 60, so only the system suffix in the key tells them apart.
        server.groups[60] = StubGroup(60, "Home", "alice-id").apply { members.add("alice-id") }
        work.groups[60] = StubGroup(60, "Crew", "dan-id").apply { members.addAll(listOf("dan-id", "alice-w")) }
        val sys = PeersClubSystems.add("Work", TestWorld.base(work))
        PeersClubSystems.setPeerId(sys.id, "alice-w")
        // The default server refuses us for a while: the load is retried after 1 s, 2 s, ...
        val alice = server.users.remove("alice-id")!!
        GroupManager.load()
        // Sleeping past the first retry shows that the failed load added no group 60 from either
        // system.
        Thread.sleep(1_200)
        assertTrue(GroupManager.groups.value.none { it.id == 60 })
        server.users["alice-id"] = alice
        // The default group keeps key `group-60`, and the second system's gets `group-60@<system
        // id>`.
        assertTrue(TestWorld.waitFor { GroupManager.groups.value.map { it.key }.containsAll(listOf("group-60", "group-60@${sys.id}")) })
        assertEquals("Work", GroupManager.groups.value.first { it.systemId == sys.id }.systemName)

        // What arrives over the second relay lands in that system's group conversation.
        val banners = CopyOnWriteArrayList<String>()
        // Records banners in place of posting them; together with the background flag below, this
        // lets the test count them.
        ChatNotifier.postBanner = { a, b, c, _ -> banners.add("$a|$b|$c") }
        AppFocus.isForeground = false
        assertTrue(TestWorld.waitFor { work.sockets.containsKey("alice-w") })
        val dan = PeerSocket(work, "dan-id")
        val key = "group-60@${sys.id}"
        // Sends a message, a system line, an edit, a reaction and a delete in that order; only m1
        // should survive, edited and reacted to.
        dan.send("GROUP_MESSAGE", "group-60", gid(60).put("text", "Hi crew").put("msgId", "m1").put("senderName", "Dan"))
        dan.send("GROUP_MESSAGE", "group-60", gid(60).put("text", "Dan renamed the group").put("msgId", "m2").put("groupSystem", true))
        dan.send("GROUP_EDIT", "group-60", gid(60).put("msgId", "m1").put("text", "Hi all"))
        dan.send("GROUP_REACTION", "group-60", gid(60).put("msgId", "m1").put("text", "👍").put("senderName", "Dan"))
        dan.send("GROUP_DELETE", "group-60", gid(60).put("msgId", "m2"))
        assertTrue(TestWorld.waitFor { ChatManager.transcript(key).singleOrNull()?.let { it.edited && it.groupReactions.isNotEmpty() } == true })
        val m = ChatManager.transcript(key).single()
        assertEquals(listOf("Hi all", "Dan", "👍"), listOf(m.text, m.senderName, m.groupReactions.single().emoji))
        // The second system's conversation has one unread message.
        assertEquals(1, ChatManager.unread.value[key])
        // Exactly one banner is posted, and it names the second system's group, Crew.
        assertTrue(banners.single().contains("Crew"))
        // The default system's `group-60` stays empty, so no frame crossed between systems.
        assertTrue(ChatManager.transcript("group-60").isEmpty())
        dan.send("GROUP_CLEAR", "group-60", gid(60))
        // Clearing empties the transcript and removes its unread entry altogether, rather than
        // setting it to zero.
        assertTrue(TestWorld.waitFor { ChatManager.transcript(key).isEmpty() && ChatManager.unread.value[key] == null })
        dan.close()
    }
}
