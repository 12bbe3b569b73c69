/*
 * Reads back the bundle saved for the activity's held download and permission flag, and writes
 * both onto the activity when a saved bundle exists.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.zenleto.app.MainActivity;

/**
 * Called on create, before super.onCreate: puts back the state that DelegateStateProvider saved.
 */
public final class ContextAvailableListener {
    public final MainActivity activity;

    public ContextAvailableListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable(Context context) {
        // Consuming removes the key, so a second call in the same create returns null and leaves
        // the fields as they are.
        Bundle state = activity.savedStateController.registry.consumeRestoredState("androidx:appcompat");
        if (state != null) {
            activity.pendingDownload =
                    (PendingDownload) state.getSerializable(DelegateStateProvider.PENDING_DOWNLOAD);
            activity.permissionRequested = state.getBoolean(DelegateStateProvider.PERMISSION_REQUESTED);
        }
    }
}
