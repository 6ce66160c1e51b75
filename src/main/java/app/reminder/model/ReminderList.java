/*
 * Carries one batch of reminders together with a list of guids and a timestamp. The timestamp
 * starts at zero and both lists stay null until their setters are called.
 */
package app.reminder.model;

import java.util.List;

public class ReminderList {
    private List<String> guids;
    private List<Reminder> reminders;
    private long timestamp;

    public ReminderList() {
        super();
        this.timestamp = 0L;
    }

    public List<String> getGuids() {
        return this.guids;
    }

    public List<Reminder> getReminders() {
        return this.reminders;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setGuids(final List<String> guids) {
        this.guids = guids;
    }

    public void setReminders(final List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
}
