/*
 * Runs the real FullscreenActivity under Robolectric and plays the page by sending JSON to the
 * registered bridge. Each test then checks what the activity did: loaded URLs, window flags, bar
 * requests, started intents, toasts, dialogs and settings. Every test builds a fresh activity
 * through start(), and helpers from stubs/page.kt fake the battery, the write permission, the
 * print service and WebView requests.
 */
package com.solderix.stor.it.dev.ctrl

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.RelativeLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintableWebView::class])
class FullscreenActivityTest {
    private lateinit var activity: FullscreenActivity
    private val web get() = activity.binding.webView
    /**
     * This is looked up by the name under which the activity registers WebAppInterface, so calls
     * go through the same bridge the page uses.
     */
    private val bridge get() = shadowOf(web).getJavascriptInterface("NativeJavascriptInterface") as WebAppInterface
    private val loaded get() = shadowOf(web).lastLoadedUrl
    /**
     * Each read pops the next started intent and gives null when none is left, so
     * assertNull(started) means nothing more was started.
     */
    private val started get() = shadowOf(activity).nextStartedActivity

    private fun start() {
        // app.helo is static state that outlives an activity, so it is reset first to keep an
        // earlier test's value out.
        app.helo = 0
        activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
    }

    /**
     * For example, page("scrnbri", "120") sends {"fn":"scrnbri","p1":"120","p2":""}. Arguments go
     * in unescaped, so they must not hold quotes.
     */
    private fun page(fn: String, p1: String = "", p2: String = "") = bridge.broadcast("""{"fn":"$fn","p1":"$p1","p2":"$p2"}""")

    /**
     * The main looper is paused, so delayed tasks run only when this advances its clock by ms.
     */
    private fun waitMs(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startLoadsTheWebAppBehindTheControls() {
        start()
        // Until the page says helo, the web view stays invisible behind the shown controls.
        assertEquals(View.INVISIBLE, web.visibility)
        assertEquals(View.VISIBLE, activity.fullscreenContentControls.visibility)
        assertEquals("https://web.example/", loaded)
        assertFalse(activity.getSharedPreferences("com.solderix.stor.it.dev.ctrl", Context.MODE_PRIVATE).getBoolean("firstrun", true))
        assertEquals(0, disp.desktop)
        assertFalse(barsShown(activity))
    }

    @Test
    fun firstLaunchWithoutConnectionShowsTheMessageAndLoadsNothing() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network, the first launch shows a dialog and loadUrl is never called.
        shadowOf(cm).setActiveNetworkInfo(null)
        start()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(loaded)
    }

