package unnamed;

import android.webkit.WebView;

import com.zenleto.app.MainActivity;

/**
 * Back goes back in the WebView's history when it can, else the activity closes.
 */
public final class BackPressCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void handleOnBackPressed() {
        WebView webView = activity.webView;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        activity.finish();
    }
}
