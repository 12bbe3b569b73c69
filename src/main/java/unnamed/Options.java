package unnamed;

/**
 * The TextProcessor's set-up: the text sequences that it marks.
 */
public final class Options {
    public final String[] sequences;

    public Options(String... sequences) {
        this.sequences = sequences;
    }
}
