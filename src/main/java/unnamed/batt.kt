/*
 * Turns a battery-status Intent's extras into one string of semicolon-separated script statements.
 * The string rebuilds powersupply.battery and powersupply.gain, then ends by calling
 * powersupply.onchange().
 */
package unnamed

import android.content.Intent
import android.os.BatteryManager
import android.os.Build

object batt {

    fun injgen(intent: Intent): String {
        // The battery list starts empty, so when no battery is present it stays [] while the gain
        // fields are still written.
        var result=";powersupply.battery=[]"

        if(intent.getBooleanExtra("present", false)){
            result+=";powersupply.battery[0]={}"
            result+=";var eax=powersupply.battery[0]"
            result+=";eax.level="+intent.getIntExtra("level", -1)
            result+=";eax.scale="+intent.getIntExtra("scale", -1)
            // Temperature comes in tenths of a degree, so 300 becomes 30.0; a missing extra gives
            // -0.1.
            result+=";eax.temp="+intent.getIntExtra("temperature", -1)*0.1
            // Millivolts become volts, so 4200 becomes 4.2.
            result+=";eax.volt="+intent.getIntExtra("voltage", -1)*0.001
            result+=";eax.technology='"+intent.getStringExtra("technology")+"'"
        }

        val plugged=intent.getIntExtra("plugged", 0)
        val pluggedAc=if(plugged and BatteryManager.BATTERY_PLUGGED_AC > 0) "1" else "0"
        val pluggedUsb=if(plugged and BatteryManager.BATTERY_PLUGGED_USB > 0) "1" else "0"
        // The wireless bit is checked only on API 17 and later; older devices always get 0.
        val pluggedWireless=if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && plugged and BatteryManager.BATTERY_PLUGGED_WIRELESS > 0) "1" else "0"
        result+=";powersupply.gain={}"
        result+=";powersupply.gain.ac="+pluggedAc
        result+=";powersupply.gain.battery=1"
        result+=";powersupply.gain.usb="+pluggedUsb
        result+=";powersupply.gain.wireless="+pluggedWireless
        result+=";powersupply.onchange()"

        return result
    }
}
