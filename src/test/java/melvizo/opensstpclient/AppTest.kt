/*
 * Robolectric tests drive the activity, web bridge and service against a local SstpServer. The Tun
 * shadow makes establish open a temporary file and store it in the global tun, so tests can wait
 * for the tunnel and check that it was closed.
 */
package melvizo.opensstpclient

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.webkit.WebView
import android.widget.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File
import java.math.BigInteger

var tun: ParcelFileDescriptor? = null

/** The device's tun: a file. */
@Implements(VpnService.Builder::class)
class Tun {
    @Implementation
    fun establish() = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE).also { tun = it }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Tun::class])
class AppTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    private val page get() = shadowOf(activity.findViewById<WebView>(R.id.wview))
    private val bridge get() = page.getJavascriptInterface("aBridge") as HomeFragment.JsObject

    /**
     * Clears the LocalBroadcastManager singleton by reflection, so the next test starts without
     * this test's receivers.
     */
    @After
    fun dropBroadcastManager() = LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)

    /**
     * Runs main-looper work between polls, giving up after 200 tries of 50 ms, about 10 seconds.
     */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private val service = Robolectric.setupService(SstpVpnService::class.java)
    /**
     * A null prepare result grants VPN permission, and the start intent is handed to the service
     * by hand.
     */
    private fun connect(port: Int) = bridge.run {
        ShadowVpnService.setPrepareResult(null)
        linkStart("localhost", "$port", "user", "secret", "", "")
        service.onStartCommand(shadowOf(activity).nextStartedService, 0, 1)
    }

    @Test
    fun startsKeepsSettingsAndThenReportsAWrongPassword() {
        assertEquals("file:///android_asset/dist/index.html", page.lastLoadedUrl)
        shadowOf(activity).clickMenuItem(0)
        ShadowLooper.idleMainLooper()
        val mru = activity.findViewById<EditText>(R.id.mru)
        assertEquals("1500", "${mru.text}")
        mru.setText("1400")
        activity.findViewById<Button>(R.id.button).performClick()
        activity.onBackPressed()
        assertEquals("1400", prefs.getString(PreferenceKey.MRU.value, null))
        assertNotNull(activity.findViewById(R.id.wview))
        // The server expects "other", so it rejects "secret" with an LCP Terminate-Request, and
        // the client reports that message.
        connect(SstpServer(CHAP, "other").port)
        waitFor { page.lastLoadedUrl.takeIf { it == "javascript:vpnStatus('The server ended the link')" } }
    }

    @Test
    fun connectsWithEitherAuthenticationAndDisconnects() {
        for (auth in listOf(CHAP, PAP)) {
            prefs.edit().putBoolean(PreferenceKey.PAP.value, auth == PAP).apply()
            val last = tun
            tun = null
            connect(SstpServer(auth, "secret").port)
            waitFor { tun }
            // Each new connection must leave the previous tun descriptor invalid.
            assertFalse(last?.fileDescriptor?.valid() == true)
        }
        bridge.linkStop()
        service.onStartCommand(shadowOf(activity).nextStartedService, 0, 2)
        assertFalse(tun!!.fileDescriptor.valid())
    }

    @Test
    fun ntResponseMatchesRfc2759() {
        // The first hex bytes, 5B and 21, have the high bit clear, so toByteArray adds no sign
        // byte and gives exactly 16 bytes.
        fun bytes(hex: String) = BigInteger(hex, 16).toByteArray()
        assertEquals("82309ecd8d708b5ea08faa3981cd83544233114a3d85d6df", BigInteger(1, ntResponse(
            bytes("5B5D7C7D7B3F2F3E3C2C602132262628"), bytes("21402324255E262A28295F2B3A337C7E"), "User", "clientPass")).toString(16))
    }
}
