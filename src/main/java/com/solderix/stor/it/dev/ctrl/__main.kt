/*
 * Runs a full-screen activity whose main content is a WebView page that exchanges commands with
 * native code. broadreceive takes a JSON command string and dispatches on its "fn" field to
 * screen, brightness, sharing, restart, exit and secondary-WebView helpers. inj pushes JavaScript
 * back into the page. Shared state lives in app.helo and the disp fields: inj drops all script
 * until a "helo" command sets app.helo to 1, and that same command sends the first viewport
 * measurements. initdom must run on the main WebView first, since it enables JavaScript, registers
 * the bridge object and loads the start page.
 */
package com.solderix.stor.it.dev.ctrl

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.lang.reflect.Field

import kotlin.system.exitProcess

import org.json.JSONObject

import unnamed.batt

/**
 * Returns false only on a first run that fails the con.netstat check (a result below 1). The
 * firstrun flag is cleared only after a run passes that check, so an offline first launch is asked
 * again next time.
 */
fun FullscreenActivity.appprefs() : Boolean {

    val sharedPref = getSharedPreferences("com.solderix.stor.it.dev.ctrl", Context.MODE_PRIVATE)
    val isFirstRun = sharedPref.getBoolean("firstrun", true)
    if (isFirstRun) {
        if (con.netstat(this) < 1) {
            // The dialog ends the process when dismissed, so returning false only stops the caller
            // before it goes on with setup.
            msgbox("Nexora", "Only on first launch, Nexora requires an internet connection to load resources."); return false
        }
        // commit writes synchronously, so the flag is stored before startup continues.
        sharedPref.edit().putBoolean("firstrun", false).commit()
    }
    return true
}

/**
 * Shows an alert that ends the app: both the OK button and any dismissal send the task to the back
 * and exit the process with status -1, so nothing runs after this dialog.
 */
fun FullscreenActivity.msgbox(tit: String, txt: String) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(tit)
    builder.setMessage(txt)
    builder.setPositiveButton("OK") { _, _ ->
        moveTaskToBack(true)
        exitProcess(-1)
    }
    builder.setOnDismissListener {
        moveTaskToBack(true)
        exitProcess(-1)
    }
    builder.show()
}

/**
 * Sets the legacy fullscreen window flags and also hides the status and navigation bars through
 * WindowInsetsControllerCompat; a swipe brings the bars back only for a moment.
 */
@Suppress("DEPRECATION")
fun FullscreenActivity.hideSystemUI() {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    // Turning off decor fitting lets content draw under the hidden bars; showSystemUI turns it
    // back on.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    WindowInsetsControllerCompat(window, fullscreenContent).let { controller ->
        controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

fun FullscreenActivity.showSystemUI() {
    WindowCompat.setDecorFitsSystemWindows(window, true)
    WindowInsetsControllerCompat(window, fullscreenContent).show(WindowInsetsCompat.Type.systemBars())
}

/**
 * Creates a secondary WebView once and makes it the activity's whole content; later calls only
 * load a new URL into it.
 */
fun FullscreenActivity.createwebx(URL: String, touch : Int) {

    if (webxis == 0) {

        // webxis works as a once-only guard, so webx is reused from here on and the earlier layout
        // is not put back.
        webxis = 1
        webx = WebView(this)
        webx.getSettings().setJavaScriptCanOpenWindowsAutomatically(false)

        webx.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        })


        if (touch == 0)
            // When touch is 0, returning true consumes every touch event, so the page can be
            // viewed but not used.
            webx.setOnTouchListener({ _, _ -> true })

        webx.setWebChromeClient(object : WebChromeClient() {
        })

        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        val layout = RelativeLayout(this)
        layout.addView(webx, params)
        // Replaces the activity's current content view, so the main WebView is no longer shown.
        setContentView(layout)
    }

    webx.loadUrl(URL)

}

/**
 * Parameters come as "p1" and "p2" and are read through toString, so JSON numbers and strings both
 * work. Unknown "fn" values do nothing, while malformed JSON or a missing key throws
 * JSONException. Example: {"fn":"reb","p1":"500"} restarts the app after 500 ms.
 */
