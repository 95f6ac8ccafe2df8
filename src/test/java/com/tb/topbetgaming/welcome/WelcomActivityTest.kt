/*
 * Drives WelcomActivity under Robolectric both as the lobby, launched without extras, and as a
 * game screen, launched with "type" and "url" extras. It checks the WebView set-up: which page
 * loads, how the WebViewClient keeps navigation inside, the page's JavaScript bridge, the file
 * chooser, the download listener and the update dialog. The backend is started before each test
 * and AsyncTasks run inline, so the version check's dialog already exists when launch returns. The
 * helpers reach into the WebView's shadow and call the registered client, chrome client and bridge
 * object directly, just as the page would.
 */
package com.tb.topbetgaming.welcome

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import backend.BackendStub
import com.github.dhaval2404.imagepicker.ImagePicker
import com.tb.topbetgaming.BuildConfig
import com.tb.topbetgaming.R
import com.tb.topbetgaming.startBackend
import com.tb.topbetgaming.withData
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.InlineExecutorService
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WelcomActivityTest {

    /**
     * The address the lobby is expected to load when it is launched without extras.
     */
    private val lobbyUrl = "https://api.games.example/index.html?merchant=MERCHANT_ID"

    @Before
    fun setUp() {
        startBackend()
        // The update check runs in place, so that its answer is in when the screen is up.
        ShadowPausedAsyncTask.overrideExecutor(InlineExecutorService())
    }

    /**
     * Each pair becomes a string extra. In these tests "type" picks the mode ("url" or "html"),
     * "url" carries the address or the markup, and "gameName" carries the title.
     */
    private fun launch(vararg extras: Pair<String, String>): WelcomActivity {
        val intent = Intent().setClassName("com.tb.topbetgaming", WelcomActivity::class.java.name)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(WelcomActivity::class.java, intent).setup().get()
    }

    /**
     * The shadow records each load and exposes the clients and listeners the activity registered
     * on the WebView.
     */
    private fun Activity.webView() = shadowOf(findViewById<WebView>(R.id.newWebView))

    /**
     * Calls callNativeMethod by reflection on the object registered under the JavaScript name
     * "external", with isAccessible set, passing the JSON message as the page would.
     */
    private fun Activity.bridge(json: String) {
        val external = webView().getJavascriptInterface("external")
        external.javaClass.getMethod("callNativeMethod", String::class.java)
            .apply { isAccessible = true }.invoke(external, json)
    }

    /** What the page's file chooser was handed; empty until it is handed anything. */
    private class Received : ValueCallback<Array<Uri>> {
        /**
         * Starts as an empty array, not null, so a test can tell a callback that was handed null
         * from one that was never called.
         */
        var value: Array<Uri>? = arrayOf()
        override fun onReceiveValue(value: Array<Uri>?) { this.value = value }
    }

    private fun Activity.chooseFile(vararg acceptTypes: String): Received {
        val callback = Received()
        // Minimal chooser parameters: open mode, no capture, no title or filename hint. Only the
        // accept types vary between tests.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*acceptTypes)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // The chrome client must return true, which means it keeps the callback and answers it
        // once a result comes back.
        assertTrue(webView().webChromeClient.onShowFileChooser(null, callback, params))
        return callback
    }

    @Test
    fun lobbyHidesTheTopBarAndLoadsItsPage() {
        val activity = launch()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.top).visibility)
        assertEquals(lobbyUrl, activity.webView().lastLoadedUrl)
    }

    @Test
    fun updateCheckOffersTheReleaseForANewerVersionOnly() {
        val activity = launch()
        // The default version answer is expected to be newer than this build, so launching alone
        // must have shown the dialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog posts its button click to the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BuildConfig.releaseUrl, shadowOf(activity).nextStartedActivity.dataString)

        ShadowAlertDialog.reset()
        // An equal version code must show no dialog, since only a strictly greater one counts.
        // With the server stopped, the check gets no answer and also shows nothing.
        withData("version", JSONObject().put("versionCode", BuildConfig.VERSION_CODE)) { launch() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        BackendStub.stop()
        try {
            launch()
        } finally {
            BackendStub.start()
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun gameScreensLoadTheirPageAndShowTheirTitle() {
        // A "url" game screen must show its top bar, use gameName as its title and load the url;
        // its back arrow must finish it.
        val game = launch("type" to "url", "url" to "https://games.example/slots", "gameName" to "Slots")
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.top).visibility)
        assertEquals("Slots", game.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("https://games.example/slots", game.webView().lastLoadedUrl)
        game.findViewById<View>(R.id.goBack).performClick()
        assertTrue(game.isFinishing)
        // Even without gameName, the close icon must finish the screen.
        val closed = launch("type" to "url", "url" to "https://games.example/slots")
        closed.findViewById<View>(R.id.iv_close_id).performClick()
        assertTrue(closed.isFinishing)

        // "html" mode passes the url extra to loadDataWithBaseURL as markup instead of loading it
        // as an address.
        val html = launch("type" to "html", "url" to "<p>Cards</p>", "gameName" to "Cards")
        assertEquals("<p>Cards</p>", html.webView().lastLoadDataWithBaseURL.data)
        // Two history entries would let the WebView go back, yet back on an "html" game screen
        // must still finish it. Compare the lobby below, where back first steps through the
        // history.
        html.webView().pushEntryToHistory("about:blank")
        html.webView().pushEntryToHistory("about:blank#next")
        html.onBackPressed()
        assertTrue(html.isFinishing)
    }

    @Test
    fun pageBridgeOpensGamesAndRecharges() {
        val activity = launch()
        // A "game" message with returnType 1 must start a new WelcomActivity in "url" mode that
        // carries the game's name.
        activity.bridge("""{"type":"game","data":{"url":"https://g.example/1","gameName":"Dice","returnType":1}}""")
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(WelcomActivity::class.java.name, started.component!!.className)
        assertEquals("url", started.getStringExtra("type"))
        assertEquals("Dice", started.getStringExtra("gameName"))
        // returnType 2 selects "html" mode; with no gameName the title falls back to the app_name6
        // string.
        activity.bridge("""{"type":"game","data":{"url":"<p>2</p>","returnType":2}}""")
        started = shadowOf(activity).nextStartedActivity
        assertEquals("html", started.getStringExtra("type"))
        assertEquals("<p>2</p>", started.getStringExtra("url"))
        assertEquals(activity.getString(R.string.app_name6), started.getStringExtra("gameName"))

        // The first recharge url must be handed to another app through a VIEW intent. The second
        // must load inside the WebView, and that load is posted, hence the idle before the check.
        activity.bridge("""{"type":"recharge","data":{"url":"https://t.me/cashier"}}""")
        assertEquals("https://t.me/cashier", shadowOf(activity).nextStartedActivity.dataString)
        activity.bridge("""{"type":"recharge","data":{"url":"https://pay.example/top-up"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://pay.example/top-up", activity.webView().lastLoadedUrl)

        // Malformed JSON and a game with no url must both be ignored: nothing starts and nothing
        // throws.
        activity.bridge("not json")
        activity.bridge("""{"type":"game","data":{}}""")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Suppress("DEPRECATION")
    @Test
    fun pagesStayInsideAndHomeClosesAGameScreen() {
        val lobby = launch()
        val client: WebViewClient = lobby.webView().webViewClient
        val webView = lobby.findViewById<WebView>(R.id.newWebView)
        // The client takes over a link inside the page, returns true and loads it into the same
        // WebView. In the lobby a home=1 link does not finish the activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://api.games.example/a?home=1"))
        assertEquals("https://api.games.example/a?home=1", lobby.webView().lastLoadedUrl)
        assertFalse(lobby.isFinishing)
        // The progress dialog must show from page start until page finish.
        client.onPageStarted(webView, lobbyUrl, null)
        assertTrue(lobby.progressDialog!!.isShowing)
        client.onPageFinished(webView, lobbyUrl)
        assertFalse(lobby.progressDialog!!.isShowing)
        // With two history entries, the first back steps back inside the WebView and keeps the
        // lobby open. The second back, with no earlier entry left, finishes it.
        lobby.webView().pushEntryToHistory(lobbyUrl)
        lobby.webView().pushEntryToHistory("https://api.games.example/a?home=1")
        lobby.onBackPressed()
        assertFalse(lobby.isFinishing)
        lobby.onBackPressed()
        assertTrue(lobby.isFinishing)

        val game = launch("type" to "url", "url" to "https://games.example/slots")
        // On a game screen, a link carrying home=1 must finish the screen.
        game.webView().webViewClient.shouldOverrideUrlLoading(webView, "https://games.example/?home=1")
        assertTrue(game.isFinishing)
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val activity = launch()
        val picked = Uri.parse("content://media/picked.png")
        // A single image type must start ACTION_GET_CONTENT for images. The returned data URI then
        // reaches the page as a one-element array.
        var callback = activity.chooseFile("image/*")
        var intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, intent.action)
        assertEquals("image/*", intent.type)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), callback.value)
        // An OK result that carries no data URI must hand the page null, which still completes the
        // callback.
        callback = activity.chooseFile("image/*")
        intent = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent())
        assertNull(callback.value)

        // Several accept types switch to ACTION_OPEN_DOCUMENT with the types in EXTRA_MIME_TYPES,
        // and a cancel must hand the page null.
        callback = activity.chooseFile("image/*", "video/*")
        intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertArrayEquals(arrayOf("image/*", "video/*"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        assertNull(callback.value)
    }

    @Test
    fun galleryPickerStandsInWhereNoPickerStarts() {
        val activity = launch()
        // With activity checking on, only the registered ACTION_PICK image intent can be started
        // without throwing, so the chooser must start that one.
        shadowOf(activity.application).checkActivities(true)
        val gallery = Intent(Intent.ACTION_PICK).setType("image/*")
        shadowOf(activity.packageManager).addResolveInfoForIntent(gallery, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" }
        })
        val callback = activity.chooseFile("image/*")
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, intent.action)
        val picked = Uri.parse("content://media/gallery.png")
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), callback.value)

        // ImagePicker's error result must show its EXTRA_ERROR text as a toast, and a cancelled
        // result must show "Task Cancelled".
        shadowOf(activity).receiveResult(intent, ImagePicker.RESULT_ERROR,
            Intent().putExtra(ImagePicker.EXTRA_ERROR, "No gallery"))
        assertEquals("No gallery", ShadowToast.getTextOfLatestToast())
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        assertEquals("Task Cancelled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadedImageIsSavedAndOtherDownloadsOpenOutside() {
        val activity = launch()
        // The files already in the public Downloads folder are noted first, so that exactly one
        // new file has to appear.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val before = downloads.listFiles().orEmpty().toSet()
        val listener = activity.webView().downloadListener
        // A base64 image data URL must be decoded and written to Downloads, followed by an "Image
        // Saved" toast.
        listener.onDownloadStart("data:image/jpeg;base64,/9j/AA==", null, null, "image/jpeg", 0)
        val saved = downloads.listFiles()!!.toSet() - before
        assertEquals(1, saved.size)
        // The new file must hold exactly the bytes the data URL encodes, with nothing added.
        assertArrayEquals(byteArrayOf(-1, -40, -1, 0), saved.single().readBytes())
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast())

        // Any other download must be opened outside the app by a VIEW intent on its url.
        listener.onDownloadStart("https://files.example/app.apk", null, null, null, 0)
        assertEquals("https://files.example/app.apk", shadowOf(activity).nextStartedActivity.dataString)
    }
}
