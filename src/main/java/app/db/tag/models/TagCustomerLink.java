/*
 * Pairs one tag label with one customer GUID and turns the pair into the tagLabel and customerGuid
 * column values that form the composite primary key of the tag-to-customer table.
 */
package app.db.tag.models;

import android.content.ContentValues;

import com.torderio.marykayandroid.db.ContentValuesProvider;

public class TagCustomerLink implements ContentValuesProvider {
    private String customerGuid;
    private String tagLabel;

    /**
     * The label argument comes first and the customer GUID second.
     */
    public TagCustomerLink(String tagLabel, String customerGuid) {
        this.tagLabel = tagLabel;
        this.customerGuid = customerGuid;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put("tagLabel", getTagLabel());
        values.put("customerGuid", getCustomerGuid());

        return values;
    }

    public String getCustomerGuid() {
        return customerGuid;
    }

    public String getTagLabel() {
        return tagLabel;
    }
}