fun FullscreenActivity.broadreceive(s : String) {
    val p = JSONObject(s)
    val f = p.get("fn").toString()
    when (f) {
        "battstat" -> inj(batt.injgen(registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))))
        "scrngofs" -> hideHandler.postDelayed(dispgofullscreenproc, 1000)
        "scrngoui" -> hideHandler.postDelayed({ showSystemUI() }, 1000)
        "scrnkpof" -> window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        "scrnkpon" -> window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        "reb" -> hideHandler.postDelayed({ restart(this) }, p.get("p1").toString().toLong())
        "back" -> moveTaskToBack(true)
        "exit" -> { moveTaskToBack(true); exitProcess(-1) }
        "helo" -> { app.helo = 1; injdisprect(binding.webView); binding.webView.visibility = View.VISIBLE  }
        "send" -> send(p.get("p1").toString(), p.get("p2").toString())
        "webx" -> createwebx(p.get("p1").toString(), p.get("p2").toString().toInt())
        "print" -> { createWebPrintJob(binding.webView) }
        "share" -> shareapp()
        "exitprocess" -> exitProcess(p.get("p1").toString().toInt())
        "scrnbri" -> {
            // p1 is the raw brightness level written to system settings.
            setscrnbri(this.getIntent(), p.get("p1").toString().toInt())
        }
    }
}

/**
 * On API 23 and later, writing system settings needs the write-settings grant. Without it this
 * only opens the system screen for that grant and leaves brightness unchanged, so the command has
 * to be sent again. Before API 23 it writes directly. Manual mode is set first because
 * SCREEN_BRIGHTNESS is the level used in manual mode.
 */
fun FullscreenActivity.setscrnbri(intent : Intent, v : Int) {

    dbg("CONSOLE:001")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!Settings.System.canWrite(this)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.setData(Uri.parse("package:" + this.packageName))
            ContextCompat.startActivity(this, intent,null)
        }

        else
        {
            dbg("CONSOLE:002")
            Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            dbg("CONSOLE:003")
            Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                v
            )
        }
    } else {
        dbg("CONSOLE:004")
        Settings.System.putInt(
            contentResolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        )
        Settings.System.putInt(
            contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
            v
        )
    }

}

/**
 * With rdwt 0 it reports whether the app may write system settings (1 or 0). With rdwt 1 it opens
 * the grant screen and returns 1 at once, without waiting for the user. Any i other than 1, or any
 * other rdwt, gives 0, and before API 23 both paths give 1.
 */
fun FullscreenActivity.perm(i: Int, rdwt: Int) : Int {

    when (rdwt) {

        // read
        0 -> {
            if (i == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this))
                        return 1
                    else
                        return 0
                } else {
                    return 1
                }
            } else
                return 0
        }

        // write
        1 -> {
            if (i == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    intent.setData(Uri.parse("package:" + this.packageName))
                    ContextCompat.startActivity(this, intent,null)
                    return 1
                }
                else
                    return 1
            } else
                return 0
        }

    }

    return 0

}

/**
 * Calls made before the page has said helo are dropped with a log line, not queued. Script errors
 * are caught in the page and passed to its dbg function.
 */
fun FullscreenActivity.inj(s : String) {
    if (app.helo == 0)
    {
        dbg("NOINJ")
        return
    }
    binding.webView.loadUrl("javascript:try{$s}catch(e){dbg('ERRINJ:',e)}")
}

/**
 * Opens a chooser for sharing plain text; tit serves as the title, the subject and the chooser
 * heading.
 */
fun FullscreenActivity.send(tit: String, txt: String) {

    val sharingIntent = Intent(Intent.ACTION_SEND)
    sharingIntent.type = "text/plain"
    sharingIntent.putExtra(Intent.EXTRA_TITLE, tit)
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, tit)
    sharingIntent.putExtra(Intent.EXTRA_TEXT, txt)
    startActivity(Intent.createChooser(sharingIntent, tit))
}

/**
 * Shows a thank-you toast, then shares a fixed store link through send.
 */
