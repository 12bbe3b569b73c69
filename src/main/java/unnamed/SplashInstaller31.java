package unnamed;

import android.app.Activity;
import android.os.Build;

/**
 * The splash installer used from Android 12 on.
 */
public final class SplashInstaller31 extends SplashInstaller {
    public SplashInstaller31(Activity activity) {
        super(Build.VERSION_CODES.S, activity);
    }
}
