package unnamed;

import android.app.Activity;

/**
 * The splash installer used from Android 12 on.
 */
public final class SplashInstaller31 extends SplashInstaller {
    public SplashInstaller31(Activity activity) {
        super(31, activity);
    }
}
