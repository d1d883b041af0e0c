// Stand-in for the WireGuard engine (com.wireguard.android.backend.GoBackend), on the test/run
// classpath only. The real AAR's GoBackend needs Android's native wg-go and a TUN device, which
// cannot run on a JVM. Only the members the app calls, plus what the host uses (revoke, always-on).
// UP registers a VPN network in Robolectric's ConnectivityManager carrying the interface addresses
// and handshakes with each peer that has an endpoint by one UDP datagram (see Node.kt).
package com.wireguard.android.backend

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.provider.Settings
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class GoBackend(private val context: Context) {
    fun interface AlwaysOnCallback {
        fun alwaysOnTriggered()
    }

    private class PeerStats(var rx: Long = 0, var tx: Long = 0, var handshakeAt: Long = 0)

    @Volatile private var tunnel: Tunnel? = null
    /** The config the engine runs, null while down. */
    @Volatile var config: Config? = null
        private set
    private var network: Network? = null
    private val peers = ConcurrentHashMap<Key, PeerStats>()

    init {
        current = this
    }

    fun getState(tunnel: Tunnel): Tunnel.State =
        if (this.tunnel == tunnel && config != null) Tunnel.State.UP else Tunnel.State.DOWN

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            val endpoints = config.peers.mapNotNull { peer ->
                peer.endpoint.orElse(null)?.let { endpoint ->
                    val resolved = endpoint.resolved.orElseThrow {
                        BackendException(BackendException.Reason.DNS_RESOLUTION_FAILURE, endpoint.host)
                    }
                    peer to InetSocketAddress(resolved.host, resolved.port)
                }
            }
            down()
            this.tunnel = tunnel
            this.config = config
            registerNetwork(config)
            for ((peer, address) in endpoints) {
                val stats = PeerStats().also { peers[peer.publicKey] = it }
                Thread({ handshake(config, peer, address, stats) }, "wg-handshake").start()
            }
        } else {
            down()
        }
        tunnel.onStateChange(state)
        return state
    }

    /**
     * Reports only the bytes of the one handshake datagram each way, where the real engine reports
     * the tunnel's traffic.
     */
    fun getStatistics(tunnel: Tunnel): Statistics {
        val statistics = Statistics()
        if (this.tunnel == tunnel) peers.forEach { (key, s) -> statistics.add(key, s.rx, s.tx, s.handshakeAt) }
        return statistics
    }

    val isAlwaysOn: Boolean
        get() = Settings.Secure.getString(context.contentResolver, "always_on_vpn_app") == context.packageName

    val isLockdownEnabled: Boolean
        get() = Settings.Secure.getInt(context.contentResolver, "always_on_vpn_lockdown", 0) == 1

    private fun down() {
        network?.let { shadowOf(connectivity()).removeNetwork(it) }
        network = null
        config = null
        peers.clear()
    }

    private fun connectivity() = context.getSystemService(ConnectivityManager::class.java)

    private fun registerNetwork(config: Config) {
        val net = ShadowNetwork.newInstance(VPN_NET_ID)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val link = LinkProperties()
        for (address in config.`interface`.addresses) link.addLinkAddress(LinkAddress(address.address, address.mask))
        val cm = shadowOf(connectivity())
        cm.addNetwork(net, null)
        cm.setNetworkCapabilities(net, caps)
        cm.setLinkProperties(net, link)
        network = net
    }

    /** One handshake datagram: our public key, the peer's key, SHA-256 of the PSK (zeros without). */
    private fun handshake(config: Config, peer: com.wireguard.config.Peer, address: InetSocketAddress, stats: PeerStats) {
        val psk = peer.preSharedKey.orElse(null)?.bytes ?: ByteArray(Key.Format.BINARY.length)
        val request = config.`interface`.keyPair.publicKey.bytes + peer.publicKey.bytes +
            MessageDigest.getInstance("SHA-256").digest(psk)
        // The handshake is tried once. A send or receive failure, the 2 s timeout included, is
        // swallowed and leaves the peer with no handshake time, whereas the real engine keeps
        // resending handshakes as the WireGuard protocol does.
        runCatching {
            DatagramSocket().use { socket ->
                socket.soTimeout = HANDSHAKE_TIMEOUT_MS
                socket.send(DatagramPacket(request, request.size, address))
                stats.tx += request.size
                val reply = DatagramPacket(ByteArray(64), 64)
                socket.receive(reply)
                if (this.config !== config) return
                stats.rx += reply.length
                stats.handshakeAt = System.currentTimeMillis()
            }
        }
    }

    companion object {
        private const val VPN_NET_ID = 100
        private const val HANDSHAKE_TIMEOUT_MS = 2_000

        @Volatile private var alwaysOn: AlwaysOnCallback? = null
        @Volatile var current: GoBackend? = null
            private set

        @JvmStatic
        fun setAlwaysOnCallback(cb: AlwaysOnCallback) {
            alwaysOn = cb
        }

        /** Host: the system starts the always-on VPN. */
        fun triggerAlwaysOn() = alwaysOn?.alwaysOnTriggered()

        /** Host: the user or another VPN app revokes this VPN. */
        fun revoke() {
            val backend = current ?: return
            val tunnel = synchronized(backend) { backend.tunnel?.also { backend.down() } } ?: return
            tunnel.onStateChange(Tunnel.State.DOWN)
        }
    }
}
