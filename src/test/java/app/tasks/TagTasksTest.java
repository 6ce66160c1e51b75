/*
 * Creates a tag, lists it by label and links it to an order, each step a task run through
 * BackOfficeSession.run, then reads the link back from ChatDao.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.BackOfficeSession;
import app.base.ServiceLocator;
import app.db.tag.models.Tag;
import app.order.model.Order;
import app.tag.store.ChatDao;

/** Tag jobs of the tag dialog: create a tag, list tags by label, link tags to an order. */
@RunWith(RobolectricTestRunner.class)
public class TagTasksTest {

    @Before
    public void setUp() throws Exception {
        BackOfficeSession.signIn();
    }

    /**
     * Tag built with push status 2, which the listing below must keep.
     */
    static Tag tag(String label) {
        Tag tag = new Tag();
        tag.setLabel(label);
        tag.setPushStatus(2);
        return tag;
    }

    @Test
    public void createdTagIsListedAndLinksToAnOrder() {
        assertTrue(BackOfficeSession.run(new ItemSaveTask(tag("VIP"))));

        List<Tag> tags = BackOfficeSession.run(new ListFetchTask(Collections.singletonList("VIP")));
        assertEquals(1, tags.size());
        assertEquals(2, tags.get(0).getPushStatus());

        Order order = Order.createPendingOrder("author", "o-1", 0);
        order.setOrderType(Order.OrderType.INVENTORY);
        order.setTags(tags);
        // The order is built here without being saved first; the task stores the tag links of the
        // given orders, which are then readable by order guid.
        assertTrue(BackOfficeSession.run(new ContentVerifyTask(Collections.singletonList(order))));
        List<Tag> linked = ServiceLocator.get(ChatDao.class).getTagsForOrder("o-1");
        assertEquals("VIP", linked.get(0).getLabel());
    }
}
