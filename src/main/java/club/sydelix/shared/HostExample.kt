package club.sydelix.shared

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The host's part in its plainest form: a profile on a server, the platform hooks as log lines,
 * then whatever arrives, printed until the process is stopped.
 *
 * Arguments: `<home> <peerId> <name> <code> <serverBase>`; the data folder is under `<home>`.
 */
fun main(args: Array<String>) = runBlocking {
    require(args.size == 5) { "usage: <home> <peerId> <name> <code> <serverBase>" }
    // require above guarantees exactly five entries for this destructuring.
    val (home, id, name, code, base) = args
    // DesktopPlatform derives the data folder from user.home on first use.
    System.setProperty("user.home", home)
    // Profile and server base are stored before Engine.start below.
    Identity.save(id, name, code)
    Identity.saveServerBase(base)

    CallSounds.ring = { on -> println("[sound] call ring ${if (on) "on" else "off"}") }
    CallSounds.ringback = { on -> println("[sound] ringback ${if (on) "on" else "off"}") }
    CallSounds.departed = { println("[sound] departed") }
    Sounds.chatRing = { on -> println("[sound] chat ring ${if (on) "on" else "off"}") }
    ChatNotifier.postBanner = { key, title, body, _ -> println("[banner] $key: $title — $body") }
    ChatNotifier.clearFor = { key -> println("[banner] cleared $key") }
    ChatNotifier.clearIncomingChat = { println("[banner] incoming chat cleared") }
    // A console has no window on screen, so the library treats it as in the background.
    AppFocus.isForeground = false

    Engine.start()
    // Stops the engine when the process is stopped, e.g. by Ctrl+C.
    Runtime.getRuntime().addShutdownHook(Thread { Engine.stop() })
    println("started as $name ($id) on $base")

    // runBlocking waits for these launched collectors, which is what keeps main running until the
    // process is stopped.
    launch { ChatManager.notices.collect { println("[notice] $it") } }
    // An empty request list prints nothing.
    launch { FriendManager.incomingChatRequests.collect { if (it.isNotEmpty()) println("[friend requests] $it") } }
    // A null value (nothing pending) prints nothing.
    launch { ChatManager.incoming.collect { it?.let { println("[chat request] ${it.name} (${it.peerId})") } } }
    launch { CallManager.incoming.collect { it?.let { println("[call] incoming from ${it.name}, video=${it.video}") } } }
    launch { CallManager.active.collect { it?.let { println("[call] active with ${it.name}, connected=${it.connected}") } } }
    launch { GroupCallManager.incoming.collect { it?.let { println("[group call] ${it.fromName} in ${it.name}") } } }
    // Makes the lambda, and so main, return Unit instead of the last launched Job.
    Unit
}
