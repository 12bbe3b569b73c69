package unnamed;

/**
 * Holds the activity's state registry.
 */
public final class SavedStateController {
    public final StateRegistry registry = new StateRegistry();
}
