/*
 * Hosts one WebView for the site. Only HTTPS pages on the site's own domain load inside the view;
 * other links go to outside apps or are refused. onCreate binds the layout's views and configures
 * the WebView, its cookies, clients and download listener. It then restores saved history or loads
 * a start page taken from the launch intent's data. The view fields are filled once in onCreate
 * and read by every lifecycle method and helper. A download held in pendingDownload starts only
 * after the permission result for request 4001 grants it.
 */
package com.zenleto.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

import unnamed.BackPressCallback;
import unnamed.BaseActivity;
import unnamed.ContextAvailableListener;
import unnamed.DelegateStateProvider;
import unnamed.DialogBuilder;
import unnamed.DialogParams;
import unnamed.OpenSettingsListener;
import unnamed.PageChromeClient;
import unnamed.PageDownloadListener;
import unnamed.PageViewClient;
import unnamed.PendingDownload;
import unnamed.RetryClickListener;
import unnamed.RuntimeChecks;
import unnamed.SplashInstaller;
import unnamed.SplashInstaller31;
import unnamed.TextChecks;

public final class MainActivity extends BaseActivity {

    /**
     * View references are bound in onCreate from activity_main and are null before that; each
     * method checks the ones it uses and passes the missing field's name to
     * RuntimeChecks.throwUninitialized.
     */
    public WebView      webView;
    public ProgressBar  pageProgressBar;
    public View         errorContainer;
    public TextView     errorTitleView;
    public TextView     errorMessageView;
    public Button       retryButton;
    public View         preloadContainer;

    /**
     * Download held for the storage permission result; onRequestPermissionsResult starts it on a
     * grant for request 4001 and sets it back to null afterwards.
     */
    public PendingDownload pendingDownload;
    public boolean            permissionRequested;

    /**
     * Runs before onCreate, so the saved-state provider keyed androidx:appcompat and the context
     * listener are registered before any state restore begins.
     */
    public MainActivity() {
        savedStateController.registry.registerProvider("androidx:appcompat", new DelegateStateProvider(this));
        addContextListener(new ContextAvailableListener(this));
    }

    // Only HTTPS pages on the site's own domain (or its subdomains) are treated as internal.
    public static boolean isOwnSiteUrl(Uri uri) {
        String scheme = uri.getScheme();
        // Lower-casing with Locale.US keeps the comparison independent of the device locale, so
        // "HTTPS" becomes "https"; a missing scheme or host stays null.
        String lowerCaseScheme = scheme != null ? scheme.toLowerCase(Locale.US) : null;
        String host = uri.getHost();
        String lowerCaseHost = host != null ? host.toLowerCase(Locale.US) : null;

        // Every scheme other than https is rejected here, plain http included.
        if (!RuntimeChecks.equal(lowerCaseScheme, "https")) {
            return false;
        }

        if (lowerCaseHost == null || TextChecks.isBlank(lowerCaseHost)) {
            return false;
        }

        // The exact matches accept the bare and www hosts; the suffix test includes the leading
        // dot, so any subdomain passes, while a host that merely ends in the same letters without
        // the dot fails.
        return lowerCaseHost.equals("webapp.example")
                || lowerCaseHost.equals("www.webapp.example")
                || lowerCaseHost.endsWith(".webapp.example");
    }

