/*
 * Exercises the six-things board's storage tasks on a Robolectric content provider: items are
 * added, updated, deleted, filtered and cleared, and the stored state is compared as one formatted
 * string.
 */
package app.teltetix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.teltetix.model.Bubble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.task.AgentTask;

/** The six-things board's storage jobs, through the tasks the board starts. */
@RunWith(RobolectricTestRunner.class)
public class SixThingsTasksTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the app's database provider under its authority so the storage tasks have a
        // provider to query.
        Robolectric.setupContentProvider(TordeRioDbProvider.class, "com.torderio.marykayandroid");
    }

    /**
     * Runs an agent task and waits for its success value. The callback puts the value into an
     * AtomicReference, and the loop idles the main looper and sleeps 10 ms up to 500 times, about
     * 5 s. A timeout and a task whose success value is null both return null. Other test classes
     * import this helper statically.
     */
    public static <T> T run(AgentTask<T, Void> task) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        AgentHub.prepareWithTag(new Object(), task).onSuccess(new SimpleCallback<T, Void>() {
            @Override
            public void onResult(String key, T value) {
                result.set(value);
            }
        }).build();
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private static Bubble bubble(int id, String text, boolean recurring) {
        Bubble b = new Bubble();
        b.bubbleId = id;
        b.text = text;
        b.recurring = recurring;
        return b;
    }

    /**
     * Formats each stored item as id, colon and text, followed by " (recurring)" and " (kept)"
     * where they apply, for example 1:Weekly meeting (recurring).
     */
    private List<String> texts() throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (Bubble b : run(new LoadAllTask())) {
            texts.add(b.bubbleId + ":" + b.text + (b.recurring ? " (recurring)" : "") + (b.pinned ? " (kept)" : ""));
        }
        return texts;
    }

    @Test
    public void addUpdateDeleteAndClear() throws Exception {
        assertTrue(run(new AddItemTask(context, bubble(0, "Call Ann", false))));
        assertTrue(run(new AddItemTask(context, bubble(1, "Weekly meeting", true))));
        assertTrue(run(new AddItemTask(context, bubble(2, "Order samples", false))));

        Bubble edited = bubble(0, "Call Ann and Bea", false);
        edited.pinned = true;
        assertTrue(run(new UpdateItemTask(edited)));
        // Deleting id 2 leaves ids 0 and 1, with id 0 carrying its edited text and pinned flag.
        assertTrue(run(new DeleteBubbleTask(2)));
        assertEquals("[0:Call Ann and Bea (kept), 1:Weekly meeting (recurring)]", texts().toString());

        // Leaving the board drops what is neither recurring nor kept once.
        assertTrue(run(new AddItemTask(context, bubble(3, "Today only", false))));
        // Item 3 is neither recurring nor pinned, so it is the only one removed.
        assertTrue(run(new DeleteNonRecurringTask()));
        assertEquals("[0:Call Ann and Bea (kept), 1:Weekly meeting (recurring)]", texts().toString());

        assertTrue(run(new ClearAllTask()));
        assertTrue(texts().isEmpty());
        // Nothing left to delete.
        assertEquals(Boolean.FALSE, run(new ClearAllTask()));
    }
}
