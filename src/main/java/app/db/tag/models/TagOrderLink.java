/*
 * Pairs one tag label with one order GUID and turns the pair into the tagLabel and orderGuid
 * column values that form the composite primary key of the tag-to-order table.
 */
package app.db.tag.models;

import android.content.ContentValues;

import com.torderio.marykayandroid.db.ContentValuesProvider;

public class TagOrderLink implements ContentValuesProvider {
  private String orderGuid;
  private String tagLabel;

  /**
   * The label argument comes first and the order GUID second.
   */
  public TagOrderLink(String tagLabel, String orderGuid) {
    this.tagLabel = tagLabel;
    this.orderGuid = orderGuid;
  }

  @Override
  public ContentValues getValues() {
    ContentValues values = new ContentValues();

    values.put("tagLabel", getTagLabel());
    values.put("orderGuid", getOrderGuid());

    return values;
  }

  public String getOrderGuid() {
    return orderGuid;
  }

  public String getTagLabel() {
    return tagLabel;
  }
}
