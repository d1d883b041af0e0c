package net.jallezo.app.vpn.pq

import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.Inet4Address

/**
 * Builds the WireGuard configs for the two phases of the PQ exchange from a
 * base config that has exactly one peer, the node.
 */
object PqConfigs {

    /** Single-host route sent to the node during both phases. */
    val PQ_NETWORK: InetNetwork
        get() = InetNetwork.parse("10.8.255.1/32")

    /** Persistent keepalive for the node peer, in seconds. */
    const val KEEPALIVE_SECONDS = 25

    class Identity(
        val nodeKey: Key,
        val clientKey: Key,
        val tunnelIpv4: Inet4Address,
    )

    fun identity(base: Config): Identity {
        val node = nodePeer(base)
        /**
         * Only the first IPv4 address is used; IPv6-only configs are rejected.
         */
        val ipv4 = base.`interface`.addresses
            .map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull()
            ?: throw IllegalArgumentException("config has no IPv4 tunnel address")
        return Identity(node.publicKey, base.`interface`.keyPair.publicKey, ipv4)
    }

    /**
     * Fails fast on zero or several peers, since every phase assumes the single peer is the node.
     */
    fun nodePeer(base: Config): Peer = base.peers
        .also { require(it.size == 1) { "PQ needs exactly one peer (the node)" } }
        .single()

    /**
     * Phase 1 — the node peer routes only [PQ_NETWORK]; the node's other
     * allowed IPs go to a peer with an unused key.
     */
    fun phase1(base: Config, blackholeKey: Key = KeyPair().publicKey): Config {
        val node = nodePeer(base)
        // Read once because the getter parses a new instance each time; the filter below relies on
        // equality with this value.
        val pqNetwork = PQ_NETWORK
        val nodePeer = Peer.Builder()
            .setPublicKey(node.publicKey)
            .addAllowedIp(pqNetwork)
            .setPersistentKeepalive(KEEPALIVE_SECONDS)
            .apply {
                node.endpoint.ifPresent { setEndpoint(it) }
                // The base PSK is kept in phase 1; phase 2 replaces it with the derived one.
                node.preSharedKey.ifPresent { setPreSharedKey(it) }
            }
            .build()
        // Every other allowed IP of the node is bound to a key no peer holds,
        // so traffic to it is dropped during phase 1.
        val blackholePeer = Peer.Builder()
            .setPublicKey(blackholeKey)
            .addAllowedIps(node.allowedIps.filter { it != pqNetwork })
            .build()
        // The base interface, and with it the original key pair, is reused unchanged in phase 1.
        return Config.Builder()
            .setInterface(base.`interface`)
            .addPeer(nodePeer)
            .addPeer(blackholePeer)
            .build()
    }

    /**
     * Phase 2 — the base interface with the session key pair, and the node
     * peer with the given PSK routing its own allowed IPs plus [PQ_NETWORK].
     */
    fun phase2(
        base: Config,
        sessionKeyPair: KeyPair,
        psk: Key,
    ): Config {
        val node = nodePeer(base)
        val reference = base.`interface`
        // Copies every interface field except the key pair, which is swapped for the session pair.
        val iface = Interface.Builder()
            .addAddresses(reference.addresses)
            .addDnsServers(reference.dnsServers)
            .addDnsSearchDomains(reference.dnsSearchDomains)
            .excludeApplications(reference.excludedApplications)
            .includeApplications(reference.includedApplications)
            .setKeyPair(sessionKeyPair)
            .apply {
                reference.listenPort.ifPresent { setListenPort(it) }
                reference.mtu.ifPresent { setMtu(it) }
            }
            .build()
        // The old PSK is dropped in favour of psk, and PQ_NETWORK stays routed next to the node's
        // own allowed IPs.
        val nodePeer = Peer.Builder()
            .setPublicKey(node.publicKey)
            .setPreSharedKey(psk)
            .addAllowedIps(node.allowedIps)
            .addAllowedIp(PQ_NETWORK)
            .setPersistentKeepalive(KEEPALIVE_SECONDS)
            .apply {
                node.endpoint.ifPresent { setEndpoint(it) }
            }
            .build()
        return Config.Builder()
            .setInterface(iface)
            .addPeer(nodePeer)
            .build()
    }
}
