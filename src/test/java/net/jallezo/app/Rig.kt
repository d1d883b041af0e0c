/*
 * Wires one phone to one loopback node for the tunnel tests. The node knows the client's public
 * key, and system properties point the post-quantum exchange at the node's port. Helpers build a
 * WireGuard config and start options from those keys, and unwrap replies and listener events.
 * close stops the node, so each user must call it to free the port.
 */
package net.jallezo.app

import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import net.jallezo.app.vpn.TunnelManager
import net.jallezo.host.Node
import net.jallezo.host.Phone
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowVpnService

/** A booted phone and a node stand-in on loopback that knows this phone's client key. */
class Rig : AutoCloseable {
    val client = KeyPair()
    val node = Node(KeyPair(), client.publicKey, InetAddress.getByName("127.0.0.2"))
    val phone = Phone()
    val manager get() = TunnelManager.get(phone.app)

    /**
     * System properties are JVM-wide, so a later Rig overwrites these values.
     */
    init {
        System.setProperty("mantel.pq.addr", "127.0.0.1")
        System.setProperty("mantel.pq.port", node.port.toString())
    }

    /**
     * The default endpoint is the node itself, so a start with this config handshakes with the
     * node.
     */
    fun config(endpoint: String = "127.0.0.1:${node.port}") =
        "[Interface]\nPrivateKey = ${client.privateKey.toBase64()}\nAddress = 127.0.0.2/32\n\n" +
            "[Peer]\nPublicKey = ${node.keyPair.publicKey.toBase64()}\nAllowedIPs = 0.0.0.0/0\nEndpoint = $endpoint\n"

    /**
     * A null prepare result makes VpnService.prepare return null, which means consent is already
     * given.
     */
    fun consent() = ShadowVpnService.setPrepareResult(null)

    fun start(config: String = config(), excluded: List<String> = emptyList(), pq: Boolean = false): JSONObject =
        phone.call("start", startOptions(config, excluded, pq))

    fun startOptions(config: String = config(), excluded: List<String> = emptyList(), pq: Boolean = false) =
        JSONObject().put("config", config).put("nodeId", "n1").put("label", "Berlin")
            .put("excludedApps", JSONArray(excluded)).put("postQuantum", pq).toString()

    fun data(reply: JSONObject): JSONObject = reply.getJSONObject("data")
    fun code(reply: JSONObject): String = reply.getJSONObject("error").getString("code")

    /** The status events sent to the listener with callback [id]. */
    fun events(id: String) = phone.replies(id).map { it.getJSONObject("data") }

    /**
     * Waits until the latest event, not any earlier one, passes the test, and then returns it.
     */
    fun awaitEvent(id: String, test: (JSONObject) -> Boolean) = phone.await { events(id).lastOrNull()?.takeIf(test) }

    override fun close() = node.close()
}
