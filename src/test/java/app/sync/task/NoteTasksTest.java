/*
 * Runs the note tasks through BackOfficeSession.run after a sign-in: two notes for different
 * customers are written, one customer's list is read back, and a deletion is checked through the
 * note's push status.
 */
package app.sync.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.BackOfficeSession;
import app.data.note.model.Note;

/** Note jobs the customer screens start: write a note, list a customer's notes, delete one. */
@RunWith(RobolectricTestRunner.class)
public class NoteTasksTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackOfficeSession.signIn();
    }

    /**
     * Note with push status 1 and both timestamps set to now; no author is set.
     */
    static Note note(String guid, String customerGuid, String content) {
        Note note = new Note();
        note.setNoteGuid(guid);
        note.setCustomerGuid(customerGuid);
        note.setContent(content);
        note.setNoteDate2(System.currentTimeMillis());
        note.setLastModified(System.currentTimeMillis());
        note.setPushStatus(1);
        return note;
    }

    @Test
    public void writtenNoteIsListedAndDeletingQueuesItsRemoval() {
        assertTrue(BackOfficeSession.run(new SingleProductUpdateTask(note("n-1", "c-1", "Loves the night cream"))));
        BackOfficeSession.run(new SingleProductUpdateTask(note("n-2", "c-2", "Other customer")));

        // Only the note of c-1 comes back, so the list is filtered by customer.
        List<Note> notes = BackOfficeSession.run(new ProductListFetchTask(context, "c-1"));
        assertEquals(1, notes.size());
        assertEquals("Loves the night cream", notes.get(0).getContent());

        // The deleted note is still readable by guid, with its push status changed to 3.
        assertTrue(BackOfficeSession.run(new ProductUpdateTask(context, "n-1")));
        assertEquals(3, BackOfficeSession.run(new ProductFetchTask(context, "n-1")).getPushStatus());
    }
}
