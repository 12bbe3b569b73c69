/*
 * Activity base that ties the state registry and back handling to the framework callbacks. On
 * create the saved registry bundle is restored and then each context listener reads from it. Back
 * presses go to the BackDispatcher, which falls back to the framework's own back.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Activity base: keeps the state registry, calls the context listeners on create and sends back
 * presses through the back dispatcher.
 */
public abstract class BaseActivity extends Activity {
    private static final String REGISTRY_KEY = "unnamed:registry";

    public final SavedStateController savedStateController = new SavedStateController();

    private final ArrayList<ContextAvailableListener> contextListeners = new ArrayList<>();

    private final BackDispatcher backDispatcher = new BackDispatcher(super::onBackPressed);

    public final void addContextListener(ContextAvailableListener listener) {
        contextListeners.add(listener);
    }

    public final BackDispatcher getBackDispatcher() {
        return backDispatcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored before the listeners run, so that consumeRestoredState finds the bundle; on a
        // first start null is stored and each lookup returns null.
        savedStateController.registry.restoreState(
                savedInstanceState != null ? savedInstanceState.getBundle(REGISTRY_KEY) : null);
        for (ContextAvailableListener listener : contextListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle(REGISTRY_KEY, savedStateController.registry.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }
}