    /**
     * Returns false to let the WebView load the URL itself and true when the app has handled or
     * refused it; own-site HTTPS pages are the only case that returns false.
     */
    public final boolean shouldOverrideUrl(Uri uri) {
        String scheme = uri.getScheme();
        String lowerCaseScheme = scheme != null ? scheme.toLowerCase(Locale.US) : null;

        // isOwnSiteUrl already demands https, so the scheme test here only short-circuits.
        if (RuntimeChecks.equal(lowerCaseScheme, "https") && isOwnSiteUrl(uri)) {
            return false;
        }

        // Off-site web links, and every http link including ones on the site's own host, open in
        // an outside app.
        if (RuntimeChecks.equal(lowerCaseScheme, "http") || RuntimeChecks.equal(lowerCaseScheme, "https")) {
            openExternally(uri);
            return true;
        }

        if (RuntimeChecks.equal(lowerCaseScheme, "intent")) {
            String intentText = uri.toString();
            try {
                // URI_INTENT_SCHEME turns an intent: URI, extras included, into an Intent; a
                // malformed string throws and lands in the catch below.
                Intent intent = Intent.parseUri(
                        intentText,
                        Intent.URI_INTENT_SCHEME
                );
                // Adding CATEGORY_BROWSABLE and clearing the component and selector leave only
                // activities that accept browsable links as targets, so the page cannot name a
                // specific component to launch.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // resolveActivity returns null when no activity matches; startActivity is reached
                // only when one does.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }

                // No app can handle the intent: fall back to the HTTPS URL it carries, if any.
                String fallbackUrl =
                        intent.getStringExtra("browser_fallback_url");
                if (fallbackUrl != null && !TextChecks.isBlank(fallbackUrl)) {
                    Uri fallbackUri = Uri.parse(fallbackUrl);
                    // A fallback with any scheme other than https is dropped without a message,
                    // and the link still counts as handled.
                    if (RuntimeChecks.equal(fallbackUri.getScheme(), "https")) {
                        openExternally(fallbackUri);
                    }
                }
            } catch (Exception ignored) {
                // Parse errors and any exception thrown while starting the activity end here.
                showToast("The requested application could not be opened.");
            }
            // True on every intent path, so the WebView never tries to load an intent: URL itself.
            return true;
        }

        // The set is rebuilt on each call; contains returns false for a null scheme, so
        // scheme-less links fall through to the toast.
        Collection<String> approvedSchemes = new LinkedHashSet<>();
        for (String approvedScheme : new String[]{"mailto", "tel", "sms", "smsto", "market", "tg", "whatsapp"}) {
            approvedSchemes.add(approvedScheme);
        }

        if (approvedSchemes.contains(lowerCaseScheme)) {
            openExternally(uri);
            return true;
        }

        // Any other scheme, such as javascript:, file: or data:, is blocked here and still
        // reported as handled.
        showToast("This link type is not supported.");
        return true;
    }

