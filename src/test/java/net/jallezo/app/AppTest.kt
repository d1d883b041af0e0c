/*
 * Boots a phone through the test host and checks that the application and the MantelVpn plugin are
 * in place. It then drives key generation and key derivation through the same call path the page
 * uses.
 */
package net.jallezo.app

import net.jallezo.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1 app start and J11 keys, through the bridge as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsWithTheBridgeAndDerivesKeys() {
        val phone = Phone()
        assertTrue(phone.app is MantelApplication)
        assertTrue(phone.activity.bridge.getPlugin("MantelVpn") != null)

        val pair = phone.call("generateKeyPair").getJSONObject("data")
        val privateKey = pair.getString("privateKey")
        // A WireGuard key is 32 bytes, which padded Base64 writes in 44 characters.
        assertEquals(44, privateKey.length)
        assertEquals(44, pair.getString("publicKey").length)

        // The trailing newline must be tolerated, since the derived key has to equal the generated
        // one; a three-character key gives invalid_argument instead.
        val derived = phone.call("publicKeyFromPrivate", """{"privateKey":"$privateKey\n"}""")
        assertEquals(pair.getString("publicKey"), derived.getJSONObject("data").getString("publicKey"))
        val bad = phone.call("publicKeyFromPrivate", """{"privateKey":"abc"}""")
        assertEquals("invalid_argument", bad.getJSONObject("error").getString("code"))
    }
}
