/*
 * Runs the tunnel methods end to end through a Rig: consent dialogs, start and stop, the saved
 * tunnel, status events, the notification, the quick settings tile and always-on. Each test builds
 * its own Rig. Start needs consent first, since without it start fails with vpn_permission. States
 * and traffic come from the stubbed engine's handshake with the loopback node, so the byte counts
 * are fixed. Tests use phone.await wherever a change lands after the call returns.
 */
package net.jallezo.app

import android.app.NotificationManager
import com.wireguard.android.backend.GoBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2-J10: consent, tunnel, status, notification, tile, always-on, through the bridge. */
@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
    private val rig = Rig()
    private val phone = rig.phone

    /**
     * Closes the node after each test so its port is freed.
     */
    @After
    fun close() = rig.close()

    @Test
    fun prepareAsksForConsentUntilGiven() {
        // A refused prompt reports not granted, and the next prepare asks again. Once consent is
        // allowed, prepare answers granted without a prompt, hence only two started activities for
        // three calls.
        var id = phone.post("prepare")
        assertTrue(phone.answer(allow = false))
        assertFalse(phone.reply(id).getJSONObject("data").getBoolean("granted"))
        id = phone.post("prepare")
        assertTrue(phone.answer(allow = true))
        assertTrue(phone.reply(id).getJSONObject("data").getBoolean("granted"))
        assertTrue(rig.data(phone.call("prepare")).getBoolean("granted"))
        assertTrue(phone.startedActivities().size == 2)
    }

    @Test
    fun notificationPermissionPostsTheNotificationOfAnUpTunnel() {
        rig.consent()
        rig.start()
        // Clears notifications so the one awaited below must come from the permission grant.
        phone.app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        val id = phone.post("requestNotificationPermission")
        assertTrue(phone.answer(allow = true))
        assertTrue(phone.reply(id).getJSONObject("data").getBoolean("granted"))
        phone.await { phone.notification() }
    }

    @Test
    fun startBringsTheTunnelUpAndSavesIt() {
        rig.consent()
        phone.install("org.example.keep", "Keep")
        // Of the excluded packages, only the installed one reaches the engine; the unknown package
        // and the app's own are left out.
        val up = rig.data(rig.start(excluded = listOf("org.example.keep", "org.example.gone", "net.jallezo.app")))
        assertEquals("up", up.getString("state"))
        assertEquals("n1", up.getString("nodeId"))
        assertEquals("Berlin", up.getString("label"))
        assertEquals("127.0.0.1:${rig.node.port}", up.getString("endpoint"))
        assertEquals(setOf("org.example.keep"), GoBackend.current!!.config!!.`interface`.excludedApplications)
        assertTrue(rig.manager.hasSavedTunnel())
    }

    @Test
    fun startRejections() {
        // A blank config fails the argument check. A config that does not parse fails with
        // invalid_config, and its message names the parser's location.
        assertEquals("invalid_argument", rig.code(phone.call("start", """{"config":" ","nodeId":"n1"}""")))
        val bad = phone.call("start", """{"config":"[Interface]\nPrivateKey = nope\n","nodeId":"n1"}""")
        assertEquals("invalid_config", rig.code(bad))
        assertEquals("Invalid configuration at Interface › PrivateKey: invalid key", bad.getJSONObject("error").getString("message"))
        // Cutting everything from [Peer] on leaves a valid interface without any peer.
        val noPeer = rig.start(config = rig.config().substringBefore("[Peer]"))
        assertEquals("The configuration has no peer.", noPeer.getJSONObject("error").getString("message"))

        // Without consent, start fails with vpn_permission, yet a saved tunnel exists afterwards.
        assertEquals("vpn_permission", rig.code(rig.start()))
        assertTrue(rig.manager.hasSavedTunnel())
        rig.consent()
        // node.invalid never resolves, so the engine's DNS failure becomes a message naming the
        // host, and the tunnel stays down.
        val dns = rig.start(config = rig.config(endpoint = "node.invalid:51820"))
        assertEquals("The server address node.invalid could not be resolved.", dns.getJSONObject("error").getString("message"))
        assertEquals("down", rig.manager.status.state)
    }

    @Test
    fun postQuantumStartNegotiatesWithTheNode() {
        // The listener is added before start so it sees every status from connecting on.
        val listener = phone.post("addListener", """{"eventName":"status"}""")
        rig.consent()
        val up = rig.data(rig.start(pq = true))
        assertEquals("up", up.getString("state"))
        assertEquals("active", up.getString("quantum"))
        // After distinct, quantum goes from negotiating to active with no other value in between.
        assertEquals(listOf("negotiating", "active"), rig.events(listener).map { it.getString("quantum") }.distinct())

        phone.call("stop")
        // post does not wait for the reply, so stop arrives while the exchange is still
        // negotiating, and the pending start answers cancelled.
        val start = phone.post("start", rig.startOptions(pq = true))
        rig.awaitEvent(listener) { it.getString("quantum") == "negotiating" }
        phone.post("stop")
        assertEquals("cancelled", rig.code(phone.reply(start)))
        phone.await { rig.manager.status.takeIf { it.state == "down" } }
        // After the cancelled start, the engine holds no config.
        assertEquals(null, GoBackend.current!!.config)
    }

    @Test
    fun stopAndForget() {
        rig.consent()
        rig.start()
        assertEquals("down", rig.data(phone.call("stop")).getString("state"))
        phone.call("clearSavedTunnel")
        assertFalse(rig.manager.hasSavedTunnel())
        // With no saved tunnel, tapping the tile does not connect; it opens MainActivity instead.
        phone.alwaysOn(lockdown = false)
        phone.tapTile()
        assertEquals("down", rig.manager.status.state)
        assertEquals("net.jallezo.app.MainActivity", phone.startedActivities().single().component!!.className)
    }

    @Test
    fun statusEventsFollowTheTunnelUntilRevoked() {
        val listener = phone.post("addListener", """{"eventName":"status"}""")
        rig.consent()
        rig.start()
        val states = rig.events(listener).map { it.getString("state") }
        assertEquals(listOf("connecting", "up"), states.distinct())
        val stats = rig.awaitEvent(listener) { !it.isNull("lastHandshakeAt") }
        // The stub engine counts its one handshake datagram each way: 96 bytes sent, made of two
        // 32-byte keys and a 32-byte digest, and 64 received.
        assertEquals(64, stats.getLong("rxBytes"))
        assertEquals(96, stats.getLong("txBytes"))
        assertEquals("up", rig.data(phone.call("status")).getString("state"))

        // A revoke from outside brings the tunnel down, and the last event carries an explanatory
        // error.
        phone.revoke()
        val down = rig.awaitEvent(listener) { it.getString("state") == "down" }
        assertEquals("The VPN was turned off by the system or another app.", down.getString("error"))
    }

    @Test
    fun notificationShowsTheTunnelAndDisconnects() {
        rig.consent()
        rig.start()
        // Waits for the version of the notification that shows traffic figures.
        val notification = phone.await { phone.notification()?.takeIf { "↓" in it.extras.getCharSequence("android.text")!! } }
        assertEquals("Connected to Berlin", notification.extras.getCharSequence("android.title").toString())
        assertEquals("↓ 64 B · ↑ 96 B", notification.extras.getCharSequence("android.text").toString())
        phone.tapDisconnect()
        phone.await { rig.manager.status.takeIf { it.state == "down" } }
        phone.await { if (phone.notification() == null) true else null }
    }

    @Test
    fun tileFollowsAndTogglesTheTunnel() {
        val tile = phone.tile().qsTile
        assertEquals("Disconnected", tile.subtitle)
        rig.consent()
        rig.start()
        phone.await { tile.subtitle.takeIf { it == "Berlin" } }
        // 2 is Tile.STATE_ACTIVE.
        assertEquals(2, tile.state)
        // The first tap disconnects. The second brings the saved tunnel back up without opening
        // the app, because consent is already given.
        phone.tapTile()
        phone.await { tile.subtitle.takeIf { it == "Disconnected" } }
        phone.tapTile()
        phone.await { rig.manager.status.takeIf { it.state == "up" } }
        assertTrue(phone.startedActivities().isEmpty())
    }

    @Test
    fun alwaysOnStartsTheSavedTunnel() {
        rig.consent()
        rig.start()
        phone.call("stop")
        // Always-on with lockdown starts the saved tunnel even after stop, and the tunnel comes up
        // with no error.
        assertFalse(rig.data(phone.call("systemVpnState")).getBoolean("alwaysOn"))
        phone.alwaysOn(lockdown = true)
        phone.await { rig.manager.status.takeIf { it.state == "up" } }
        val state = rig.data(phone.call("systemVpnState"))
        assertTrue(state.getBoolean("alwaysOn") && state.getBoolean("lockdown"))
        assertNull(rig.manager.status.error)
    }
}
