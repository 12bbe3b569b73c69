/*
 * Tests that a watcher on an EditText has TextProcessor mark emoticons. Once the processor is
 * loaded, only the inserted range is marked. Before loading, edits wait in the processor's queue,
 * and load then marks the whole field while keeping the selection. The static
 * TextProcessor.instance is cleared after each test so one test's processor does not carry into
 * the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.widget.EditText;

import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionPreservingWatcherTest {

    @After
    public void clearProcessor() {
        TextProcessor.instance = null;
    }

    static EditText watchedField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.addTextChangedListener(new SelectionPreservingWatcher(field));
        return field;
    }

    /**
     * Lists marks ordered by start, each as "start-end" followed by its sequence, so a Mark over
     * ":)" at 0 to 2 reads "0-2:)"; marks sharing a start are joined with a space.
     */
    static String marks(Editable text) {
        TreeMap<Integer, String> marked = new TreeMap<>();
        for (TextProcessor.Mark mark : text.getSpans(0, text.length(), TextProcessor.Mark.class)) {
            marked.merge(text.getSpanStart(mark),
                    text.getSpanStart(mark) + "-" + text.getSpanEnd(mark) + mark.sequence, (a, b) -> a + " " + b);
        }
        return String.join(" ", marked.values());
    }

    @Test
    public void readyProcessorMarksInsertedRangeOnly() {
        TextProcessor.init(new Options(":)", ":-)", "<3")).load();
        EditText field = watchedField();
        field.setText(":) a");
        assertEquals("0-2:)", marks(field.getText()));

        // Only the inserted ":-)<3" is marked; the ":" before it and the ":)" before that stay as
        // they were, marked once.
        field.getText().insert(4, ":-)<3:");
        assertEquals("0-2:) 4-7:-) 7-9<3", marks(field.getText()));
        assertEquals(":) a:-)<3:", field.getText().toString());

        // A deletion is skipped, and a replacement that re-inserts ":)" is marked.
        field.getText().delete(9, 10);
        field.getText().replace(2, 4, ":)");
        // Deleting the trailing ":" and replacing " a" at 2 to 4 gives ":):):-)<3", so only the
        // new 2-4 mark is added.
        assertEquals("0-2:) 2-4:) 4-7:-) 7-9<3", marks(field.getText()));
    }

    @Test
    public void beforeLoadTheWatcherWaitsThenReformatsWholeFieldKeepingSelection() {
        TextProcessor processor = TextProcessor.init(new Options("<3"));
        EditText field = watchedField();
        field.setText("a<3");
        field.getText().append("b<3");
        // The setText and append before load leave a single pending entry and no marks.
        assertEquals(1, processor.queue.pending.size());
        // This selection is set before load so the later checks show the whole-field reformat
        // keeps it at 1 to 4.
        Selection.setSelection(field.getText(), 1, 4);
        assertEquals("", marks(field.getText()));

        processor.load();
        assertEquals("1-3<3 4-6<3", marks(field.getText()));
        assertEquals(1, field.getSelectionStart());
        assertEquals(4, field.getSelectionEnd());
        assertEquals(0, processor.queue.pending.size());
    }
}
