/*
 * Ties WebView page events to the activity's screens. Link decisions go to the activity, and a
 * page start shows the progress bar. A finish hides the preload overlay and the bar and shows the
 * page, and a main-frame error shows the error screen.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenleto.app.MainActivity;

public final class PageViewClient extends WebViewClient {
    public final MainActivity activity;

    /* Set by a main-frame error, so that the finish of that load keeps the error screen. */
    public boolean loadFailed;

    public PageViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true stops the WebView from loading the URL itself, and the activity decides
        // this for each link.
        return activity.shouldOverrideUrl(request.getUrl());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cleared on each start, so an error on an earlier load does not block the next finish.
        loadFailed = false;
        activity.pageProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (loadFailed) {
            return;
        }
        activity.preloadContainer.setVisibility(View.GONE);
        activity.pageProgressBar.setVisibility(View.GONE);
        activity.showWebView();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) {
            return;
        }
        loadFailed = true;
        activity.showError(
                "The page could not be loaded",
                "Check your connection and tap Try Again."
        );
    }
}
