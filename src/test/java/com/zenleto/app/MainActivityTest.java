/*
 * Robolectric tests of MainActivity as a WebView shell. They cover which URL it loads at start and
 * on new intents, the offline error screen and its retry button, and progress and error handling
 * through the WebView clients. They also cover routing of links that leave the site, back
 * navigation through page history, and state kept across recreation. Tests drive the activity
 * through the shadow WebView and call the registered clients directly instead of loading real
 * pages.
 */
package com.zenleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Sets the device online (a validated internet network) or offline, as the host would. */
    public static void setOnline(boolean online) {
        // Works on the application's ConnectivityManager, so it can be called before an activity
        // exists, as startOnPage in the download tests does.
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh capabilities object has no capabilities, so offline is simply this empty set on
        // the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    static MainActivity start(Intent intent) {
        // setup drives the activity through create, start and resume and makes it visible, so the
        // loading done in onCreate has already run when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    @Before
    public void online() {
        setOnline(true);
    }

    @Test
    public void startOnlineLoadsStartPageOrOwnSiteLink() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://webapp.example/", web(activity).getLastLoadedUrl());
        // The app's marker is appended to the WebView's default user agent rather than replacing
        // it.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" WebApp-Android"));
        assertEquals(View.VISIBLE, activity.preloadContainer.getVisibility());
        assertTrue(activity.findViewById(R.id.preloadLogo).getAnimation() != null);
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(R.color.background, background.resourceId);

        // A link on a subdomain of the site is loaded as given, query string included.
        MainActivity linked = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.webapp.example/a?b=1")));
        assertEquals("https://m.webapp.example/a?b=1", web(linked).getLastLoadedUrl());
        // A host that only ends with the site's name, with no dot before it, is not the site, so
        // the start page loads instead.
        MainActivity foreign = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evilwebapp.example/")));
        assertEquals("https://webapp.example/", web(foreign).getLastLoadedUrl());
    }

    @Test
    public void startOfflineShowsErrorAndTryAgainToastsThenReloads() {
        setOnline(false);
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // With no network at create, the error screen replaces the preload overlay and no URL is
        // loaded at all.
        assertEquals(View.VISIBLE, activity.errorContainer.getVisibility());
        assertEquals(View.GONE, activity.preloadContainer.getVisibility());
        assertEquals("No internet connection", activity.errorTitleView.getText().toString());
        assertNull(web(activity).getLastLoadedUrl());

        // While still offline, retrying only shows a toast and leaves the error screen up.
        activity.retryButton.performClick();
        assertEquals("No internet connection is available.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.errorContainer.getVisibility());

        // Online with no page: the start page is loaded behind the preload overlay.
        setOnline(true);
        activity.retryButton.performClick();
        assertEquals("https://webapp.example/", web(activity).getLastLoadedUrl());
        assertEquals(View.GONE, activity.errorContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.preloadContainer.getVisibility());
        // The WebView is INVISIBLE rather than GONE, so it keeps its layout while the overlay
        // covers it.
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());

        // Online with a page: it is reloaded.
        activity.retryButton.performClick();
        // The start page is now the loaded URL, so this retry reloads it instead of loading again,
        // and one reload call is counted.
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void pageLoadShowsProgressThenWebViewAndErrorShowsErrorScreen() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The clients are called directly because the shadow WebView loads no real pages, so no
        // events arrive by themselves.
        WebViewClient client = web(activity).getWebViewClient();
        client.onPageStarted(activity.webView, "https://webapp.example/", null);
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.pageProgressBar.getVisibility());
        assertEquals(40, activity.pageProgressBar.getProgress());
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.pageProgressBar.getVisibility());
        client.onPageFinished(activity.webView, "https://webapp.example/");
        assertEquals(View.GONE, activity.preloadContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        // A sub-resource error changes nothing; a main-frame error shows the error screen and
        // the finish of that load keeps it.
        client.onPageStarted(activity.webView, "https://webapp.example/b", null);
        // The onPageStarted above reset the failed flag. The error argument is null because
        // PageViewClient reads only the request.
        client.onReceivedError(activity.webView, request("https://cdn.example/x.js", false), null);
        assertEquals(View.GONE, activity.errorContainer.getVisibility());
        client.onReceivedError(activity.webView, request("https://webapp.example/b", true), null);
        // Without the failed flag set by the main-frame error, this finish would go on to show the
        // WebView.
        client.onPageFinished(activity.webView, "https://webapp.example/b");
        assertEquals(View.VISIBLE, activity.errorContainer.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals("The page could not be loaded", activity.errorTitleView.getText().toString());
    }

    @Test
    public void linkRoutingThroughTheWebViewClient() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Application application = RuntimeEnvironment.getApplication();
        // This is the same client the WebView uses, so these calls take the activity's real
        // routing path.
        WebViewClient client = web(activity).getWebViewClient();

        // False means the WebView loads the link itself; over https the www host counts as part of
        // the site.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.webapp.example/x", true)));
        // getNextStartedActivity removes the intent it returns, so each null here and below shows
        // that the preceding link started nothing new.
        assertNull(shadowOf(application).getNextStartedActivity());

        // Plain http of the site and a mail link both leave the app: true is returned and a VIEW
        // intent carries the link unchanged.
        for (String url : new String[]{"http://webapp.example/x", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
            Intent started = shadowOf(application).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // An intent: link that nothing resolves opens its https fallback and drops another.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fshop.example%2Fapp;end", true)));
        // The fallback arrives URL-encoded inside the intent link and is started decoded.
        assertEquals("https://shop.example/app", shadowOf(application).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Fshop.example%2Fapp;end", true)));
        // With an http fallback nothing starts, and the link is still consumed.
        assertNull(shadowOf(application).getNextStartedActivity());

        // A javascript link is consumed, starts nothing and shows a toast.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("javascript:alert(1)", true)));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals("This link type is not supported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newIntentLoadsOwnSiteLinkAndIgnoresOthers() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // A foreign link delivered to the running activity leaves the start page as the last
        // loaded URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/p")));
        assertEquals("https://webapp.example/", web(controller.get()).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/p")));
        assertEquals("https://webapp.example/p", web(controller.get()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, controller.get().webView.getVisibility());
    }

    @Test
    public void backGoesBackInHistoryThenClosesActivity() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Two entries give the WebView one step back before BackPressCallback runs out of history.
        web(activity).pushEntryToHistory("https://webapp.example/");
        web(activity).pushEntryToHistory("https://webapp.example/next");
        // The press goes through BaseActivity's BackDispatcher to BackPressCallback, which goes
        // back while the WebView can.
        activity.onBackPressed();
        assertEquals("https://webapp.example/", activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebViewAndStateSurvivesRecreation() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        web(activity).pushEntryToHistory("https://webapp.example/kept");
        // The held download and flag are set directly, and recreation must carry them through
        // DelegateStateProvider and the state registry.
        activity.pendingDownload = new unnamed.PendingDownload("https://webapp.example/f.pdf", "UA", null, "application/pdf");
        activity.permissionRequested = true;
        WebView oldWebView = activity.webView;

        // recreate saves instance state, destroys this activity and builds a new one from that
        // state.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertEquals("https://webapp.example/kept", recreated.webView.getUrl());
        assertEquals("https://webapp.example/f.pdf", recreated.pendingDownload.url);
        assertTrue(recreated.permissionRequested);
        assertTrue(shadowOf(oldWebView).wasOnPauseCalled());
        assertTrue(shadowOf(oldWebView).wasDestroyCalled());
        assertTrue(web(recreated).wasOnResumeCalled());
    }

    /**
     * A minimal request for calling the clients: only the URL and the main-frame flag vary, and
     * the rest is fixed as a GET with a gesture, no redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
