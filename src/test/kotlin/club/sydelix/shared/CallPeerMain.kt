package club.sydelix.shared

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stubs.ApiStub

/**
 * The other user of the call tests, as a process of its own (a real call needs two library
 * instances): logs in as `<base> <id> <name>`, answers every call, prints what it sees, leaves
 * the group call on a "leave" line, calls on a "call <id> <name>" line, starts a group call on a
 * "group <id> <name>" line and exits when its input closes.
 */
fun main(args: Array<String>) {
    val (base, id, name) = args
    // The friend code is the uppercased name.
    Identity.save(id, name, name.uppercase())
    Identity.saveServerBase(base)
    Engine.start()
    val scope = CoroutineScope(Dispatchers.Main)
    // Every incoming call or group call is accepted at once.
    scope.launch { CallManager.incoming.filterNotNull().collect { CallManager.acceptIncoming() } }
    scope.launch { GroupCallManager.incoming.filterNotNull().collect { GroupCallManager.acceptIncoming() } }
    // Prints connected=null when there is no active call; tests wait for these exact lines.
    scope.launch { CallManager.active.collect { println("connected=${it?.connected}") } }
    scope.launch { CallManager.remoteMuted.collect { println("remoteMuted=$it") } }
    scope.launch { CallManager.remoteOnHold.collect { println("remoteOnHold=$it") } }
    scope.launch { GroupCallManager.connectedIds.collect { println("group=${it.sorted()}") } }
    scope.launch { ChatManager.notices.collect { println("notice=$it") } }
    CallSounds.ringback = { println("ringback=$it") }
    // "ready" is printed only once the relay socket is up. The parent also waits for the server to
    // register it.
    while (!SignalingClient.getSocketConnected()) Thread.sleep(50)
    println("ready")
    // readLine returns null at end of input, which ends the loop. Each command is launched on Main
    // and not awaited.
    generateSequence(::readLine).map { it.split(" ") }.forEach { w ->
        scope.launch {
            // Any first word other than leave or group is a call, which needs w[1] and w[2].
            when (w[0]) {
                "leave" -> GroupCallManager.leaveCall()
                "group" -> GroupCallManager.start(w[1].toInt(), w[2], false)
                else -> CallManager.startCall(w[1], w[2])
            }
        }
    }
    // Ends the process once input closes, without stopping the engine or the launched coroutines.
    exitProcess(0)
}

/** Runs [block] where the managers run their own work. */
fun onMain(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }

/** User [id] as a [main] process of its own against [server], with a fresh data folder; [jvm]
 *  options go to its JVM. */
class CallPeerProcess(server: ApiStub, id: String, name: String, vararg jvm: String) {
    /**
     * A home per id, deleted first, so earlier runs leave no data behind.
     */
    private val home = File(System.getProperty("user.home"), "peer-$id").apply { deleteRecursively() }
    private val lines = LinkedBlockingQueue<String>()
    /**
     * Uses the test JVM's own java binary and classpath. Extra jvm options go before -cp.
     */
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "-Duser.home=$home", *jvm, "-cp", System.getProperty("java.class.path"),
        "club.sydelix.shared.CallPeerMainKt", TestWorld.base(server), id, name)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()

    init {
        // A daemon reader, so it never keeps the test JVM alive.
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine(lines::add) }
        // Frames to a socket the relay has not registered yet are lost.
        check(expect("ready", 30_000) && TestWorld.waitFor { server.sockets.containsKey(id) }) { "$id did not start" }
    }

    /** Waits for the printed [line], skipping others. */
    fun expect(line: String, ms: Long = 15_000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return false
            // Lines that don't match are consumed here, so a later expect or next can't see them.
            if ((lines.poll(left, TimeUnit.MILLISECONDS) ?: return false) == line) return true
        }
    }

    /** The next printed line, or null after [ms]. */
    fun next(ms: Long = 15_000): String? = lines.poll(ms, TimeUnit.MILLISECONDS)

    /**
     * The newline ends the line for the child's readLine. flush sends it at once.
     */
    fun send(command: String) = process.outputStream.run { write("$command\n".toByteArray()); flush() }

    fun close() {
        // Closing stdin ends the child's input loop.
        process.outputStream.close()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
