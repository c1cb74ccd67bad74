/*
 * Stand-in for the web app at https://web.example/, which can't be reached here (and no JavaScript runs
 * under Robolectric), and for the device around the app. It starts the real FullscreenActivity under
 * Robolectric and plays the page: each JSON line of its input goes to NativeJavascriptInterface.broadcast;
 * the other lines (README) stand for the device, the user and the WebView. After each line it lets the
 * main looper run and prints what the app did.
 */
package com.solderix.stor.it.dev.ctrl

import android.app.Activity
import android.app.AppOpsManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.print.IPrintManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.Settings
import android.view.InsetsController
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.lang.reflect.Proxy
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

fun main(args: Array<String>) {
    System.setProperty("page", args[0])
    val result = JUnitCore().run(Page::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** A link or navigation of the page, as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    // Every request claims to be a main-frame GET with a user gesture, no redirect and no headers,
    // whatever the URL; a real WebView fills these in from the actual navigation.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}

/** The page's file input: what the WebView hands to onShowFileChooser. */
val fileInput = object : WebChromeClient.FileChooserParams() {
    // This is always a single-file open of any type without capture, with a fixed GET_CONTENT
    // intent; real FileChooserParams reflect the page's file input, and their createIntent follows
    // its accept types.
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("*/*")
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
}

/** The system print service: each print job it is given is passed to [job] by name. */
fun printService(activity: FullscreenActivity, job: (String) -> Unit) {
    val service = Proxy.newProxyInstance(IPrintManager::class.java.classLoader, arrayOf(IPrintManager::class.java)) { _, m, a ->
        if (m.name == "print") job(a[0] as String); null
    } as IPrintManager
    Shadow.extract<ShadowContextImpl>(activity.baseContext).setSystemService(Context.PRINT_SERVICE, PrintManager(activity, service, 0, 0))
}

/** The system's sticky battery status, from `battery key=value …`. */
fun battery(context: Context, line: String) {
    val status = Intent(Intent.ACTION_BATTERY_CHANGED)
    line.split(" ").drop(1).map { it.split("=", limit = 2) }.forEach { (k, v) ->
        when {
            k == "present" -> status.putExtra(k, v.toBoolean())
            v.toIntOrNull() == null -> status.putExtra(k, v)
            else -> status.putExtra(k, v.toInt())
        }
    }
    @Suppress("DEPRECATION") context.sendStickyBroadcast(status)
}

fun canwrite(context: Context, allowed: Boolean) = shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
    AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.packageName,
    if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

/** Whether the app has asked for the status bar to show. */
fun barsShown(activity: Activity) =
    (activity.window.insetsController as InsetsController).requestedVisibleTypes and WindowInsets.Type.statusBars() != 0

fun describe(i: Intent): String = "${i.action ?: i.component?.className} ${i.data ?: ""} " +
    (i.extras?.let { e -> e.keySet().associateWith { e.get(it).let { v -> if (v is Intent) describe(v) else v } } } ?: "")

/** The WebView's renderer, which Robolectric lacks: the print adapter of a page, holding no pages. */
@Implements(WebView::class)
class PrintableWebView : ShadowWebView() {
    @Implementation
    protected fun createPrintDocumentAdapter(name: String) = object : PrintDocumentAdapter() {
        // Layout finishes at once with an info holding only the name, and onWrite reports all
        // pages done without writing to out; a real WebView adapter lays out the loaded page and
        // writes it to out as a PDF.
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) =
            callback.onLayoutFinished(PrintDocumentInfo.Builder(name).build(), true)
        override fun onWrite(pages: Array<PageRange>?, out: ParcelFileDescriptor?, cancel: CancellationSignal?, callback: WriteResultCallback) =
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintableWebView::class])
class Page {
    private val seen = mutableMapOf<String, Any?>()

    private fun show(what: String, now: Any?) {
        if (now != null && seen.put(what, now) != now) println("$what: $now")
    }

    @Test
    fun play() {
        val context = RuntimeEnvironment.getApplication()
        battery(context, "battery present=true level=80 scale=100 temperature=250 voltage=4000 technology=Li-ion plugged=0")
        val activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        printService(activity) { println("print job: $it") }
        val bridge = shadowOf(activity.binding.webView).getJavascriptInterface("NativeJavascriptInterface") as WebAppInterface
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        println("started")
        Runtime.getRuntime().addShutdownHook(Thread { started(activity); println("process ends") })
        report(activity, dm)
        val web = activity.binding.webView
        for (line in File(System.getProperty("page")).readLines().filter { it.isNotBlank() }) {
            println("> $line")
            val w = line.split(" ")
            when (w[0]) {
                "battery" -> battery(activity, line)
                "canwrite" -> canwrite(activity, w[1].toBoolean())
                "perm" -> println("perm: " + bridge.perm(w[1].toInt(), w[2].toInt()))
                "downloadFile" -> bridge.downloadFile(w[1], w[2], w[3])
                "open" -> {
                    println("override: " + shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(w[1])))
                    shadowOf(web).webViewClient.onPageFinished(web, w[1])
                }
                "download" -> shadowOf(web).downloadListener.onDownloadStart(w[1], "", "", "", 0)
                "upload" -> {
                    shadowOf(web).webChromeClient.onShowFileChooser(web, { println("upload got: " + it?.toList()) }, fileInput)
                    shadowOf(activity).nextStartedActivity
                    shadowOf(activity).nextStartedActivityForResult?.let {
                        println("chooser ${it.requestCode}: ${describe(it.intent)}")
                        shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picker/report.pdf")))
                    }
                }
                else -> bridge.broadcast(line)
            }
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            report(activity, dm)
        }
    }

    private fun started(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("started activity: " + describe(it)) }

    private fun report(activity: FullscreenActivity, dm: org.robolectric.shadows.ShadowDownloadManager) {
        ShadowLog.getLogs().drop(seen.getOrDefault("logs", 0) as Int).filter { it.msg.startsWith("DBG:") }.forEach { println(it.msg) }
        seen["logs"] = ShadowLog.getLogs().size
        val views = mapOf("" to activity.binding.webView) + (if (activity.webxis == 1) mapOf("webx " to activity.webx) else mapOf())
        views.forEach { (name, v) ->
            val shadow = shadowOf(v)
            shadow.lastLoadedUrl?.let { println(name + (if (it.startsWith("javascript:")) "inject: " else "load: ") + it) }
            ReflectionHelpers.setField(shadow, "lastUrl", null)
        }
        started(activity)
        show("toast", ShadowToast.getTextOfLatestToast())
        show("dialog", ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text)
        show("window flags", Integer.toHexString(activity.window.attributes.flags))
        show("system bars", if (barsShown(activity)) "shown" else "hidden")
        show("controls", if (activity.fullscreenContentControls.visibility == 0) "shown" else "gone")
        show("webView", if (activity.binding.webView.visibility == 0) "visible" else "hidden")
        show("content view", activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.javaClass?.simpleName)
        val settings = listOf(Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_BRIGHTNESS_MODE)
        show("brightness, mode", settings.map { Settings.System.getInt(activity.contentResolver, it, -1) })
        show("task moved to back", shadowOf(activity).isTaskMovedToBack)
        (0 until dm.requestCount).drop(seen.getOrDefault("downloads", 0) as Int).map { shadowOf(dm.getRequest(it.toLong())) }
            .forEach { println("download: ${it.title} / ${it.description} ${it.uri} -> ${it.destination}") }
        seen["downloads"] = dm.requestCount
    }
}
