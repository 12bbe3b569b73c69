/*
 * Handles a click on the retry control of MainActivity's page screen. With no connection it only
 * shows a toast. Otherwise it hides the error view, shows the preload view fully opaque and hides
 * the web view. It then loads the home address when the page has no real URL, or reloads the
 * current one.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

import com.zenleto.app.MainActivity;

public final class RetryClickListener
implements View.OnClickListener
{
    public final MainActivity activity;

    public RetryClickListener
    (MainActivity activity)
    {
        this.activity =activity;
    }

    @Override
    public void onClick
    (View v)
    {
        /* Retry loading the page. */
        // Without connectivity only a toast appears, and no view state changes.
        if (!activity.hasInternetConnection()) {
            activity.showToast("No internet connection is available.");
            return;
        }

        // A missing view throws an IllegalStateException that names it.
        if (activity.errorContainer == null) {
            RuntimeChecks.throwUninitialized("errorContainer");
            throw null;
        }

        activity.errorContainer.setVisibility(View.GONE);

        if (activity.preloadContainer == null) {
            RuntimeChecks.throwUninitialized("preloadContainer");
            throw null;
        }

        activity.preloadContainer.setAlpha(1.0f);  // fully visible
        activity.preloadContainer.setVisibility(View.VISIBLE);

        if (activity.webView == null) {
            RuntimeChecks.throwUninitialized("webView");
            throw null;
        }

        // INVISIBLE rather than GONE keeps the web view's layout space while the page loads behind
        // the preload view.
        activity.webView.setVisibility(View.INVISIBLE);

        var url =activity.webView.getUrl();

        // A null, blank or about:blank URL means no page was ever loaded, so a fresh view whose
        // getUrl() returns null takes the home address instead of a reload.
        if (url == null
        ||  TextChecks.isBlank(url)
        ||  url.equals("about:blank")) {

            activity.webView.loadUrl("https://webapp.example/");
            return;
        }

        activity.webView.reload();
    }
}
