/*
 * Shows one website full-screen in a WebView, keeping links to that site's host and its subdomains
 * inside the app and handing other links to other apps. On each page commit and finish, an
 * injected script hides site-only elements and reports on every touch whether pull-to-refresh may
 * start. The Bridge applies that report to the SwipeRefreshLayout on the UI thread. Uploads go
 * through fileCallback, which is held from onShowFileChooser until the picker returns, and
 * downloads go to the system DownloadManager with the page's cookies. WebView state survives
 * activity recreation, and a crashed renderer restarts the activity.
 */
package com.lanledor.wall

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    /**
     * Holds the WebView's pending upload callback, and only one at a time; it is null whenever no
     * chooser is open.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    // دامنه سایت از خود URL استخراج می‌شود
    private val siteHost = Uri.parse(SITE_URL).host ?: ""
    private val siteRoot = siteHost.removePrefix("www.")

    /**
     * The comparison ignores case and accepts the root or any subdomain. With siteRoot
     * "site.test", "M.site.test" matches and "othersite.test" does not, because the suffix must
     * start with a dot.
     */
    private fun isSiteHost(h: String?): Boolean {
        if (h == null) return false
        val x = h.lowercase().removePrefix("www.")
        return x == siteRoot || x.endsWith(".$siteRoot")
    }

    // JS تزریقی: بخش‌های .akg-site را پنهان می‌کند و فعال بودن کشیدن برای رفرش را به اپ خبر می‌دهد
    private val appJs = """
        (function () {
          if (window.__akgApp) return;
          window.__akgApp = true;
          var css = '.akg-site{display:none!important}' +
            '*,*::before,*::after{-webkit-backdrop-filter:none!important;backdrop-filter:none!important;-webkit-tap-highlight-color:transparent}' +
            '.akg-ava,.akg-ava *,.akg-ava::before,.akg-ava::after,.akg-ava *::before,.akg-ava *::after{animation:none!important}' +
            '.akg-ava *,.akg-ava::before,.akg-ava::after{filter:none!important}' +
            '.akg-hero,.akg-hero *,.akg-hero *::before,.akg-hero *::after{animation-iteration-count:1!important}' +
            'html,body{scroll-behavior:auto!important}';
          var s = document.createElement('style');
          s.id = 'akg-app-css';
          s.textContent = css;
          (document.head || document.documentElement).appendChild(s);
          function hide() {
            var n = document.querySelectorAll('.akg-site');
            for (var i = 0; i < n.length; i++) n[i].style.display = 'none';
          }
          hide();
          new MutationObserver(hide).observe(document.documentElement, { childList: true, subtree: true });
          // کشیدن برای رفرش فقط وقتی انگشت روی لیست اصلی و بالای صفحه است
          document.addEventListener('touchstart', function (e) {
            if (!window.AkgApp) return;
            var ok = true, el = e.target;
            while (el && el.nodeType === 1 && el !== document.documentElement) {
              var cs = getComputedStyle(el);
              if (cs.position === 'fixed' && !el.classList.contains('akg-app')) { ok = false; break; }
              if ((cs.overflowY === 'auto' || cs.overflowY === 'scroll') &&
                  el.scrollHeight > el.clientHeight + 1 && el.scrollTop > 0) { ok = false; break; }
              el = el.parentElement;
            }
            window.AkgApp.ptr(ok);
          }, { passive: true, capture: true });
        })();
    """.trimIndent()

    /**
     * Exposed to page scripts as window.AkgApp. The touchstart handler calls ptr(false) when the
     * touch is inside a fixed element without the akg-app class, or inside a scrollable container
     * that is already scrolled down. ptr is called off the main thread, so the view change is
     * posted with runOnUiThread.
     */
    inner class Bridge {
        @JavascriptInterface
        fun ptr(ok: Boolean) { runOnUiThread { swipe.isEnabled = ok } }
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires. parseResult yields null on cancel or failure, which tells the page that
     * no file was chosen.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        // Cleared so a later onShowFileChooser does not answer an already-used callback a second
        // time.
        fileCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)

        swipe.setColorSchemeResources(R.color.accent)
        swipe.setProgressBackgroundColorSchemeResource(R.color.bg)
        // Converts 120 dp to pixels; for example, density 2.75 gives 330 px of pull before a
        // refresh fires.
        swipe.setDistanceToTriggerSync((120 * resources.displayMetrics.density).toInt())
        // The spinner started here is stopped by onPageFinished or, when the main frame fails, by
        // onReceivedError.
        swipe.setOnRefreshListener { web.reload() }

        // رفرش فقط وقتی WebView در بالای صفحه است
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }

        // Uses the same background colour as the offline page, so blank or loading frames match
        // it.
        web.setBackgroundColor(Color.parseColor("#0A0A0E"))
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        web.overScrollMode = View.OVER_SCROLL_NEVER
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            web.settings.safeBrowsingEnabled = false
        }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            setOffscreenPreRaster(true)
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Keeps the default agent and appends an app marker. The download listener forwards
            // this same string.
            userAgentString = userAgentString + " GalleryWallApp/1.0"
        }
        // The name must match window.AkgApp in appJs, and the script does nothing on touch until
        // this object exists.
        web.addJavascriptInterface(Bridge(), "AkgApp")

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Only http or https links on the site count as internal. Other schemes such as
                // mailto or tel, and other hosts, are offered to the system. Returning true
                // cancels the WebView load, and the load is also dropped silently when no app can
                // handle it.
                val internal = (u.scheme == "http" || u.scheme == "https") && isSiteHost(u.host)
                if (internal) return false
                // لینک‌های خارج از سایت در برنامه‌ی دیگری باز می‌شوند
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: ActivityNotFoundException) {}
                return true
            }

            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            // Injecting at commit hides the akg-site elements before the first paint. The second
            // run in onPageFinished is a no-op on the same document because of the __akgApp guard.
            override fun onPageCommitVisible(v: WebView, url: String?) {
                v.evaluateJavascript(appJs, null)
            }

            override fun onPageFinished(v: WebView, url: String?) {
                v.evaluateJavascript(appJs, null)
                progress.visibility = View.GONE
                // Clears the refresh spinner and re-enables swipe, which the bridge may have
                // turned off on the previous page.
                swipe.isRefreshing = false
                swipe.isEnabled = true
                // Writes cookies to persistent storage so the session survives the process being
                // killed.
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only a main-frame failure replaces the page, so failed images or scripts leave
                // the current page in place.
                if (req.isForMainFrame) { swipe.isRefreshing = false; showOffline() }
            }

            // اگر پروسه renderer از بین رفت، اپ باز می‌ماند و صفحه دوباره لود می‌شود
            // The dead WebView can't be used again, so a new activity with a new WebView takes over
            // and this one, destroying its WebView, finishes.
            override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true reports the crash as handled, so the app process is kept.
                startActivity(Intent(this@MainActivity, MainActivity::class.java))
                finish()
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // p runs from 0 to 100 and drives the bar that onPageStarted shows and onPageFinished
            // hides.
            override fun onProgressChanged(v: WebView, p: Int) { progress.progress = p }

            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // Any chooser still waiting is answered with null, which cancels it, before the
                // new callback replaces it.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                // If no activity can take the intent, the callback is dropped and false is
                // returned, so the WebView treats the chooser as not shown.
                return try { picker.launch(params.createIntent()); true }
                catch (e: Exception) { fileCallback = null; false }
            }
        }

        web.setDownloadListener { url, ua, cd, mt, _ ->
            if (!url.startsWith("http")) return@setDownloadListener
            // The name comes from Content-Disposition when present, otherwise from the URL and
            // MIME type.
            val name = URLUtil.guessFileName(url, cd, mt)
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mt)
                // Forwards the WebView's cookies so downloads that need the session work; when no
                // cookies exist, an empty header is sent.
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                addRequestHeader("User-Agent", ua)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            Toast.makeText(this, "دانلود شروع شد", Toast.LENGTH_SHORT).show()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only at the first
                // page.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // After recreation the saved history is restored instead of reloading SITE_URL from
        // scratch.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl(SITE_URL)
    }

    /**
     * Built from string resources into inline HTML with no base URL. Its retry button navigates
     * back to SITE_URL, which passes through shouldOverrideUrlLoading as an internal link.
     */
    private fun showOffline() {
        val html = """
            <html dir="rtl"><body style="background:#0A0A0E;color:#eee;font-family:sans-serif;
            display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;margin:0">
            <h2>${getString(R.string.offline_title)}</h2><p>${getString(R.string.offline_text)}</p>
            <button onclick="location.href='$SITE_URL'"
            style="background:#FFA51F;color:#111;border:0;border-radius:10px;padding:12px 24px;font-size:16px">
            ${getString(R.string.retry)}</button></body></html>
        """.trimIndent()
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }
    /**
     * Pauses the WebView's processing while hidden and flushes cookies in case the process is
     * killed in the background.
     */
    override fun onPause() { super.onPause(); web.onPause(); CookieManager.getInstance().flush() }
    override fun onResume() { super.onResume(); web.onResume() }
    /**
     * The WebView is destroyed before super.onDestroy so it is released while the activity is
     * still intact.
     */
    override fun onDestroy() { web.destroy(); super.onDestroy() }

    companion object {
        private const val SITE_URL = "https://gallery.example/artists-wall/"
    }
}