    /**
     * The splash is installed before super.onCreate, using the API 31 variant on Android 12 and
     * later; views, settings and listeners are then set up, and the page is restored or loaded
     * last.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new SplashInstaller31(this) : new SplashInstaller(22, this)).install();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        pageProgressBar = findViewById(R.id.pageProgressBar);
        errorContainer = findViewById(R.id.errorContainer);
        errorTitleView = findViewById(R.id.errorTitle);
        errorMessageView = findViewById(R.id.errorMessage);
        retryButton = findViewById(R.id.retryButton);
        preloadContainer = findViewById(R.id.preloadContainer);

        View logo = findViewById(R.id.preloadLogo);
        Animation pulse = AnimationUtils.loadAnimation(this, R.anim.preload_pulse);
        logo.startAnimation(pulse);

        // Remote debugging of page contents is on only when the app is built debuggable.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        WebView currentWebView = webView;
        if (currentWebView != null) {
            // Third-party cookies are enabled per WebView, so this call needs the bound view.
            cookieManager.setAcceptThirdPartyCookies(currentWebView, true);
            WebSettings settings = currentWebView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // File and content URL access are off, and mixed content is never allowed, so an HTTPS
            // page cannot pull in HTTP subresources.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // With automatic window opening and multiple windows off, links that target a new
            // window load in this same view.
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setSupportZoom(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // Appending keeps the engine's default user-agent tokens and adds the app marker after
            // them.
            String userAgent = settings.getUserAgentString();
            userAgent += " WebApp-Android";
            settings.setUserAgentString(userAgent);
            currentWebView.setWebChromeClient(new PageChromeClient(this));
            currentWebView.setWebViewClient(new PageViewClient(this));
            currentWebView.setDownloadListener(new PageDownloadListener(this));
            Button button = retryButton;
            if (button != null) {
                button.setOnClickListener(new RetryClickListener(this));
                getBackDispatcher().addCallback(
                        this,
                        new BackPressCallback(this)
                );
                // After recreation, restoreState returns null when the bundle holds no WebView
                // history; the start page is loaded then, otherwise the restored history is shown
                // as is.
                if (savedInstanceState != null) {
                    if (currentWebView.restoreState(savedInstanceState) == null) {
                        loadStartPage();
                        return;
                    }
                    return;
                }
                loadStartPage();
                return;
            }
            // Reached only when a view lookup returned null, for example when the layout lacks
            // that id.
            RuntimeChecks.throwUninitialized("retryButton");
            throw null;
        }
        RuntimeChecks.throwUninitialized("webView");
        throw null;
    }

    @Override
    public final void onDestroy() {
        // Stops loading and detaches the chrome client, and swaps in a plain WebViewClient, so no
        // page callback reaches this activity once destroy() runs; super.onDestroy comes last.
        WebView currentWebView = webView;
        if (currentWebView != null) {
            currentWebView.stopLoading();
            currentWebView.setWebChromeClient(null);
            currentWebView.setWebViewClient(new WebViewClient());
            currentWebView.removeAllViews();
            currentWebView.destroy();
            super.onDestroy();
            return;
        }
        RuntimeChecks.throwUninitialized("webView");
        throw null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new data visible to a later loadStartPage; only own-site HTTPS data
        // is loaded here, with no connectivity check, and any other data leaves the current page
        // in place.
        setIntent(intent);

        Uri uri = intent.getData();
        if (uri != null && isOwnSiteUrl(uri)) {
            // Hides the error panel first, so a page opened from the error state becomes visible.
            showWebView();
            WebView currentWebView = webView;
            if (currentWebView != null) {
                currentWebView.loadUrl(uri.toString());
                return;
            } else {
                RuntimeChecks.throwUninitialized("webView");
                throw null;
            }
        }
    }

    @Override
    public final void onPause() {
        WebView currentWebView = webView;
        if (currentWebView != null) {
            // The WebView is paused before super.onPause and resumed after super.onResume, so it
            // stays paused for as long as the activity is.
            currentWebView.onPause();
            super.onPause();
            return;
        }
        RuntimeChecks.throwUninitialized("webView");
        throw null;
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // 4001 is the storage permission request issued before a download.
        if (requestCode != 4001) {
            return;
        }

        // An empty result array, which the platform delivers when the request is interrupted,
        // counts as denied; only the first entry is checked.
        boolean granted =
                grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            PendingDownload download =
                    pendingDownload;
            if (download != null) {
                startDownload(download);
            }
        } else {
            showToast(
                    "Storage permission is required on this Android version."
            );

            // On Android 9 and lower, a denial with no rationale to show usually means the system
            // will not ask again, so the dialog offers a route to Settings instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    && !shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                DialogBuilder builder = new DialogBuilder(this);
                DialogParams params = builder.params;
                params.title = "Storage permission required";
                params.message = "Enable storage permission in Android Settings to save downloaded files.";
                params.negativeText = "Cancel";
                params.positiveText = "Open Settings";
                params.positiveListener = new OpenSettingsListener(this);
                builder.create().show();
            }
        }

        // Cleared on grant and denial alike, so a later result cannot restart an old download.
        pendingDownload = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView currentWebView = webView;
        if (currentWebView != null) {
            currentWebView.onResume();
            return;
        }
        RuntimeChecks.throwUninitialized("webView");
        throw null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        WebView currentWebView = webView;
        if (currentWebView != null) {
            // saveState writes the back/forward list into the same bundle that onCreate later
            // passes to restoreState.
            currentWebView.saveState(outState);
            super.onSaveInstanceState(outState);
            return;
        }
        RuntimeChecks.throwUninitialized("webView");
        throw null;
    }

    /**
     * Needs both INTERNET and VALIDATED, so a network that is up but has not passed the system's
     * connectivity check, such as a captive portal before sign-in, counts as offline; a null
     * network or null capabilities also mean offline.
     */
    public final boolean hasInternetConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(network);

        if (capabilities == null) {
            return false;
        }

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Called from onCreate when no history can be restored; the launch data is used only when it
     * is an own-site HTTPS URL, otherwise the site root is loaded.
     */
    public final void loadStartPage() {
        Intent intent = getIntent();
        Uri startUri = intent != null ? intent.getData() : null;

        String target;
        if (startUri != null && isOwnSiteUrl(startUri)) {
            target = startUri.toString();
        } else {
            target = "https://webapp.example/";
        }

        // The target is chosen first but is used only when the connectivity check passes; when
        // offline, the error panel replaces the page and nothing is loaded.
        if (!hasInternetConnection()) {
            showError(
                    "No internet connection",
                    "Connect to the internet and tap Try Again."
            );
            return;
        }

        WebView currentWebView = webView;
        if (currentWebView != null) {
            currentWebView.loadUrl(target);
        } else {
            RuntimeChecks.throwUninitialized("webView");
            throw null;
        }
    }

