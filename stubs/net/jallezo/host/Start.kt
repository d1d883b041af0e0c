// The start: boots the app in Robolectric (its host here) and plays the web page and the phone.
// One line from standard input is one call, `MantelVpn.<method> {json options}`, posted through
// Capacitor's androidBridge message handler; every reply the bridge sends the page and every
// activity the app starts is printed. Phone lines are listed in README. End of input ends the run.
package net.jallezo.host

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs as one JUnit test under Robolectric. A daemon thread queues stdin lines and ends them with
 * a NUL sentinel, while the test thread polls every 50 ms, idles the main looper and prints new
 * bridge replies and started activities. After end of input it keeps printing for one more second.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private lateinit var phone: Phone
    private var shown = 0

    @Test
    fun run() {
        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put(EOF)
        }.apply { isDaemon = true }.start()
        phone = Phone()
        println("ready: MantelApplication, MainActivity, bridge with ${phone.activity.bridge.getPlugin("MantelVpn")?.id}")
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)
            flush()
            if (line == EOF) break
            if (line.isNullOrBlank()) continue
            runCatching { handle(line.trim()) }.onFailure { println("!! ${it.javaClass.simpleName}: ${it.message}") }
            flush()
        }
        pause(1_000)
    }

    private fun handle(line: String) {
        val words = line.split(Regex("\\s+"))
        when (words[0]) {
            "allow", "deny" -> if (!phone.answer(words[0] == "allow")) println("!! no dialog is open")
            "tile" -> {
                if (words.getOrNull(1) == "tap") phone.tapTile()
                val tile = phone.tile().qsTile
                println("tile: ${tile.label} · ${tile.subtitle} · ${if (tile.state == 2) "active" else "inactive"}")
            }
            "notification" -> {
                val n = phone.notification()
                println(n?.let { "notification: ${it.extras.getCharSequence("android.title")} · ${it.extras.getCharSequence("android.text")} · [${it.actions?.joinToString { a -> a.title }}]" } ?: "notification: none")
            }
            "disconnect" -> phone.tapDisconnect()
            "language" -> phone.configure("+${words[1]}")
            "night" -> phone.configure(if (words.getOrNull(1) == "off") "+notnight" else "+night")
            "always-on" -> phone.alwaysOn(lockdown = "lockdown" in words)
            "revoke" -> phone.revoke()
            "install" -> phone.install(words[1], words.drop(2).joinToString(" ").ifEmpty { words[1] })
            "wait" -> pause((words.getOrNull(1)?.toDouble() ?: 1.0).times(1000).toLong())
            else -> {
                val method = words[0].removePrefix("MantelVpn.")
                val id = phone.post(method, line.substringAfter(words[0]).trim().ifEmpty { "{}" })
                println("→ #$id $method")
            }
        }
    }

    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            flush()
        }
    }

    private fun flush() {
        phone.idle()
        val replies = HostWebView.replies
        while (shown < replies.size) println("← ${replies[shown++]}")
        for (intent in phone.startedActivities()) println("activity started: $intent")
    }

    companion object {
        private const val EOF = "\u0000"
    }
}
