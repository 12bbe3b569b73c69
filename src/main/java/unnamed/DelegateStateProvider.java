/*
 * Packs the activity's held download and permission flag into a bundle, which
 * ContextAvailableListener reads back after recreation.
 */
package unnamed;

import android.os.Bundle;

import com.zenleto.app.MainActivity;

/**
 * Saves the MainActivity state that nothing else saves: the held download and
 * permissionRequested.
 */
public final class DelegateStateProvider {
    /**
     * These keys are shared with ContextAvailableListener, so renaming one here breaks restoring.
     */
    public static final String PENDING_DOWNLOAD = "pendingDownload";
    public static final String PERMISSION_REQUESTED = "permissionRequested";

    public final MainActivity activity;

    public DelegateStateProvider(MainActivity activity) {
        this.activity = activity;
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putSerializable(PENDING_DOWNLOAD, activity.pendingDownload);
        state.putBoolean(PERMISSION_REQUESTED, activity.permissionRequested);
        return state;
    }
}