fun FullscreenActivity.shareapp() {

    toast("Thank you for sharing Nexora!")
    send("Nexora App Studio", "https://play.google.com/store/apps/details?id=com.solderix.stor.it.dev.ctrl")
}

fun FullscreenActivity.adv() {
}

fun FullscreenActivity.toast(message : String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/**
 * getWindowVisibleDisplayFrame fills the rect with the part of the screen not covered by system
 * windows, in physical pixels.
 */
fun FullscreenActivity.getactivityrect() : Rect {
    val sysrect = Rect()
    val w: View = findViewById(android.R.id.content)
    w.getWindowVisibleDisplayFrame(sysrect)
    return sysrect
}

/**
 * Converts the visible area to density-independent pixels and sends it to the page's
 * app.ondisplayrect__internal, together with the full screen size, the scale and disp.desktop. It
 * then stores the values in disp.
 */
fun FullscreenActivity.injdisprect(webView : WebView) {
    disp.maxx = resources.displayMetrics.widthPixels
    disp.maxy = resources.displayMetrics.heightPixels
    // Multiplying by 0.00625 is dividing densityDpi by 160, which gives the device-pixel ratio:
    // 480 dpi gives 3.0.
    disp.dens = resources.displayMetrics.densityDpi * 0.00625f
    getactivityrect().let { rect ->
        var vpx  = (rect.left  / disp.dens).toInt()
        var vpy  = (rect.top   / disp.dens).toInt()
        // Right and bottom become width and height. With rect (0, 72, 1080, 2340) at 3.0, this
        // gives vpx 0, vpy 24, vpxx 360 and vpyy 756.
        var vpxx = (rect.right / disp.dens - vpx).toInt()
        var vpyy = (rect.bottom/ disp.dens - vpy).toInt()
        // inj does nothing before helo, but disp is updated either way.
        inj("app.ondisplayrect__internal($vpx,$vpy,$vpxx,$vpyy,${disp.maxx},${disp.maxy},${disp.dens},${disp.desktop})")
        disp.vpx = vpx
        disp.vpy = vpy
        disp.vpxx = vpxx
        disp.vpyy = vpyy
    }
}

/**
 * Starts a fresh instance of the activity in a new task and finishes the current one if it is an
 * Activity. It then ends the process with status 0.
 */
fun FullscreenActivity.restart(context: Context) {
    val mStartActivity = Intent(context, FullscreenActivity::class.java)
    mStartActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(mStartActivity)
    if (context is Activity)
        context.finish()
    Runtime.getRuntime().exit(0)
}

/**
 * Configures the main WebView and loads the start page. It then registers the bridge object,
 * passes downloads to other apps, and installs the file-chooser and navigation clients.
 */
fun FullscreenActivity.initdom(webView : WebView) {

    val webSettings: WebSettings = webView.getSettings()
    webSettings.setJavaScriptEnabled(true)
    webSettings.setDomStorageEnabled(true)
    // LOAD_NO_CACHE makes every load come from the network.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
    webSettings.setSupportZoom(false)
    webSettings.setBuiltInZoomControls(false)
    webSettings.setDisplayZoomControls(false)
    webSettings.setBlockNetworkImage(false)
    webSettings.setLoadsImagesAutomatically(true)
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
    webSettings.setMediaPlaybackRequiresUserGesture(false)
    webSettings.setDomStorageEnabled(true)
    webSettings.setSupportMultipleWindows(true)
    webSettings.setAllowContentAccess(true)
    webSettings.setGeolocationEnabled(true)
    webSettings.setAllowFileAccess(true)
    webSettings.setAllowUniversalAccessFromFileURLs(false)
    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER)
    webView.requestFocus(View.FOCUS_DOWN)
    webView.setFitsSystemWindows(true)
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    webView.loadUrl("https://web.example/")
    // Page script reaches native code through the global object NativeJavascriptInterface.
    webView.addJavascriptInterface(WebAppInterface(this, webView), "NativeJavascriptInterface")
    // Downloads are not saved here; the URL goes to whichever app handles ACTION_VIEW.
    webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
        val i = Intent(Intent.ACTION_VIEW)
        i.setData(Uri.parse(url))
        startActivity(i)
    })

    // Connects file inputs in the page to the system picker through
    // fileChooserParams.createIntent, using request code 100.
    class MyWebChromeClient(private val activity: FullscreenActivity) : WebChromeClient() {
        override fun onShowFileChooser(
            mWebView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // A pending callback is answered with null first, because WebView keeps waiting on it
            // and shows no new chooser until it is answered.
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }

            uploadMessage = filePathCallback

            val intent = fileChooserParams.createIntent()
            try {
                activity.startActivityForResult(intent, 100)
            } catch (e: Exception) {
                // If no app can take the intent, the callback is dropped, and returning false
                // tells WebView the request was not handled.
                uploadMessage = null
                return false
            }

            return true
        }
    }

   webView.webChromeClient = MyWebChromeClient(this)

    webView.setWebViewClient(object : WebViewClient() {

           // Routes by prefix. data: stays in the WebView, and ext: opens its http or https target
           // outside the app while blocking other schemes. tel: opens the dialer, URLs starting
           // with the start page's 20-character address load in place, and everything else goes to
           // an external viewer.
           override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
               val url = request?.url.toString()
               if (url.startsWith("data:")) {
                   return super.shouldOverrideUrlLoading(view, request)
               } else if (url.startsWith("ext:")) {
                   val target = url.substring(4, url.length)
                   val scheme = Uri.parse(target).scheme?.lowercase()
                   if (scheme != "http" && scheme != "https") {
                       dbg("EXTBLOCK")
                       return true
                   }
                   startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                   return true
               } else if (url.startsWith("tel:")) {
                   startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                   return true
               } else if (url.length >= 20 && ((url == "https://web.example/" ||
                               url.substring(0, 20) == "https://web.example/"))) {
                   // Only URLs whose first 20 characters match the start address reach here; the
                   // length check keeps substring(0, 20) from throwing.
                   view?.loadUrl(url)
                   return super.shouldOverrideUrlLoading(view, request)
               } else {
                   startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                   return true
               }
           }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Hides the overlay controls each time a page finishes loading.
            fullscreenContentControls.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Load errors are only logged; the page stays as the WebView left it.
            dbg("RECERR")
        }
    })

}

