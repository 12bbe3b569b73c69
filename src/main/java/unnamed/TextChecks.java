package unnamed;

public final class TextChecks {
    private TextChecks() {
    }

    /** True when the text is empty or white space only. */
    public static boolean isBlank(CharSequence text) {
        return text.toString().trim().isEmpty();
    }
}
