package net.jallezo.app.vpn.pq

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * [PqTransport] that dials the PQ responder over the VPN tunnel itself. The responder listens on a
 * fixed tunnel address; the socket is bound to the VPN [Network] and to the initiator's tunnel
 * address, so the request goes through the tunnel.
 *
 * [connectTimeoutMs] covers waiting for the VPN [Network] to appear; the connect and idle read use
 * raw socket timeouts.
 */
class VpnSocketTransport(
    context: Context,
    private val tunnelIpv4: Inet4Address,
    private val checkCancelled: () -> Unit = {},
) : PqTransport {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    // The responder's address can be pointed elsewhere (a test node) with the system properties
    // mantel.pq.addr and mantel.pq.port.
    private val target =
        InetSocketAddress(
            InetAddress.getByAddress(PqCrypto.ipv4Bytes(System.getProperty("mantel.pq.addr", PqProtocol.PQ_ADDR))),
            Integer.getInteger("mantel.pq.port", PqProtocol.PQ_PORT),
        )

    override fun roundTrip(
        request: ByteArray,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): ByteArray {
        val network = awaitVpnNetwork(connectTimeoutMs.toLong())
        return Socket().use { socket ->
            network.bindSocket(socket)
            // Port 0 lets the system pick a free local port; binding to the tunnel address fixes
            // the source address the responder sees.
            socket.bind(InetSocketAddress(tunnelIpv4, 0))
            socket.connect(target, connectTimeoutMs)
            // The local address is checked after connect because that is when it is final; a
            // socket that ended up on another address would send the request outside the tunnel.
            if (socket.localAddress != tunnelIpv4) {
                throw IOException("socket not bound to the tunnel address")
            }
            socket.tcpNoDelay = true
            // A zero readTimeoutMs means an unbounded blocking read.
            socket.soTimeout = readTimeoutMs
            val out = socket.getOutputStream()
            out.write(request)
            out.flush()
            val input = socket.getInputStream()
            PqProtocol.readFrame(input)
        }
    }

    /** Wait until a VPN-transport [Network] appears that carries [tunnelIpv4]. */
    private fun awaitVpnNetwork(timeoutMs: Long): Network {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut short the
        // wait.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (true) {
            findVpnNetwork()?.let { return it }
            if (SystemClock.elapsedRealtime() >= deadline) throw IOException("VPN network not available")
            // Polling every 100 ms, checking cancellation before each sleep so a cancel interrupts
            // the wait.
            checkCancelled()
            Thread.sleep(100)
        }
    }

    private fun findVpnNetwork(): Network? {
        // Without a ConnectivityManager no network is ever found, so the wait always ends in the
        // timeout.
        val cm = connectivity ?: return null
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val link = cm.getLinkProperties(network) ?: continue
            if (link.linkAddresses.any { it.address == tunnelIpv4 }) return network
        }
        return null
    }
}
