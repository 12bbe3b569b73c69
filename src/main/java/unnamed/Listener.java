package unnamed;

/**
 * Told once, with the processor's mode, when the TextProcessor has finished loading.
 */
public interface Listener {
    void onLoadEnded(int mode);
}
