/*
 * Shows a help web page in a WebView that survives activity recreation, with pull-to-refresh and a
 * retry screen when loading fails. The fragment is retained, so the WebView is built and loaded
 * once in onCreateView and later reused by each newly inflated layout, with its context wrapper
 * pointed at the current activity. The view is added to the swipe layout on resume and removed on
 * pause. Every load goes through loadHelpPage. The inner client switches between spinner, page and
 * retry layout, and shares the loadFailed flag with onCreateView so a recreated view still shows
 * the retry layout after a failed load.
 */
package com.solnonia.drivertraq.user_help

import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.BaseFragment

class HelpAndSupportFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private var webView: WebView? = null
    private var loadFailed = false
    private var themeColor = 0
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var retryLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and with it the webView field and its loaded page, across activity
        // recreation; onCreateView relies on that to reuse the WebView.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_help_and_support, container, false)
        retryLayout = rootView.findViewById(R.id.llRetryWebView)
        // With resolveRefs true, data holds the final ARGB color, used both for the spinner
        // background and for the page URL.
        themeColor = TypedValue().also {
            activity.theme.resolveAttribute(R.attr.colorPrimary, it, true)
        }.data
        swipeRefreshLayout = rootView.findViewById(R.id.webViewPlaceholder)
        swipeRefreshLayout.apply {
            setProgressBackgroundColorSchemeColor(themeColor)
            setColorSchemeResources(android.R.color.white)
            setOnRefreshListener(this@HelpAndSupportFragment)
        }

        val btnRetry = rootView.findViewById<View>(R.id.btnRetry) as Button
        btnRetry.setOnClickListener(this)
        if (webView == null) {
            val WRAP_PARAMS = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Wrapping the activity in a MutableContextWrapper lets a later onCreateView swap the
            // base context without rebuilding the WebView.
            webView = WebView(MutableContextWrapper(activity)).apply {
                layoutParams = WRAP_PARAMS
                webViewClient = HelpWebViewClient()
                settings.setAppCacheEnabled(true)
                settings.javaScriptEnabled = true
            }
            loadHelpPage()
        } else {
            // The reused WebView takes the new activity, so it keeps no destroyed one alive.
            (webView!!.context as MutableContextWrapper).baseContext = activity
        }
        // A recreated view restores the retry screen when the retained load had failed.
        setRetryVisibility(if (loadFailed) View.VISIBLE else View.GONE)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The WebView belongs to the fragment, not the layout, so it is attached here to whichever
        // layout is current.
        swipeRefreshLayout.addView(webView)
    }

    override fun onPause() {
        super.onPause()
        // Detaching on pause frees the WebView from its old parent; a view that still has a parent
        // cannot be added to the next inflated layout.
        swipeRefreshLayout.removeView(webView)
    }

    override fun onDestroy() {
        // Because the instance is retained, this runs only when the fragment is really removed, so
        // the WebView is released once.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    private fun setRetryVisibility(visibility: Int) {
        // The two views are exclusive: VISIBLE for retry gives GONE for the swipe layout and the
        // reverse, and hiding the swipe layout also stops its spinner.
        val swipeRefreshVisibility = if (visibility == View.GONE) View.VISIBLE else View.GONE
        retryLayout.visibility = visibility
        swipeRefreshLayout.visibility = swipeRefreshVisibility
        if (swipeRefreshVisibility == View.GONE && swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    private fun applyWebViewVisibility(visibility: Int) {
        // A hidden page means a load is in progress, so the spinner runs; showing the page stops
        // it.
        val isDisplay = visibility == View.GONE

        webView!!.apply {
            this.visibility = visibility
        }
        swipeRefreshLayout.isRefreshing = isDisplay
    }

    /**
     * If a network connection is available always load the latest version of the page.
     * Otherwise, configure the WebView to always use the cached version.
     */
    private fun configureCache() {
        webView!!.apply {
            // Starts from cache-only and switches to the default mode only when connected, so
            // offline loads read nothing but the cache.
            settings.cacheMode = WebSettings.LOAD_CACHE_ONLY
            val networkUtils = appComponent.networkUtils

            if (networkUtils.isNetworkConnected) {
                settings.cacheMode = WebSettings.LOAD_DEFAULT
            }
        }
    }

    private fun loadHelpPage() {
        configureCache()
        // Drops alpha and writes RGB as six uppercase hex digits, e.g. 0xFF3F51B5 gives 3F51B5.
        val themeColorHexString = "${String.format("%02X", Color.red(themeColor))}${String.format("%02X", Color.green(themeColor))}${String.format("%02X", Color.blue(themeColor))}"
        val url = resources.getString(R.string.uh_url) + "?primaryColor=" + themeColorHexString
        webView!!.loadUrl(url)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btnRetry) {
            setRetryVisibility(View.GONE)
            loadHelpPage()
        }
    }

    override fun onRefresh() {
        loadHelpPage()
    }

    private inner class HelpWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Hides the page and shows the spinner until the load ends, and clears the flag for
            // the new attempt.
            applyWebViewVisibility(View.GONE)
            loadFailed = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // After an error the page stays hidden and the retry layout remains in place.
            if (!loadFailed) {
                applyWebViewVisibility(View.VISIBLE)
            }
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            loadFailed = true
            setRetryVisibility(View.VISIBLE)
        }

        /**
         * Certificate errors lead to the same retry screen as network errors.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            loadFailed = true
            setRetryVisibility(View.VISIBLE)
        }

    }

    companion object {
        /**
         * Returns a fragment with an empty argument bundle.
         */
        fun newInstance(): HelpAndSupportFragment {
            val args = Bundle()
            val fragment = HelpAndSupportFragment()
            fragment.arguments = args
            return fragment
        }

    }
}
