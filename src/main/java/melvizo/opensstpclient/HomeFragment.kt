/*
 * Hosts a bundled web page in a WebView and connects it to the VPN service. The page calls
 * JsObject methods through the name aBridge. linkStart saves the connection preferences and then
 * either asks for VPN consent or sends a connect intent, while linkStop sends a disconnect.
 * Results reach the page only as vpnStatus(...) calls: consent outcomes come from onActivityResult
 * and error messages from a local ACTION_UPDATE broadcast. The receiver is registered in
 * onViewCreated and removed in onDestroyView, and wview must be set before either path can call
 * into it.
 */
package melvizo.opensstpclient

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.NetworkInterface
import java.util.Collections

class HomeFragment : Fragment() {
    private lateinit var wview: WebView
    private val TAG = "HomeFragment"
    private lateinit var vpnReceiver: BroadcastReceiver
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Reports only the outcome of the consent dialog and does not start the service, so the page
     * must call linkStart again after CREATEDOK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_CANCELED) {
            wview.loadUrl("javascript:vpnStatus('CREATEDNO')")
        } else {
            wview.loadUrl("javascript:vpnStatus('CREATEDOK')")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        wview = view.findViewById(R.id.wview)
        wview.settings.javaScriptEnabled = true
        wview.settings.domStorageEnabled = true
        wview.settings.databaseEnabled = true
        wview.settings.useWideViewPort = true
        wview.settings.loadWithOverviewMode = false
        wview.settings.javaScriptCanOpenWindowsAutomatically = true
        wview.settings.allowUniversalAccessFromFileURLs = false
        wview.settings.allowFileAccessFromFileURLs = false
        wview.loadUrl("file:///android_asset/dist/index.html")
        // JsObject is an inner class, so its methods read this fragment's context, and JavaScript
        // invokes them off the main thread.
        wview.addJavascriptInterface(JsObject(), "aBridge")
        val lbm = LocalBroadcastManager.getInstance(context!!)
        vpnReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // The activity check skips updates that arrive after the fragment is detached.
                if (intent?.action == VpnAction.ACTION_UPDATE.value && activity != null) {
                    val pm = PreferenceManager.getDefaultSharedPreferences(context)
                    // The message is read and then cleared, so each stored error is delivered
                    // once. With the key cleared, a later update reads the default and sends an
                    // empty string.
                    val cMsg = pm.getString(PreferenceKey.ERRORMESSAGE.value, "")
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString(PreferenceKey.ERRORMESSAGE.value, null)
                        .apply()
                    Log.e("<<<<<<<<<<<<<<<",cMsg.toString())
                    // escape the message so it stays inside the JavaScript string literal
                    val safeMsg = cMsg?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")
                    wview.loadUrl("javascript:vpnStatus('$safeMsg')")



                }
            }
        }
        val intentFilter = IntentFilter().apply {
            addAction(VpnAction.ACTION_UPDATE.value)
        }
        lbm.registerReceiver(vpnReceiver, intentFilter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(vpnReceiver)
    }


    private fun startVpnService(action: VpnAction) {
        context?.startService(
            Intent(context, SstpVpnService::class.java)
                .setAction(action.value)
        )
    }

    inner class JsObject() {

        @JavascriptInterface
        fun linkStart(host: String, port: String, user: String, pass: String, lkey: String?, lip: String?) {

            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PreferenceKey.HOST.value, host)
                .putString(PreferenceKey.USERNAME.value, user)
                .putString(PreferenceKey.PASSWORD.value, pass)
                .putString(PreferenceKey.PORT.value, port)
                .putBoolean(PreferenceKey.SWITCH.value, true)
                .putString(PreferenceKey.ERRORMESSAGE.value, "")
                .apply()
            // prepare returns null once the user has already granted VPN consent. Otherwise its
            // intent opens the system consent dialog, whose answer arrives in onActivityResult.
            val intent = VpnService.prepare(context)
            if (intent != null) {
                startActivityForResult(intent, 0)
                // A disconnect is sent while consent is pending, so no earlier session stays up
                // during the dialog.
                linkStop()
            } else {
                startVpnService(VpnAction.ACTION_CONNECT)
            }
        }

        @JavascriptInterface
        fun linkStop() {
            startVpnService(VpnAction.ACTION_DISCONNECT)

        }

        @JavascriptInterface
        fun checkStatus(): Boolean {
            // Treats the VPN as up when a tun0 or ppp0 interface is up and has at least one
            // address. Tunnels with other interface names are not detected.
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp && ni.interfaceAddresses.size != 0) {
                    if (ni.name == "tun0" || ni.name == "ppp0") {
                        return true
                    }
                }
            }
            return false
        }

        @JavascriptInterface
        fun getServerAddr(): String {
            return "https://server.example/"
        }

    }
}