    /**
     * Catches the two failures startActivity raises for targets that cannot be resolved or are not
     * permitted, and turns them into toasts; any other exception propagates to the caller.
     */
    public final void openExternally(Uri uri) {
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    uri
            );
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            showToast("No application was found to open this link.");
        } catch (SecurityException ignored) {
            showToast("This link could not be opened securely.");
        }
    }

    /**
     * Views are handled in a fixed order: progress bar, preload screen and WebView are hidden,
     * then the texts are set and the panel is shown; a missing view stops the sequence with the
     * earlier views already changed.
     */
    public final void showError(String title, String message) {
        ProgressBar progressBar = pageProgressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);

            View preload = preloadContainer;
            if (preload != null) {
                preload.setVisibility(View.GONE);

                WebView currentWebView = webView;
                if (currentWebView != null) {
                    currentWebView.setVisibility(View.GONE);

                    TextView titleView = errorTitleView;
                    if (titleView != null) {
                        titleView.setText(title);

                        TextView messageView = errorMessageView;
                        if (messageView != null) {
                            messageView.setText(message);

                            View container = errorContainer;
                            if (container != null) {
                                container.setVisibility(View.VISIBLE);
                                return;
                            }
                            RuntimeChecks.throwUninitialized("errorContainer");
                            throw null;
                        }
                        RuntimeChecks.throwUninitialized("errorMessage");
                        throw null;
                    }
                    RuntimeChecks.throwUninitialized("errorTitle");
                    throw null;
                }
                RuntimeChecks.throwUninitialized("webView");
                throw null;
            }
            RuntimeChecks.throwUninitialized("preloadContainer");
            throw null;
        }
        RuntimeChecks.throwUninitialized("pageProgressBar");
        throw null;
    }

    public final void showToast(String message) {
        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Restores only the error panel and the WebView; the progress bar and preload screen keep
     * whatever visibility showError left them with.
     */
    public final void showWebView() {
        View container = errorContainer;
        if (container != null) {
            container.setVisibility(View.GONE);

            WebView currentWebView = webView;
            if (currentWebView != null) {
                currentWebView.setVisibility(View.VISIBLE);
                return;
            }
            RuntimeChecks.throwUninitialized("webView");
            throw null;
        }
        RuntimeChecks.throwUninitialized("errorContainer");
        throw null;
    }

    public final void startDownload(PendingDownload download) {
        // The whole request is built inside one try, so a URL that DownloadManager.Request rejects
        // (it accepts only http and https) or a failing enqueue ends in the same toast.
        try {
            String url = download.url;
            String userAgent = download.userAgent;
            String contentDisposition = download.contentDisposition;
            String mimeType = download.mimeType;

            Uri uri = Uri.parse(url);
            // guessFileName takes the name from Content-Disposition, else from the URL's last path
            // segment, and adds an extension from the MIME type when the name has none; a URL
            // ending in /report with type application/pdf gives report.pdf.
            String fileName =
                    URLUtil.guessFileName(
                            url,
                            contentDisposition,
                            mimeType
                    );

            DownloadManager.Request request =
                    new DownloadManager.Request(uri);

            request.setTitle(fileName);
            request.setDescription("Downloading from WebApp");
            // Allowed on metered networks but not while roaming.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);

            // A null or blank MIME type is left unset, so DownloadManager works the type out
            // itself.
            if (mimeType != null && !TextChecks.isBlank(mimeType)) {
                request.setMimeType(mimeType);
            }

            // Forward the WebView session so the server accepts the download request.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !TextChecks.isBlank(cookie)) {
                request.addRequestHeader(
                        "Cookie",
                        cookie
                );
            }

            // The user agent passed with the download is sent along; when it is null or blank,
            // DownloadManager's own agent is used.
            if (userAgent != null && !TextChecks.isBlank(userAgent)) {
                request.addRequestHeader(
                        "User-Agent",
                        userAgent
                );
            }

            WebView currentWebView = webView;
            if (currentWebView != null) {
                // The page currently shown is sent as Referer; when it is null or blank, no header
                // is added.
                String referer = currentWebView.getUrl();
                if (referer != null && !TextChecks.isBlank(referer)) {
                    request.addRequestHeader(
                            "Referer",
                            referer
                    );
                }

                request.setNotificationVisibility(
                        DownloadManager.Request
                                .VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                );

                // Saves into the shared public Downloads directory under the guessed name; on
                // Android 9 and lower, this write is what the storage permission covers.
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName
                );

                DownloadManager downloadManager =
                        (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue hands the request to the system service, which downloads in the
                // background; the toast confirms only that the request was queued, not that the
                // download finished.
                downloadManager.enqueue(request);

                showToast(
                        "Download started. Check your Downloads folder."
                );
            } else {
                RuntimeChecks.throwUninitialized("webView");
                throw null;
            }
        } catch (Exception ignored) {
            showToast("The download could not be started.");
        }
    }
}
