/*
 * Keeps back-press callbacks beside the activity that added each, in two parallel lists. On a back
 * press it runs the newest callback whose activity is not destroyed. When there is none, it runs
 * the Runnable given at construction.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Runs the newest callback whose owner is not destroyed, else the activity's own back.
 */
public final class BackDispatcher {
    private final ArrayList<Activity> owners = new ArrayList<>();
    private final ArrayList<BackPressCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    public BackDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public void addCallback(Activity owner, BackPressCallback callback) {
        owners.add(owner);
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (!owners.get(i).isDestroyed()) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
