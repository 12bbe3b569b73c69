package unnamed;

import android.text.Spannable;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The process-wide text processor. It marks each text sequence that its Options name with a
 * {@link Mark} span. Modes: 3 not loaded yet, 0 loading, 1 ready, 2 failed.
 */
public final class TextProcessor {
    public static volatile TextProcessor instance;

    public final Options options;
    public final PendingQueue queue;

    private volatile int mode = 3;
    /* The named sequences, longest first, once loaded. */
    private String[] sequences;

    public TextProcessor(Options options) {
        this.options = options;
        this.queue = new PendingQueue(options, null);
    }

    /** Sets up the process-wide processor; call load() next. */
    public static TextProcessor init(Options options) {
        instance = new TextProcessor(options);
        return instance;
    }

    public static TextProcessor getInstance() {
        return instance;
    }

    public int getMode() {
        return mode;
    }

    /** Loads the sequences, then tells each waiting listener once. */
    public void load() {
        mode = 0;
        try {
            String[] sorted = options.sequences.clone();
            Arrays.sort(sorted, Comparator.comparingInt(String::length).reversed());
            sequences = sorted;
            mode = 1;
        } catch (RuntimeException e) {
            mode = 2;
        }
        ArrayList waiting;
        synchronized (queue.lock) {
            queue.ready = true;
            waiting = new ArrayList(queue.pending);
            queue.pending.clear();
        }
        for (Object listener : waiting) {
            ((Listener) listener).onLoadEnded(mode);
        }
    }

    /** Waits for the load when it has not ended, else tells the listener at once. */
    public void register(Listener listener) {
        synchronized (queue.lock) {
            if (!queue.ready) {
                if (!queue.pending.contains(listener)) {
                    queue.pending.add(listener);
                }
                return;
            }
        }
        listener.onLoadEnded(mode);
    }

    /** Marks the named sequences that lie wholly inside start to end; no character changes. */
    public void reformatRange(Spannable text, int start, int end) {
        String chars = text.toString();
        int i = start;
        while (i < end) {
            String match = null;
            for (String sequence : sequences) {
                if (!sequence.isEmpty() && i + sequence.length() <= end && chars.startsWith(sequence, i)) {
                    match = sequence;
                    break;
                }
            }
            if (match == null) {
                i++;
                continue;
            }
            if (!isMarked(text, i, i + match.length())) {
                text.setSpan(new Mark(match), i, i + match.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += match.length();
        }
    }

    private static boolean isMarked(Spannable text, int start, int end) {
        for (Mark mark : text.getSpans(start, end, Mark.class)) {
            if (text.getSpanStart(mark) == start && text.getSpanEnd(mark) == end) {
                return true;
            }
        }
        return false;
    }

    /** The span on a marked sequence. */
    public static final class Mark {
        public final String sequence;

        public Mark(String sequence) {
            this.sequence = sequence;
        }
    }
}