/**
 * Logs at info level with an empty tag and a "DBG:" prefix, so output is found by the message
 * text.
 */
fun dbg(s : String) {
    Log.i("", "DBG:$s")
}

/**
 * Reads configuration fields by reflection and returns true only when semDesktopModeEnabled equals
 * the class constant SEM_DESKTOP_MODE_ENABLED. If the fields are missing or cannot be accessed, it
 * returns false.
 */
fun FullscreenActivity.checkDeXEnabled(): Boolean {
    val config = resources.configuration

    val confClass: Class<Configuration> = config.javaClass
    try {
        // Check for this field to detect Samsung devices
        val semDesktopModeEnabledField: Field = confClass.getField("SEM_DESKTOP_MODE_ENABLED")
        // The constant is static, so the object passed to getInt is ignored.
        val semDesktopModeEnabledValue: Int = semDesktopModeEnabledField.getInt(confClass)

        // Get the current mode value
        val semDesktopModeField: Field = confClass.getField("semDesktopModeEnabled")
        val semDesktopMode: Int = semDesktopModeField.getInt(config)
        return semDesktopModeEnabledValue == semDesktopMode
    } catch (ignored: NoSuchFieldException) {
        // Unable to access the field, so not a Samsung device
    } catch (ignored: IllegalAccessException) {
        // Unable to access the field
    } catch (ignored: IllegalArgumentException) {
    }
    return false
}

/**
 * Queues a download through the system DownloadManager into the public Downloads folder under
 * fileName. It runs over Wi-Fi or mobile data but not while roaming, shows a notification on
 * completion, and does not keep the returned id.
 */
fun FullscreenActivity.downloadFile(fileName: String, desc: String, url: String) {
    val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(url))
        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        .setTitle(fileName)
        .setDescription(desc)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(false)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

    val dm: DownloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    dm.enqueue(request)

}
