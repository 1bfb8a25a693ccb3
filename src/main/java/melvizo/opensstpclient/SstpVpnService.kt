/*
 * Runs the VPN service. Each start command either kills the current ControlClient or builds,
 * checks and runs a new one, and notifySwitchOff tells the UI through a local ACTION_UPDATE
 * broadcast.
 */
package melvizo.opensstpclient

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

class SstpVpnService : VpnService() {

    private var controlClient: ControlClient? = null
    private val CHANNEL_ID = "LightSpeedProxy"
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("<<<<<<<<<<<<<<<","收到VPN的命令："+intent?.action)
        // A null intent, as on a sticky restart, takes the connect branch.
        return if(VpnAction.ACTION_DISCONNECT.value== intent?.action){
            controlClient?.kill(null)
            Log.d("<<<<<<<<<<<<<<<","断开处理完毕")
            Service.START_NOT_STICKY
        }else{
            val client = ControlClient(this)
            // The new client is checked before the old one is killed, so a failed prepareSetting
            // leaves any running connection untouched.
            if (!client.prepareSetting()) {
                return Service.START_NOT_STICKY
            }
            controlClient?.kill(null)
            client.run()
            controlClient = client
            Service.START_STICKY
        }

    }

    override fun onDestroy() {
        controlClient?.kill(null)
    }


    internal fun notifySwitchOff() {
        LocalBroadcastManager.getInstance(applicationContext)
         .sendBroadcast(Intent(VpnAction.ACTION_UPDATE.value))
    }

}
