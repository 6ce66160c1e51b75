/*
 * Signs in to the back office, then runs the reminder tasks through BackOfficeSession:
 * ItemUpdateTask saves reminders and ListFetchTask lists a customer's open ones. The test checks
 * that open reminders come back by due date and that a completed reminder drops out of the list.
 */
package app.reminders.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.BackOfficeSession;
import app.reminder.model.Reminder;

/** Reminder jobs of the customer reminders screen: create, list the open ones (earliest first), complete. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTasksTest {

    @Before
    public void setUp() throws Exception {
        BackOfficeSession.signIn();
    }

    /**
     * Builds an open customer reminder due at dueDate, with push status 1, last-modified now and a
     * title taken from the guid.
     */
    static Reminder reminder(String guid, String customerGuid, long dueDate) {
        Reminder reminder = new Reminder();
        reminder.setReminderGuid(guid);
        reminder.setCustomerGuid(customerGuid);
        reminder.setTitle("Call " + guid);
        reminder.setCategory(Reminder.ReminderCategory.CUSTOMER);
        reminder.setDueDate(dueDate);
        reminder.setLastModified(System.currentTimeMillis());
        reminder.setPushStatus(1);
        return reminder;
    }

    @Test
    public void createdRemindersAreListedUntilCompleted() {
        long now = System.currentTimeMillis();
        Reminder later = reminder("r-2", "c-1", now + 7200000);
        assertTrue(BackOfficeSession.run(new ItemUpdateTask(later)));
        // Saved after r-2 but due an hour sooner (3600000 ms against 7200000 ms), so r-1 coming
        // first shows the list is sorted by due date, not by insertion.
        assertTrue(BackOfficeSession.run(new ItemUpdateTask(reminder("r-1", "c-1", now + 3600000))));

        List<Reminder> open = BackOfficeSession.run(new ListFetchTask("c-1"));
        assertEquals(2, open.size());
        assertEquals("r-1", open.get(0).getReminderGuid());

        later.setComplete(true);
        // Completion is saved with push status changed from 1 to 2.
        later.setPushStatus(2);
        BackOfficeSession.run(new ItemUpdateTask(later));
        open = BackOfficeSession.run(new ListFetchTask("c-1"));
        assertEquals(1, open.size());
        // The one reminder left is r-1; updating it with the extra true argument must also report
        // success.
        assertTrue(BackOfficeSession.run(new ItemUpdateTask(open.get(0), true)));
    }
}
