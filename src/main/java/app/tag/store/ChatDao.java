/*
 * Keeps the local tag tables (tags, tag-to-customer links, tag-to-order links and a one-row
 * last-sync snapshot) in step with customers, orders and the server, through content-provider
 * URIs. Local edits set a tag's pushStatus to 2, and that is the only status pushTag sends;
 * getUnsyncedTags collects status 1 and 2, hasUnpushedTags any non-zero status, and
 * getTagsByLabels hides status 3. A sync flow can fetch the server list, replace every local tag
 * with it, and store it as a snapshot for the next sync. All reads return empty results rather
 * than null when the provider gives no cursor.
 */
package app.tag.store;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.base.ContentResolverBase;
import app.auth.model.AuthException;
import app.consultant.tags.json.TagListJsonParser;
import app.consultant.tags.request.GetConsultantTagsRequest;
import app.consultant.tags.request.UpdateConsultantTagRequest;
import app.customers.model.Customer;
import app.db.tag.models.Tag;
import app.db.tag.models.TagCustomerLink;
import app.db.tag.models.TagOrderLink;
import app.db.tag.models.TagSet;
import app.db.tag.tables.TagLastSyncTable;
import app.db.tag.tables.TagTable;
import app.db.tag.tables.TagToCustomerJoin;
import app.db.tag.tables.TagToCustomerTable;
import app.db.tag.tables.TagToOrderJoin;
import app.db.tag.tables.TagToOrderTable;
import app.db.tag.tables.TagWithLinksJoin;
import app.net.request.ConfigurationSource;
import app.order.model.Order;

import com.google.gson.stream.JsonReader;