    @Test
    fun heloInjectsTheDisplayRectAndShowsThePage() {
        start()
        // A script injected before helo is held back, so the last load is still the start page.
        activity.inj("app.x()")
        assertEquals("https://web.example/", loaded)
        page("helo")
        // After helo, the display rectangle, starting at 0,0, is injected and the web view is
        // shown.
        assertTrue(loaded.startsWith("javascript:try{app.ondisplayrect__internal(0,0,"))
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun battstatInjectsTheDeviceBatteryStatus() {
        start()
        page("helo")
        battery(activity, "battery present=true level=40 scale=100 technology=Li-ion plugged=2")
        page("battstat")
        // With plugged=2, the page is expected to get ac=0, battery=1, usb=1 and wireless=0; with
        // present=false below, it gets an empty battery array and all gains at 0.
        assertTrue(loaded.contains(";eax.level=40;eax.scale=100;"))
        assertTrue(loaded.contains("gain.ac=0;powersupply.gain.battery=1;powersupply.gain.usb=1;powersupply.gain.wireless=0;"))
        battery(activity, "battery present=false")
        page("battstat")
        assertTrue(loaded.contains(";powersupply.battery=[];powersupply.gain={};powersupply.gain.ac=0;"))
        assertTrue(loaded.contains("usb=0;powersupply.gain.wireless=0;"))
    }

    @Test
    fun screenCommandsShowAndHideTheBarsAfterOneSecondAndKeepTheScreenOn() {
        start()
        page("scrngoui")
        // The bar change runs 1000 ms after the command: it has not run at 999 ms and runs one
        // millisecond later.
        waitMs(999)
        assertFalse(barsShown(activity))
        waitMs(1)
        assertTrue(barsShown(activity))
        page("scrngofs")
        waitMs(1000)
        assertFalse(barsShown(activity))
        page("scrnkpon")
        // scrnkpon sets FLAG_KEEP_SCREEN_ON and scrnkpof clears it.
        assertTrue(activity.window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        page("scrnkpof")
        assertEquals(0, activity.window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun brightnessIsSetOnlyWithWritePermission() {
        start()
        canwrite(activity, false)
        page("scrnbri", "120")
        // Without write permission, the activity opens the write-settings screen and leaves
        // brightness unset, so the default -1 is read back.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.action)
        assertEquals(-1, Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1))
        canwrite(activity, true)
        page("scrnbri", "120")
        // The settings intent was popped above, so null means the allowed call started nothing; it
        // wrote 120 with mode 0.
        assertNull(started)
        assertEquals(120, Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(0, Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    @Test
    fun backMovesTheTaskToBack() {
        start()
        page("back")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun sendAndShareOpenTheShareChooser() {
        start()
        page("send", "Title", "Body")
        // The chooser's EXTRA_INTENT carries the send intent, with p1 as its title and p2 as its
        // text.
        val send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT))
        page("share")
        assertEquals("Thank you for sharing Nexora!", ShadowToast.getTextOfLatestToast())
        val link = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertTrue(link!!.endsWith("?id=com.solderix.stor.it.dev.ctrl"))
    }

    @Test
    fun webxReplacesTheScreenAndLoadsIntoTheSameView() {
        start()
        page("webx", "https://a.example/", "0")
        val webx = activity.webx
        // The new WebView sits in a RelativeLayout directly under the content view, and with p2
        // "0" its touch listener consumes every touch.
        assertTrue(webx.parent is RelativeLayout && (webx.parent as View).parent == activity.findViewById(android.R.id.content))
        assertTrue(shadowOf(webx).onTouchListener.onTouch(webx, null))
        page("webx", "https://b.example/", "1")
        assertSame(webx, activity.webx)
        assertEquals("https://b.example/", shadowOf(webx).lastLoadedUrl)
        // A fresh activity builds webx anew; with p2 "1", no touch listener is set.
        start()
        page("webx", "https://a.example/", "1")
        assertNull(shadowOf(activity.webx).onTouchListener)
    }

    @Test
    fun printSendsTheWebViewToThePrintService() {
        start()
        val jobs = mutableListOf<String>()
        // The fake replaces PRINT_SERVICE on the base context, so createWebPrintJob reaches it and
        // the job name is recorded.
        printService(activity) { jobs += it }
        page("print")
        assertEquals(listOf("Nexora Document"), jobs)
    }

    @Test
    fun permReadsAndAsksForWritePermission() {
        start()
        // perm(1, 0) reads the write permission: 1 while allowed, and 0 after canwrite false.
        assertEquals(1, bridge.perm(1, 0))
        canwrite(activity, false)
        assertEquals(0, bridge.perm(1, 0))
        // perm(1, 1) returns 1 and opens this package's settings screen, while perm(0, 1) returns
        // 0 and starts nothing.
        assertEquals(1, bridge.perm(1, 1))
        assertEquals(Uri.parse("package:com.solderix.stor.it.dev.ctrl"), started.data)
        assertEquals(0, bridge.perm(0, 1))
        assertNull(started)
    }

    @Test
    fun downloadFileEnqueuesTheUrlIntoDownloads() {
        start()
        bridge.downloadFile("a.txt", "Notes", "https://web.example/a.txt")
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(dm.requestCount - 1L))
        assertEquals("a.txt Notes https://web.example/a.txt", "${request.title} ${request.description} ${request.uri}")
        // Title, description and URL pass straight through, and the destination path ends in
        // /Download/ plus the file name.
        assertTrue(request.destination.toString().endsWith("/Download/a.txt"))
    }

    @Test
    fun navigationKeepsTheWebAppAndSendsTheRestOutside() {
        start()
        val client = shadowOf(web).webViewClient
        // Traced: data: stays in the view; ext: strips the prefix and opens https outside, but
        // ext:ftp opens and loads nothing; tel: dials.
        assertFalse(client.shouldOverrideUrlLoading(web, request("data:text/html,hi")))
        assertNull(started)
        assertTrue(client.shouldOverrideUrlLoading(web, request("ext:https://a.example/")))
        assertEquals(Uri.parse("https://a.example/"), started.data)
        assertTrue(client.shouldOverrideUrlLoading(web, request("ext:ftp://a.example/")))
        assertNull(started)
        assertEquals("https://web.example/", loaded)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        assertEquals(Intent.ACTION_DIAL, started.action)
        // Same-host links return false yet are loaded by the client itself, while other hosts open
        // outside and return true.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://web.example/p2")))
        assertEquals("https://web.example/p2", loaded)
        assertNull(started)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://a.example/x")))
        assertEquals(Uri.parse("https://a.example/x"), started.data)
        // A download started by the web view becomes an ACTION_VIEW intent, and onPageFinished
        // sets the controls overlay to GONE.
        shadowOf(web).downloadListener.onDownloadStart("https://web.example/f.zip", "", "", "", 0)
        assertEquals(Intent.ACTION_VIEW, started.action)
        client.onPageFinished(web, "https://web.example/p2")
        assertEquals(View.GONE, activity.fullscreenContentControls.visibility)
    }

    @Test
    fun uploadHandsThePickedFileToThePage() {
        start()
        val got = mutableListOf<List<Uri>?>()
        // Two chooser requests in a row leave exactly one null answer and one pending callback,
        // which later gets the picked URI.
        repeat(2) { shadowOf(web).webChromeClient.onShowFileChooser(web, { got += it?.toList() }, fileInput) }
        assertEquals(listOf(null), got)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, chooser.requestCode)
        // A single pick arrives as data rather than clipData, and a cancelled result below is
        // still answered with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://p/1")))
        assertEquals(listOf(Uri.parse("content://p/1")), got[1])
        assertNull(activity.uploadMessage)
        shadowOf(web).webChromeClient.onShowFileChooser(web, { got += it?.toList() }, fileInput)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, got[2])
    }
}
