/*
 * Checks ChatStore persistence: per-conversation save and load with image and document fields,
 * word search, export and merge import, a 200-message cap, and how bad blob ids and malformed
 * files are contained. Every test begins from clearAll, since the store keeps files under the
 * shared data folder. The search index is built asynchronously by ensureTextIndex and signals
 * through its callback. Later saves and removals keep it current without a rebuild.
 */
package club.sydelix.shared

import java.io.File
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ChatStoreTest {
    /**
     * Builds an incoming message by default; tests add the other fields with copy.
     */
    private fun msg(id: String, text: String, at: Long, mine: Boolean = false) = ChatMessage(id, text, mine, at)

    @BeforeEach
    fun wipe() = ChatStore.clearAll()

    @Test
    fun conversationsSurviveReloadWithBlobsAndSearchFindsWords() {
        val image = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))
        ChatStore.save("peer-a", listOf(
            msg("1", "Hello Garden party", 10, mine = true).copy(sent = true, read = true),
            msg("2", "", 20).copy(imageBase64 = image, docId = "d1", docName = "Plan.pdf", docSize = 7),
            msg("3", "draft", 30).copy(pending = true),
        ))
        // A key containing "@" is stored and listed like a peer key.
        ChatStore.save("group-4@sys", listOf(msg("9", "garden tools", 5)))

        val back = ChatStore.load("peer-a")
        // Pending messages are never written.
        assertEquals(listOf("1", "2"), back.map { it.id })
        assertTrue(back[0].mine && back[0].sent && back[0].read)
        assertEquals(image, back[1].imageBase64)
        assertEquals("Plan.pdf", back[1].docName)
        assertEquals(setOf("peer-a", "group-4@sys"), ChatStore.conversationKeys().toSet())

        val ready = CountDownLatch(1)
        // The callback runs once the index is ready; the latch waits for it up to 5 s.
        ChatStore.ensureTextIndex { ready.countDown() }
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        // Matching ignores case: "GARDEN" finds "Garden" in one conversation and "garden" in the
        // other.
        assertEquals(setOf("peer-a", "group-4@sys"), ChatStore.conversationsMatching(listOf("GARDEN")))
        // Every word must match, and document names count as text.
        assertEquals(setOf("peer-a"), ChatStore.conversationsMatching(listOf("garden", "plan.pdf")))
        // An empty query matches nothing rather than everything.
        assertEquals(emptySet<String>(), ChatStore.conversationsMatching(emptyList()))
        // A later save keeps the index current.
        ChatStore.save("peer-b", listOf(msg("5", "tulips", 1)))
        // "tulip" finds "tulips", so a partial word matches.
        assertEquals(setOf("peer-b"), ChatStore.conversationsMatching(listOf("tulip")))

        ChatStore.remove("peer-b")
        assertTrue(ChatStore.load("peer-b").isEmpty())
        assertEquals(emptySet<String>(), ChatStore.conversationsMatching(listOf("tulip")))
    }

    @Test
    fun exportThenImportMergesByIdKeepingLocalCopies() {
        ChatStore.save("peer-a", listOf(msg("1", "one", 10), msg("3", "three", 30)))
        val payload = ChatStore.archivePayload("peer-a")!!
        ChatStore.save("peer-c", listOf(msg("1", "local edit", 10), msg("2", "two", 20)))

        // Returns 2 although only id 3 is new, which equals the two messages in the payload; the
        // merged list is ordered 1, 2, 3.
        assertEquals(2, ChatStore.restoreMerge("peer-c", payload))
        val merged = ChatStore.load("peer-c")
        assertEquals(listOf("1", "2", "3"), merged.map { it.id })
        // On an id clash, the local copy wins over the imported one.
        assertEquals("local edit", merged[0].text)

        // An unparseable payload merges nothing and returns 0; exporting an unknown conversation
        // gives null.
        assertEquals(0, ChatStore.restoreMerge("peer-c", "not json".toByteArray()))
        assertNull(ChatStore.archivePayload("nobody"))
    }

    @Test
    fun capKeepsNewestAndBadFilesOrIdsStayContained() {
        // Saves 250 messages with at from 1 to 250; keeping the newest 200 leaves m51 to m250, so
        // the first is m51 (250 − 200 + 1).
        ChatStore.save("peer-a", (1..250).map { msg("m$it", "t$it", it.toLong()) })
        val kept = ChatStore.load("peer-a")
        assertEquals(200, kept.size)
        assertEquals("m51", kept.first().id)

        // A blob id that points outside its folder is not written there.
        val outside = File(DesktopPlatform.dataDir, "x.jpg")
        ChatStore.save("peer-b", listOf(msg("../x", "", 1).copy(imageBase64 = "AQID")))
        assertFalse(outside.exists())
        // The message itself is kept, but without its image.
        assertNull(ChatStore.load("peer-b").single().imageBase64)

        // One malformed entry discards the whole conversation.
        File(DesktopPlatform.dataDir, "chats/peer-d.json").writeText("""[{"id":"1"}]""")
        assertTrue(ChatStore.load("peer-d").isEmpty())

        ChatStore.clearAll()
        assertTrue(ChatStore.conversationKeys().isEmpty())
    }
}
