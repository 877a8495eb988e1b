/*
 * Robolectric tests that start MainActivity from the manifest's launch intent and check how its
 * WebView loads the site, routes links, reports progress, recovers from errors and renderer
 * crashes, and handles file picks, downloads, back presses, saved state and lifecycle. Each test
 * calls launch() first, which replaces the controller. The getters then look up views from
 * whatever activity that controller holds. Page events are simulated by calling the WebViewClient
 * and WebChromeClient that the activity installed, taken from the WebView shadow. The
 * CookieManager and the application's checkActivities flag are process-wide, so tests that change
 * them depend on Robolectric's per-test reset.
 */
package com.lanledor.wall

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Expected start URL. Its trailing slash lets tests build page URLs such as "${SITE}art/1" by
 * plain concatenation.
 */
private const val SITE = "https://gallery.example/artists-wall/"

/** Every test starts the app as Android does: through the manifest's launcher entry. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Declared as out MainActivity because launch() builds whatever class the manifest names,
     * which only has to be a subclass.
     */
    private lateinit var controller: ActivityController<out MainActivity>
    /**
     * These getters are evaluated on every access, so after a relaunch they resolve views of the
     * new activity; the !! fails the test at once if the layout lacks an id.
     */
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web)!!
    private val swipe get() = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)!!
    private val progress get() = activity.findViewById<ProgressBar>(R.id.progress)!!
    /**
     * The clients the activity registered; calling them directly stands in for events a real
     * WebView would raise.
     */
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient

    private fun launch(
        saved: Bundle? = null,
        intent: Intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.lanledor.wall")!!,
    ) {
        // The activity class comes reflectively from the launch intent's component, so the test
        // starts what the launcher would; asSubclass throws if that class is not a MainActivity.
        val cls = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
        val built = Robolectric.buildActivity(cls, intent)
        // setup() runs the activity up to resumed; setup(saved) also hands the bundle to the
        // restore callbacks.
        controller = if (saved == null) built.setup() else built.setup(saved)
    }

    /**
     * Only the URL and whether it is the main frame vary, which is what the link and error
     * handling tests need.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure, like going offline.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        /**
         * The file chooser tests compare the intent the activity starts against this action and
         * type.
         */
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun startLoadsTheSiteWithItsSettingsAndBridge() {
        launch()
        assertEquals(SITE, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        // The activity appends its own token to the default user agent rather than replacing it.
        assertTrue(web.settings.userAgentString.endsWith(" GalleryWallApp/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(web).getJavascriptInterface("AkgApp") is MainActivity.Bridge)
        println("Loaded: " + shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun siteLinksStayWhileOtherLinksGoToAnotherApp() {
        launch()
        // Both a www and a shop subdomain, over https and over http, return false, so the WebView
        // keeps loading them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.gallery.example/a")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://shop.gallery.example/b")))
        // A foreign host and a mailto link are both claimed (true) and sent on as ACTION_VIEW with
        // the same URI.
        for (url in listOf("https://other.example/", "mailto:art@gallery.example")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(Uri.parse(url), sent.data)
        }
        // With no app for a link the tap is ignored.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pageLoadMovesTheBarAndInjectsTheScript() {
        launch()
        client.onPageStarted(web, SITE, null)
        assertEquals(View.VISIBLE, progress.visibility)
        chrome.onProgressChanged(web, 40)
        assertEquals(40, progress.progress)
        client.onPageCommitVisible(web, SITE)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("window.AkgApp.ptr(ok)"))
        // Overwrites the last evaluated script, so the check after onPageFinished proves the
        // script is injected again there and not left over from commit.
        web.evaluateJavascript("0", null)
        // Refresh is left on and swipe disabled so onPageFinished has to reset both.
        swipe.isRefreshing = true
        swipe.isEnabled = false
        client.onPageFinished(web, SITE)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("window.AkgApp.ptr(ok)"))
        assertEquals(View.GONE, progress.visibility)
        assertFalse(swipe.isRefreshing)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun pullReloadsOnlyAtTheTopAndTheBridgeTurnsItOnAndOff() {
        launch()
        // Reads SwipeRefreshLayout's private listener field to get the activity's refresh handler;
        // this depends on the library's field name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // The activity's scroll-up check follows the WebView's scrollY: 0 allows a pull, 50 blocks
        // it.
        assertFalse(swipe.canChildScrollUp())
        web.scrollY = 50
        assertTrue(swipe.canChildScrollUp())
        val bridge = shadowOf(web).getJavascriptInterface("AkgApp") as MainActivity.Bridge
        // The page's script drives the bridge's ptr method, which enables or disables
        // pull-to-refresh.
        bridge.ptr(false)
        assertFalse(swipe.isEnabled)
        bridge.ptr(true)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun mainFrameErrorShowsTheOfflinePageWhileAFailedImageDoesNot() {
        launch()
        // A failed sub-resource request (not the main frame) must leave the page alone, so no data
        // is loaded.
        client.onReceivedError(web, request("${SITE}art.png", mainFrame = false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        swipe.isRefreshing = true
        client.onReceivedError(web, request(SITE), error)
        // The offline page is right-to-left HTML built from string resources; its retry link
        // points back to SITE.
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(html.startsWith("<html dir=\"rtl\">"))
        assertTrue(html.contains(activity.getString(R.string.offline_title)))
        assertTrue(html.contains(activity.getString(R.string.offline_text)))
        assertTrue(html.contains("location.href='$SITE'"))
        assertTrue(html.contains(activity.getString(R.string.retry)))
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun rendererCrashKeepsTheAppOpenAndLoadsTheSiteAgain() {
        launch()
        web.loadUrl("${SITE}art/1")
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Kept because after the relaunch below, web resolves the new activity's view.
        val dead = web
        // Returning true tells Android the crash was handled; returning false would end the app
        // process.
        assertTrue(client.onRenderProcessGone(dead, gone))
        // The last URL is still the one loaded above, so the crashed view is not asked to load
        // again.
        assertEquals("${SITE}art/1", shadowOf(dead).lastLoadedUrl)
        assertTrue(activity.isFinishing)
        // The activity finishes and starts a fresh copy of itself; that intent is reused to
        // relaunch.
        val next = shadowOf(activity).nextStartedActivity
        controller.pause().stop().destroy()
        assertTrue(shadowOf(dead).wasDestroyCalled())
        launch(intent = next)
        assertEquals(SITE, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pickedFileGoesBackToThePage() {
        launch()
        val answers = mutableListOf<List<Uri>?>()
        assertTrue(chrome.onShowFileChooser(web, { answers += it?.toList() }, Params()))
        val sent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, sent.action)
        assertEquals("image/*", sent.type)
        val picked = Uri.parse("content://media/external/images/1")
        // The shadow parseResult turns an OK result's data URI into a one-element array.
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, Intent().setData(picked))
        // The callback ran exactly once, with the picked URI.
        assertEquals(listOf(listOf(picked)), answers)
    }

    @Test
    fun fileChooserAnswersEveryRequestOnce() {
        launch()
        val answers = mutableListOf<String>()
        fun cb(name: String) = ValueCallback<Array<Uri>> { answers += "$name=${it?.toList()}" }
        chrome.onShowFileChooser(web, cb("first"), Params())
        // A new request while one is pending first answers the old callback with null.
        chrome.onShowFileChooser(web, cb("second"), Params())
        assertEquals(listOf("first=null"), answers)
        // A fresh createIntent() has the same action and type as the started intent. A cancel
        // makes parseResult return null for the pending callback.
        shadowOf(activity).receiveResult(Params().createIntent(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf("first=null", "second=null"), answers)
        // A chooser that cannot start answers false, and nothing stays pending.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(web, cb("third"), Params()))
        // If the failed third request were still pending, this call would answer it with null and
        // the list would change.
        chrome.onShowFileChooser(web, cb("fourth"), Params())
        assertEquals(listOf("first=null", "second=null"), answers)
    }

    @Test
    fun downloadBecomesARequestWithTheSiteCookies() {
        launch()
        val url = "https://gallery.example/files/art.jpg"
        // Set on the shared CookieManager; the download request must copy this cookie for the same
        // URL.
        CookieManager.getInstance().setCookie(url, "session=42")
        val downloads = shadowOf(web).downloadListener
        // The filename in the content disposition becomes the file name under Download.
        downloads.onDownloadStart(url, "UA/1", "attachment; filename=\"art.jpg\"", "image/jpeg", 10)
        // A blob: URL does not produce a request, so the count stays at 1.
        downloads.onDownloadStart("blob:$url", "UA/1", null, "image/jpeg", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val req = shadowOf(manager.getRequest(0))
        assertEquals("image/jpeg", req.mimeType)
        assertTrue(req.requestHeaders.contains(Pair("Cookie", "session=42")))
        assertTrue(req.requestHeaders.contains(Pair("User-Agent", "UA/1")))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, req.notificationVisibility)
        assertTrue(req.destination.toString().endsWith("/Download/art.jpg"))
        // The activity shows this toast once a download is queued.
        assertEquals("دانلود شروع شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInHistoryElseClosesTheApp() {
        launch()
        // Two entries let the first back press go back; after goBack no earlier entry is left, so
        // the second press finishes the activity.
        shadowOf(web).pushEntryToHistory(SITE)
        shadowOf(web).pushEntryToHistory("${SITE}art/1")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedStateRestoresTheHistoryInsteadOfLoadingTheSite() {
        launch()
        shadowOf(web).pushEntryToHistory("${SITE}art/1")
        val state = Bundle()
        // The bundle carries the WebView's history into the relaunch below.
        controller.saveInstanceState(state)
        launch(state)
        // The restored entry is loaded instead of SITE.
        assertEquals("${SITE}art/1", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun lifecyclePausesResumesAndDestroysTheWebView() {
        launch()
        // setup() resumes the activity, and that must resume the WebView too.
        assertTrue(shadowOf(web).wasOnResumeCalled())
        assertFalse(shadowOf(web).wasOnPauseCalled())
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        // Captured before destroy, while the activity still resolves its views.
        val view = web
        controller.stop().destroy()
        assertTrue(shadowOf(view).wasDestroyCalled())
    }
}
