/*
 * Robolectric test of the recent-search store. setUp signs in through BackOfficeSession. The test
 * saves two searches with EligibilityCheckTask, one at time 1000 and one at time 2000. It then
 * loads lists with DataListLoadTask for types 1 and 3 and checks that the newer term comes first.
 */
package task.cache;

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
import app.search.model.RecentSearch;

/** Recent searches of the search screens: a saved term comes back first in the customer and order lists. */
@RunWith(RobolectricTestRunner.class)
public class RecentSearchTasksTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackOfficeSession.signIn();
    }

    private static RecentSearch search(String term, long time) {
        RecentSearch search = new RecentSearch();
        search.setTerm(term);
        // Every search built here has type 1, yet the type-3 list is also expected to return
        // Grace.
        search.setType(1);
        search.setLastSearchTime(time);
        return search;
    }

    @Test
    public void savedSearchesAreListedNewestFirst() {
        // A true result is required from each save before the lists are read.
        assertTrue(BackOfficeSession.run(new EligibilityCheckTask(search("Hopper", 1000))));
        assertTrue(BackOfficeSession.run(new EligibilityCheckTask(search("Grace", 2000))));

        List<RecentSearch> customers = BackOfficeSession.run(new DataListLoadTask(context, 1));
        // Grace, saved at time 2000, comes before Hopper at 1000, so the list runs newest first.
        assertEquals("Grace", customers.get(0).getTerm());
        // Both terms are kept, so the second save did not replace the first.
        assertEquals(2, customers.size());
        List<RecentSearch> orders = BackOfficeSession.run(new DataListLoadTask(context, 3));
        assertEquals("Grace", orders.get(0).getTerm());
    }
}
