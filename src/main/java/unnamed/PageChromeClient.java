/*
 * Mirrors WebView load progress onto the activity's progress bar.
 */
package unnamed;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zenleto.app.MainActivity;

public final class PageChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PageChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.pageProgressBar.setProgress(newProgress);
        // The bar is hidden at 100 or above and shown below it, so progress 40 shows the bar at 40
        // and progress 100 hides it.
        activity.pageProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }
}
