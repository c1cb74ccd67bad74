/*
 * Shows the web app full screen. onCreate inflates the binding and keeps its web view and controls
 * overlay. Only when appprefs returns true does it set disp.desktop from checkDeXEnabled, set up
 * the web view through initdom and hide the system bars. The fields hold state shared with the
 * page bridge and its handlers, such as the second web view webx and the pending file-chooser
 * callback.
 */
package com.solderix.stor.it.dev.ctrl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.solderix.stor.it.dev.ctrl.databinding.ActivityFullscreenBinding

class FullscreenActivity : AppCompatActivity() {

    lateinit var binding: ActivityFullscreenBinding
    lateinit var fullscreenContent: View
    lateinit var fullscreenContentControls: LinearLayout
    val hideHandler = Handler(Looper.getMainLooper())
    val dispgofullscreenproc = Runnable { hideSystemUI() }
    var webxis = 0
    lateinit var webx: WebView
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFullscreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fullscreenContent = binding.webView
        fullscreenContentControls = binding.fullscreenContentControls

        // When appprefs returns false, initdom and hideSystemUI are skipped, so nothing is loaded.
        if (!appprefs())
            return
        disp.desktop = if (checkDeXEnabled()) 1 else 0
        initdom(binding.webView)
        hideSystemUI()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            // Several picks arrive in clipData, one URI per item, and a single pick arrives only
            // in data; with neither, picked is null.
            val picked = data?.clipData?.let { c -> Array(c.itemCount) { c.getItemAt(it).uri } } ?: data?.data?.let { arrayOf(it) }
            uploadMessage?.onReceiveValue(if (resultCode == RESULT_OK) picked else null)
            // Cleared so that a later result can't answer the same callback twice.
            uploadMessage = null
        }
    }

    fun createWebPrintJob(webView: WebView) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = "Nexora Document"
        printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
    }
}