import okhttp3.Response;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatDao extends ContentResolverBase {
  private static final String TAG = ChatDao.class.getSimpleName();

  public ChatDao(Context context) {
    super(context);
  }

  /**
   * 批量更新
   *
   * @param customer 需要更新的客户
   * @return 更新结果
   */
  public boolean updateCustomerTags(final Customer customer) {
    // Builds one batch so the tag rows, the link delete and the new links are sent to the provider
    // in a single applyBatch call.
    ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
    // Tags currently linked to this customer in the database; this list is changed in place below.
    List<Tag> tags = getTagsForCustomer(customer.getCustomerGuid());
    List<Tag> adds = new ArrayList<>();

    for (Tag tag : tags) {
      adds.add(tag);
    }

    List<Tag> intersection = new ArrayList<>();
    for (Tag tag : customer.getTags()) {
      intersection.add(tag);
    }
    // Relies on Tag equality: what is left in tags are stored tags the customer no longer carries.
    // Example: stored {A,B}, customer {B,C} leaves {A}.
    tags.removeAll(intersection);
    // Now holds the customer's tags that were not stored yet; with the example this is {C}.
    intersection.removeAll(adds);
    // Despite its name, the list ends as the symmetric difference, tags added or removed ({C,A} in
    // the example), and only these are rewritten and marked.
    intersection.addAll(tags);

    for (Tag tag : intersection) {
      tag.setPushStatus(2);
      tag.setAuthorGuid(getRepository().getAuthorGuid());
    }

    //Update tag_to_customer table
    addInsertOperations(TagTable.CONTENT_URI, intersection, cpos);
    // All existing links for the customer are deleted and then rebuilt from customer.getTags(), so
    // the link table ends up matching the customer exactly, including when the customer has no
    // tags.
    addDeleteOperation(
        TagToCustomerTable.CONTENT_URI,
        "customerGuid=?",
        new String[] { customer.getCustomerGuid() },
        cpos);

    if (customer.getTags().size() > 0) {
      List<TagCustomerLink> tagCustomerLinks = new ArrayList<>(customer.getTags().size());
      for (Tag tag : customer.getTags()) {
        TagCustomerLink link = new TagCustomerLink(tag.getLabel(), customer.getCustomerGuid());
        tagCustomerLinks.add(link);
      }
      addInsertOperations(TagToCustomerTable.CONTENT_URI, tagCustomerLinks, cpos);
    }

    // Stays false when the batch throws; both exceptions are only logged, so callers learn of a
    // failure from the return value alone.
    boolean result = false;
    try {
      applyBatch("com.torderio.marykayandroid", cpos);
      result = true;
    } catch (RemoteException e) {
      Log.e(TAG, "RemoteException when updating to tag_to_customer table:" + e.getMessage());
    } catch (OperationApplicationException e) {
      Log.e(TAG, "OperationApplicationException when updating tag_to_customer table:" + e.getMessage());
    }

    return result;
  }

  /**
   * Same diff-and-relink steps as updateCustomerTags, applied to the order's tags and the
   * tag_to_order links.
   */
  public boolean updateOrderTags(final Order order) {
    ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();

    List<Tag> tags = getTagsForOrder(order.getOrderGuid());

    List<Tag> adds = new ArrayList<>();

    for (Tag tag : tags) {
      adds.add(tag);
    }

    List<Tag> intersection = new ArrayList<>();
    for (Tag tag : order.getTags()) {
      intersection.add(tag);
    }
    // Leaves the stored tags the order dropped; the next two lines turn intersection into added
    // plus dropped tags.
    tags.removeAll(intersection);
    intersection.removeAll(adds);
    intersection.addAll(tags);

    //Update all new tags in order
    for (Tag tag : intersection) {
      tag.setPushStatus(2);
      tag.setAuthorGuid(getRepository().getAuthorGuid());
    }

    //Update tag and tag_to_order links
    addInsertOperations(TagTable.CONTENT_URI, intersection, cpos);
    // Clears every link for this order before the current tags are relinked, so a tag removed from
    // the order loses its link.
    addDeleteOperation(
        TagToOrderTable.CONTENT_URI,
        "orderGuid=?",
        new String[] { order.getOrderGuid() },
        cpos);

    if (order.getTags().size() > 0) {
      List<TagOrderLink> tagOrderLinks = new ArrayList<>(order.getTags().size());

      for (Tag tag : order.getTags()) {
        TagOrderLink link = new TagOrderLink(tag.getLabel(), order.getOrderGuid());
        tagOrderLinks.add(link);
      }
      addInsertOperations(TagToOrderTable.CONTENT_URI, tagOrderLinks, cpos);
    }

    boolean result = false;
    try {
      applyBatch("com.torderio.marykayandroid", cpos);
      result = true;
    } catch (RemoteException e) {
      Log.e(TAG, "RemoteException when updating to tag_to_order table:" + e.getMessage());
    } catch (OperationApplicationException e) {
      Log.e(TAG, "OperationApplicationException when updating tag_to_order table:" + e.getMessage());
    }

    return result;
  }

  public boolean hasUnpushedTags() {
    boolean result = false;
    // Only whether some row exists matters, so a single column is fetched and the first moveToNext
    // decides the result.
    Cursor cursor = queryOrNull(
        TagTable.CONTENT_URI,
        new String[] { "pushStatus" },
        "pushStatus != ?",
        new String[] { Integer.toString(0) },
        null);
    if (cursor != null) {
      result = cursor.moveToNext();
      cursor.close();
    }
    return result;
  }

  public int getTagCount() {
    // Counts rows of the tag-with-links join; a null cursor gives 0.
    Cursor cursor = queryOrNull(TagWithLinksJoin.CONTENT_URI, null, null, null, null);
    int count = 0;
    if (cursor != null) {
      count = cursor.getCount();
      cursor.close();
    }
    return count;
  }

  /**
   * Never returns null: a missing row, a null cursor or a parse error each give an empty TagSet
   * with an empty tag list.
   */
  public TagSet getTagLastSyncData() {
    TagSet result = null;

    Cursor cursor = queryOrNull(
        TagLastSyncTable.CONTENT_URI, new String[] { "last_sync_data" }, null, null,
        null);
    if (cursor != null) {
      if (cursor.moveToNext()) {
        try {
          // Only the first row is read; saveTagLastSyncData clears the table before each insert.
          String tagData = cursor.getString(0);
          JsonReader reader = new JsonReader(new StringReader(tagData));
          result = TagListJsonParser.parseTagList(reader);
        } catch (IOException e) {
          Log.e(TAG, "getTagLastSyncDataFromDb: Error creating Tag List Response JSONArray:" + e.getMessage(),
              e);
        }
      }
      cursor.close();
    }
    if (result == null) {
      result = new TagSet();
      result.setTags(new ArrayList<Tag>());
    }
    return result;
  }

  /**
   * Fetch the complete tag list from server. 此操作需要在background thread里运行。
   *
   * @return the tag list.
   */
  public TagSet fetchTagListFromServer() throws AuthException {
    // Not logged in, a failed request, an IOException or a parse error each leave this null, so an
    // empty TagSet is returned.
    TagSet result = null;
    if (getRepository().isLoggedIn()) {
      GetConsultantTagsRequest request = new GetConsultantTagsRequest(getRepository());
      Response response = null;
      try {
        response = request.getBody();
        if (response.isSuccessful()) {
          try {
            JsonReader jr = new JsonReader(response.body().charStream());
            result = TagListJsonParser.parseTagList(jr);
          } catch (IOException e) {
            Log.e(TAG, "Error parsing tag list:" + e.getMessage(), e);
          }
        } else {
          String errorMessage = "response failed:" + response.code();

          // A 401 is the only status that reaches the caller, as AuthException; the finally block
          // still closes the body.
          if (response.code() == 401) {
            // invalid token.
            throw new AuthException();
          }
        }
      } catch (IOException e) {
        Log.e(TAG, "Caught java.io.IOException", e);
      } finally {
        // The body is closed on every path, including when AuthException is thrown, so the
        // connection is released.
        if (response != null && response.body() != null) {
          response.body().close();
        }
      }
    }
    if (result == null) {
      result = new TagSet();
      result.setTags(new ArrayList<Tag>());
    }
    return result;
  }

  public List<Tag> getTagsByLabels(List<String> labels) {
    final List<Tag> result = new ArrayList<>();

    // The two group_concat(DISTINCT ...) columns gather the customer and order GUIDs linked to a
    // tag; Tag.fromCursor reads these five columns.
    String rows[] =
        new String[] {
            "tag.authorGuid", "tag.label", "tag.pushStatus",
            "group_concat(DISTINCT "
                + "customerGuid"
                + ")",
            "group_concat(DISTINCT "
                + "orderGuid"
                + ")"
        };
    String filter = "";
    String[] version = null;
    StringBuilder stringBuilder = null;

    // One ? placeholder per label with the labels bound as arguments. Example: ["a","b"] gives
    // "tag.pushStatus != 3  AND tag.label IN (?,?)". A null or empty list drops the label filter
    // and returns every tag whose status is not 3.
    if (labels != null && labels.size() > 0) {
      stringBuilder = new StringBuilder(" AND ");

      stringBuilder.append("tag.label IN (");

      int index = 0;
      version = new String[labels.size()];
      for (String label : labels) {
        version[index++] = label;
        stringBuilder.append("?");
        if (index < labels.size()) {
          stringBuilder.append(",");
        }
      }

      stringBuilder.append(")");

      filter =
          "tag.pushStatus != 3 ";

      filter += stringBuilder.toString();
    } else {
      filter =
          "tag.pushStatus != 3 ";
    }

    // upper(tag.label) sorts labels without regard to case.
    StringBuilder sortOrder = new StringBuilder();
    sortOrder.append("upper(");
    sortOrder.append("tag");
    sortOrder.append(".");
    sortOrder.append("label");
    sortOrder.append(") ASC");

    Cursor cursor = queryOrNull(
        TagWithLinksJoin.CONTENT_URI, rows, filter, version, sortOrder.toString());

    if (cursor != null) {
      while (cursor.moveToNext()) {
        Tag tag = Tag.fromCursor(cursor);
        result.add(tag);
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Reads the customer join with all columns, filtered by customer GUID and sorted by label
   * case-insensitively; a null cursor gives an empty list.
   */
  public List<Tag> getTagsForCustomer(String customerGUid) {
    final List<Tag> result = new ArrayList<>();

    StringBuilder sortOrder = new StringBuilder();
    sortOrder.append("upper(");
    sortOrder.append("label");
    sortOrder.append(") ASC");

    Cursor cursor =
        queryOrNull(
            TagToCustomerJoin.CONTENT_URI,
            null,
            "customerGuid = ?",
            new String[] { customerGUid },
            sortOrder.toString());

    if (cursor != null) {
      while (cursor.moveToNext()) {
        Tag tag = Tag.fromCursor(cursor);
        result.add(tag);
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Order counterpart of getTagsForCustomer, filtered on orderGuid.
   */
  public List<Tag> getTagsForOrder(String orderGuid) {
    final List<Tag> result = new ArrayList<>();

    StringBuilder sortOrder = new StringBuilder();
    sortOrder.append("upper(");
    sortOrder.append("label");
    sortOrder.append(") ASC");

    Cursor cursor =
        queryOrNull(
            TagToOrderJoin.CONTENT_URI,
            null,
            "orderGuid = ?",
            new String[] { orderGuid },
            sortOrder.toString());

    if (cursor != null) {
      while (cursor.moveToNext()) {
        Tag tag = Tag.fromCursor(cursor);
        result.add(tag);
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Returns tags with pushStatus 1 or 2 in the same five-column shape as getTagsByLabels, in
   * provider order because no sort is given.
   */
  public List<Tag> getUnsyncedTags() {
    Uri uri = TagWithLinksJoin.CONTENT_URI;
    List<Tag> unsyncedTags = new ArrayList<>();

    Cursor cursor =
        queryOrNull(
            uri,
            new String[] {
                "tag.authorGuid", "tag.label", "tag.pushStatus",
                "group_concat(DISTINCT "
                    + "customerGuid"
                    + ")",
                "group_concat(DISTINCT "
                    + "orderGuid"
                    + ")"
            },
            "tag.pushStatus IN (?,?)",
            new String[] {
                Integer.toString(1),
                Integer.toString(2)
            },
            null);
    if (cursor != null) {
      while (cursor.moveToNext()) {
        try {
          // A row that Tag.fromCursor rejects with IllegalArgumentException is left out, so one
          // bad row does not stop the rest from being returned.
          Tag tag = Tag.fromCursor(cursor);
          unsyncedTags.add(tag);
        } catch (IllegalArgumentException e) {
          // skip rows that cannot be read as a tag
        }
      }
      cursor.close();
    }
    return unsyncedTags;
  }

  /**
   * A null list returns false and changes nothing; for any other list all three tables are emptied
   * first and true is always returned, so an empty list leaves no tags at all.
   */
  public boolean replaceAllTags(List<Tag> tags) {
    if (tags == null) return false;

    deleteRows(TagTable.CONTENT_URI, null, null);
    deleteRows(TagToCustomerTable.CONTENT_URI, null, null);
    deleteRows(TagToOrderTable.CONTENT_URI, null, null);

    ContentValues[] contentValues = new ContentValues[tags.size()];
    List<ContentValues> tagToCustomerTable = new ArrayList<>(tags.size());
    List<ContentValues> tagToOrderTable = new ArrayList<>(tags.size());
    int tagIndex = 0;
    // Each tag gives one tag row plus one link row per customer GUID and per order GUID. Example:
    // tag "VIP" with customers c1, c2 and order o1 gives 1 tag row, 2 customer links and 1 order
    // link.
    for (Tag tag : tags) {
      contentValues[tagIndex++] = tag.getValues();

      for (String customerGuid : tag.getCustomerGuids()) {
        ContentValues values = new ContentValues();
        values.put("tagLabel", tag.getLabel());
        values.put("customerGuid", customerGuid);
        tagToCustomerTable.add(values);
      }

      for (String orderGuid : tag.getOrderGuids()) {
        ContentValues values = new ContentValues();
        values.put("tagLabel", tag.getLabel());
        values.put("orderGuid", orderGuid);
        tagToOrderTable.add(values);
      }
    }

    bulkInsert2(TagTable.CONTENT_URI, contentValues);

    // Link inserts are skipped when no tag has links; the tag insert above runs even for an empty
    // array.
    if (tagToCustomerTable.size() > 0) {
      int index = 0;
      ContentValues values[] = new ContentValues[tagToCustomerTable.size()];
      for (ContentValues tagToCustomer : tagToCustomerTable) {
        values[index++] = tagToCustomer;
      }
      bulkInsert2(TagToCustomerTable.CONTENT_URI, values);
    }

    if (tagToOrderTable.size() > 0) {
      int index = 0;
      ContentValues values[] = new ContentValues[tagToOrderTable.size()];
      for (ContentValues tagToOrder : tagToOrderTable) {
        values[index++] = tagToOrder;
      }
      bulkInsert2(TagToOrderTable.CONTENT_URI, values);
    }

    return true;
  }

  /**
   * True when the provider returns a URI for the new row.
   */
  public boolean insertTag(Tag tag) {
    ContentValues values = tag.getValues();
    Uri result = insertValues(TagTable.CONTENT_URI, values);
    return result != null;
  }

  /**
   * Returns false when not logged in, when the tag is null, when its status is not 2, on a
   * non-success response other than 401, or on an IOException; a 401 throws AuthException.
   */
  public boolean pushTag(final Tag tag) throws AuthException {
    boolean success = false;
    if (getRepository().isLoggedIn() && tag != null) {
      Response response = null;

      ConfigurationSource request = null;
      // only edited tags are pushed
      if (tag.getPushStatus() == 2) {
        request = new UpdateConsultantTagRequest(getRepository(), tag);
      }

      if (request != null) {
        try {
          response = request.getBody();
          if (response.isSuccessful()) {
            success = true;
          } else {
            String errorMessage = "response failed:" + response.code();

            if (response.code() == 401) {
              // invalid token.
              throw new AuthException();
            }
          }
        } catch (IOException e) {
          Log.e(TAG, "Caught java.io.IOException", e);
        } finally {
          if (response != null && response.body() != null) {
            response.body().close();
          }
        }
      }
    }
    return success;
  }

  /**
   * Makes sure a tag with this label exists and that the customer is linked to it, then marks the
   * tag with status 2 so it is pushed.
   */
  public void retinolSetTagForCustomer(String customerGuid) {
    String userTags = "Retinol 0.5 Set";
    List<String> labels = new ArrayList<>();
    labels.add(userTags);

    // getTagsByLabels hides status 3, so a stored tag with that status counts as missing here and
    // another insert is tried.
    List<Tag> tags = getTagsByLabels(labels);

    if (tags.isEmpty()) {
      ContentValues values = new ContentValues();
      values.put("authorGuid", getRepository().getAuthorGuid());
      values.put("label", userTags);
      values.put("pushStatus", 2);

      insertValues(TagTable.CONTENT_URI, values);
    }

    tags = getTagsForCustomer(customerGuid);
    // hasSet starts true and is cleared when the customer already carries the label, so true means
    // the link still has to be added.
    boolean hasSet = true;
    for (Tag tag : tags) {
      if (tag.getLabel().equals(userTags)) {
        hasSet = false;
        break;
      }
    }

    if (hasSet) {
      ContentValues values = new ContentValues();
      values.put("tagLabel", userTags);
      values.put("customerGuid", customerGuid);
      insertValues(TagToCustomerTable.CONTENT_URI, values);
      // The status is set to 2 only when a link was added; a customer already linked leaves the
      // tag untouched.
      updatePushStatusByLabel(userTags, 2);
    }
  }

  /**
   * archived true makes sure the order is linked to the label; false removes that link. The tag is
   * set to status 2 only when a link is actually added or deleted.
   */
  public void updateRetinolSetOrderTag(String orderGuid, boolean archived) {
    String userTags = "Retinol Set Order 2";
    List<String> labels = new ArrayList<>();
    labels.add(userTags);

    List<Tag> tags = getTagsByLabels(labels);

    if (tags.isEmpty()) {
      ContentValues values = new ContentValues();
      values.put("authorGuid", getRepository().getAuthorGuid());
      values.put("label", userTags);
      values.put("pushStatus", 2);

      insertValues(TagTable.CONTENT_URI, values);
    }

    tags = getTagsForOrder(orderGuid);
    // Unlike retinolSetTagForCustomer, here hasSet is true when the order already carries the
    // label.
    boolean hasSet = false;
    for (Tag tag : tags) {
      if (tag.getLabel().equals(userTags)) {
        hasSet = true;
        break;
      }
    }

    if (archived) {
      if (!hasSet) {
        ContentValues values = new ContentValues();
        values.put("tagLabel", userTags);
        values.put("orderGuid", orderGuid);
        insertValues(TagToOrderTable.CONTENT_URI, values);
        updatePushStatusByLabel(userTags, 2);
      }
    } else {
      if (hasSet) {
        // Deletes only this label's link for the order and leaves the order's other tags alone.
        deleteRows(TagToOrderTable.CONTENT_URI, "orderGuid=? AND tagLabel=?",
            new String[] { orderGuid, userTags });
        updatePushStatusByLabel(userTags, 2);
      }
    }
  }

  /**
   * Save the last TagListResponse to Database for future use when syncing tags.
   *
   * @param tagSet the TagLIstResponse for the last tag syncing.
   * @return true if data saved successfully, otherwise false.
   */
  public boolean saveTagLastSyncData(TagSet tagSet) {
    // Returns false for a null set or when serialization fails, and leaves the stored snapshot as
    // it was in both cases.
    if (tagSet != null) {
      // prepare the last sync data
      JSONArray tagListArray = null;
      // persisting this TagListResponse into Database. To be used in the next syncing.
      try {
        tagListArray = TagListJsonParser.toJsonArray(tagSet);
      } catch (JSONException e) {
        Log.e(TAG, "Error serializing TagListResponse:" + e.getMessage(), e);
      }
      if (tagListArray != null) {
        // The old snapshot is deleted before the insert, so after this call the table holds at
        // most one row, the one getTagLastSyncData reads; true is returned without checking the
        // insert result.
        deleteRows(TagLastSyncTable.CONTENT_URI, null, null);
        ContentValues cvs = new ContentValues();
        cvs.put("last_sync_data", tagListArray.toString());
        insertValues(TagLastSyncTable.CONTENT_URI, cvs);

        return true;
      }
    }
    return false;
  }

  /**
   * A null or empty label returns false without touching the database; otherwise true when at
   * least one tag row with that exact label was updated.
   */
  public boolean updatePushStatusByLabel(String label, int newPushStatus) {
    boolean result = false;
    if (!TextUtils.isEmpty(label)) {
      ContentValues values = new ContentValues();
      values.put("pushStatus", newPushStatus);
      int affectedRows =
          updateRows(TagTable.CONTENT_URI, values, "label=?", new String[] { label });

      result = affectedRows > 0;
    }
    return result;
  }
}
