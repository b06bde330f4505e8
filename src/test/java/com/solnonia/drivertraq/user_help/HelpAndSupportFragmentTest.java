/*
 * Opens the help screen the way a user does: it logs in, builds the main drawer activity and
 * clicks the drawer entry whose id is the user-help item, then inspects the WebView that the help
 * fragment places in its swipe-refresh placeholder. One test checks the loaded URL carries the
 * theme's primary colour as six hex digits and that loading online uses the default cache mode. It
 * then calls the WebViewClient callbacks by hand to act out a failed load and a successful retry.
 * The other test removes the active network before opening and expects cache-only loading.
 * openHelp() fills the drawer field that page() and the assertions read, so it must run first.
 */
package com.solnonia.drivertraq.user_help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hvat.main_activity_drawer.DrawerItem;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Help and support, opened from the main screen's drawer: the help page, offline and after a failed load. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class HelpAndSupportFragmentTest {

    /**
     * Set by openHelp(); page() and the view lookups in the tests read from it.
     */
    private Activity drawer;

    /** The drawer's help item, tapped. */
    private HelpAndSupportFragment openHelp() {
        // A driver is logged in before the drawer activity is built.
        LoggedInDriver.login("driver@example.com", 5L);
        drawer = Robolectric.buildActivity(MainActivityDrawer.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView items = drawer.findViewById(R.id.navigation_items);
        // The help item is found by its id rather than a fixed position, so reordering the drawer
        // does not move it; if several items matched, the last would win.
        int position = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((DrawerItem) items.getAdapter().getItem(i)).getId() == MainActivityDrawer.Companion.getITEM_USER_HELP()) position = i;
        }
        // performItemClick needs a row view, so the adapter's own view for that position is passed
        // along with the position as both position and id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        ShadowLooper.idleMainLooper();
        // After the click, the help fragment is the one in the drawer's frame container.
        return (HelpAndSupportFragment) drawer.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Searches the placeholder's children for the WebView and throws AssertionError when none is
     * there, so a test fails with a clear message.
     */
    private WebView page() {
        SwipeRefreshLayout placeholder = drawer.findViewById(R.id.webViewPlaceholder);
        for (int i = 0; i < placeholder.getChildCount(); i++) {
            if (placeholder.getChildAt(i) instanceof WebView) return (WebView) placeholder.getChildAt(i);
        }
        throw new AssertionError("no help page");
    }

    @Test
    public void theHelpPageLoadsInTheAppsColourAndARetryFollowsAFailedLoad() {
        openHelp();
        WebView page = page();
        ShadowWebView shadow = Shadows.shadowOf(page);
        TypedValue primary = new TypedValue();
        drawer.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The mask drops the alpha byte and %06X pads to six upper-case digits; for example, data
        // 0xFF00A0B0 gives "00A0B0".
        String colour = String.format("%06X", primary.data & 0xFFFFFF);
        // The expected URL is the help URL resource, then "?primaryColor=" and the six digits.
        assertEquals(drawer.getString(R.string.uh_url) + "?primaryColor=" + colour, shadow.getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, page.getSettings().getCacheMode());

        // The page server can't be reached: the retry view replaces the page.
        shadow.getWebViewClient().onPageStarted(page, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        // After the failed load, the retry view is shown and the placeholder holding the page is
        // hidden.
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.llRetryWebView).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.webViewPlaceholder).getVisibility());

        // Loading a blank page first changes the last loaded URL, so the check after the retry
        // click proves that the retry loaded the help URL again.
        page.loadUrl("about:blank");
        drawer.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, drawer.findViewById(R.id.llRetryWebView).getVisibility());
        assertTrue(shadow.getLastLoadedUrl().startsWith(drawer.getString(R.string.uh_url)));
        // A load that starts and finishes with no error makes both the page and its placeholder
        // visible again.
        shadow.getWebViewClient().onPageStarted(page, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.webViewPlaceholder).getVisibility());
    }

    @Test
    public void offlineTheCachedPageIsShown() {
        // The network is removed before openHelp(), so the fragment sees no connection when it
        // sets up the WebView.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openHelp();
        assertEquals(WebSettings.LOAD_CACHE_ONLY, page().getSettings().getCacheMode());
    }
}
