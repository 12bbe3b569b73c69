package unnamed;

import android.app.Activity;

import com.zenleto.app.R;

/**
 * Switches the activity from the launch theme in the manifest to the app theme, before
 * super.onCreate.
 */
public class SplashInstaller {
    public final Activity activity;

    public SplashInstaller(int unused, Activity activity) {
        this.activity = activity;
    }

    public void install() {
        activity.setTheme(R.style.AppTheme);
    }
}
