package app.database.customer;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.DbTable;

import java.util.HashMap;

public class CustomerTagReminderView implements DbTable {
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/customer_tag_to_customer_tag_reminder");
    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType() + ".customer_tag_to_customer_tag_reminder";
    /**
     * This string is built once, when the class loads. Both bounds are evaluated per query: the
     * lower bound is the start of the local day, the upper bound now plus 7 * 86400000 = 604800000 ms.
     * isPrimary and isComplete sit in the ON clauses, so customers without a primary phone or a
     * due reminder still appear, with nulls.
     */
    public static final String joinClause
            = "customer"
            + " LEFT JOIN customer_phone_number"
            + " ON customer_phone_number.customerGuid = customer.customerGuid"
            + " AND customer_phone_number.isPrimary = 1"
            + " LEFT JOIN tag_to_customer"
            + " ON tag_to_customer.customerGuid = customer.customerGuid"
            + " LEFT JOIN reminder"
            + " ON reminder.customerGuid = customer.customerGuid"
            + " AND isComplete = 0"
            + " AND dueDate BETWEEN (strftime('%s', 'now', 'localtime', 'start of day', 'utc') * 1000)"
            + " AND ((strftime('%s', 'now') * 1000)) + 7 * 86400000";

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public String getTableName() {
        return joinClause;
    }

    @Override
    public String getGroupBy() {
        // The tag and reminder joins can give several rows per customer. Grouping on customerGuid
        // folds them into one.
        return "customer" + ".customerGuid";
    }

    @Override
    public String getPath() {
        return "customer_tag_to_customer_tag_reminder";
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return null;
    }

    @Override
    public String getIdColumn() {
        return null;
    }
}
