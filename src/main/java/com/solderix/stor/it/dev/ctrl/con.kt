/*
 * Holds one stateless network check that answers with an Int flag rather than a Boolean.
 */
package com.solderix.stor.it.dev.ctrl

import android.content.Context
import android.net.ConnectivityManager

object con {
    /** 1 when the device has a connected network, 0 when it has none. */
    @Suppress("DEPRECATION")
    fun netstat(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, so the comparison with true fails and
        // the result is 0.
        return if (cm.activeNetworkInfo?.isConnected == true) 1 else 0
    }
}
