package com.torderio.marykayandroid.retinol.tools;

import android.content.Context;
import android.util.Pair;

import com.torderio.marykayandroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.customers.model.Customer;
import app.reminder.model.Reminder;

/**
 * The retinol program's reminders: four phase reminders and a reorder reminder, dated from the
 * customer's program start. The reorder window opens on day 110 (the day the push service and the
 * notification list use) and the reorder reminder is due on day 186, when it closes (the list
 * shows the end date 76 days before the due date; the push and analytics services look 187 days
 * back); the four phases split the days before day 110 into equal four-week steps
 * (days 0, 28, 56, 84). The tree gives no other phase dates.
 */
public class RetinolReminders {

    private static final int[] PHASE_START_DAYS = {0, 28, 56, 84};
    private static final int REORDER_DAY = 110;
    private static final int REORDER_DUE_DAY = 186;
    private static final String[] PHASE_NAMES = {"Phase One", "Phase Two", "Phase Three", "Phase Four"};
    private static final Reminder.ReminderCategory[] PHASE_CATEGORIES = {Reminder.ReminderCategory.CSCPhase1,
            Reminder.ReminderCategory.CSCPhase2, Reminder.ReminderCategory.CSCPhase3, Reminder.ReminderCategory.CSCPhase4};

    private static final int[] PHASE_TITLES = {R.string.retinol_phase_one, R.string.retinol_phase_two,
            R.string.retinol_phase_three, R.string.retinol_phase_four};
    private static final int[] PHASE_HEADERS = {R.string.retinol_report_phase_one_header,
            R.string.retinol_report_phase_two_header, R.string.retinol_report_phase_three_header,
            R.string.retinol_report_phase_four_header};

    /** A phase's title and, when asked for, its weeks line; any other key gives two empty labels. */
    public static Pair<String, String> getPhaseLabels(String phaseKey, Context context, boolean withWeeks) {
        int phase = Arrays.asList(PHASE_NAMES).indexOf(phaseKey);
        if (phase < 0) {
            return new Pair<>("", "");
        }
        return new Pair<>(context.getString(PHASE_TITLES[phase]), withWeeks ? context.getString(PHASE_HEADERS[phase]) : "");
    }

    private static Reminder newReminder(String userId, Context context, String customerGuid, long dueDate,
                                        Reminder.ReminderCategory category) {
        Reminder reminder = new Reminder();
        reminder.setReminderGuid(UUID.randomUUID().toString());
        reminder.setCustomerGuid(customerGuid);
        reminder.setAuthorGuid(userId);
        reminder.setCategory(category);
        reminder.setDueDate(dueDate);
        reminder.setLastModified(System.currentTimeMillis());
        reminder.setPushStatus(1);
        reminder.localizeTitle(context);
        return reminder;
    }

    public static List<Reminder> getPhaseReminders(String userId, Context context, String customerGuid, long startMillis) {
        List<Reminder> reminders = new ArrayList<>();
        for (int i = 0; i < PHASE_START_DAYS.length; i++) {
            reminders.add(newReminder(userId, context, customerGuid,
                    startMillis + TimeUnit.DAYS.toMillis(PHASE_START_DAYS[i]), PHASE_CATEGORIES[i]));
        }
        return reminders;
    }

    public static Reminder getReorderReminder(String userId, Context context, String customerGuid, long startMillis) {
        return newReminder(userId, context, customerGuid, startMillis + TimeUnit.DAYS.toMillis(REORDER_DUE_DAY),
                Reminder.ReminderCategory.RETINOL_REORDER);
    }

    /** Days until the current phase ends: the next phase's start, or the reorder day after phase four. */
    public static long getDaysLeftInPhase(Customer customer) {
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - customer.getRetinolStartDate());
        for (int start : PHASE_START_DAYS) {
            if (days < start) {
                return start - days;
            }
        }
        return REORDER_DAY - days;
    }

    /** "Phase One" to "Phase Four" by the days since the start, "Phase NA" before it and from the reorder day on. */
    public static String getCurrentPhase(Customer customer) {
        long start = customer.getRetinolStartDate();
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - start);
        if (start <= 0 || days < 0 || days >= REORDER_DAY) {
            return "Phase NA";
        }
        int phase = 0;
        while (phase + 1 < PHASE_START_DAYS.length && days >= PHASE_START_DAYS[phase + 1]) {
            phase++;
        }
        return PHASE_NAMES[phase];
    }
}
