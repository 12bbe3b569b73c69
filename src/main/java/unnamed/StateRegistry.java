/*
 * Providers register under string keys in order. saveState nests each provider's bundle under its
 * key, and after restoreState each key's nested bundle can be taken once.
 */
package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Saves each provider's bundle under its key, and hands a restored key's bundle back once.
 */
public final class StateRegistry {
    private final Map<String, DelegateStateProvider> providers = new LinkedHashMap<>();
    private Bundle restored;

    public void registerProvider(String key, DelegateStateProvider provider) {
        // A repeated key replaces the earlier provider but keeps its original place in the order.
        providers.put(key, provider);
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        for (Map.Entry<String, DelegateStateProvider> entry : providers.entrySet()) {
            state.putBundle(entry.getKey(), entry.getValue().saveState());
        }
        return state;
    }

    public void restoreState(Bundle state) {
        restored = state;
    }

    public Bundle consumeRestoredState(String key) {
        if (restored == null) {
            return null;
        }
        Bundle state = restored.getBundle(key);
        // Removed so that a second consume of the same key returns null.
        restored.remove(key);
        return state;
    }
}
