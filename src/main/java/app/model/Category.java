/*
 * Holds one catalog category and converts it between three forms: a JSON tree from a service, a
 * database cursor row, and ContentValues for writing that row. parseCategories walks the JSON tree
 * depth-first and returns a flat list in which each entry carries its parent's id instead of
 * nested children, and no parsing here fills subCategories. The columns read by fromCursor are the
 * keys written by getValues, so a saved category reads back with the same id, parent, name, image
 * and sort order. Products are not part of the row.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.CategoryItem;
import com.torderio.marykayandroid.db.ContentValuesProvider;

public class Category implements ContentValuesProvider, CategoryItem
{
    private String id;
    private String parentId;
    private String displayName;
    private String heroDetailImage;
    private List<ProductRef> products;
    /**
     * Starts as an empty list, so getSubCategories returns a usable list unless setSubCategories
     * is given null.
     */
    private List<Category> subCategories = new ArrayList<>();
    private int sortOrder;

    /**
     * Each key is copied only when present and non-null, so a missing key leaves the strings null
     * and sortOrder 0; the parent id and products are set by the caller.
     */
    private static Category fromJson (JSONObject json) throws JSONException
    {
        Category category = new Category();
        if (json.has("Id") && !json.isNull("Id"))
            category.setId(json.getString("Id"));
        if (json.has("DisplayName") && !json.isNull("DisplayName"))
            category.setDisplayName(json.getString("DisplayName"));
        if (json.has("HeroDetailImage") && !json.isNull("HeroDetailImage"))
            category.setHeroDetailImage(json.getString("HeroDetailImage"));
        if (json.has("SortOrder") && !json.isNull("SortOrder"))
            category.setSortOrder(json.getInt("SortOrder"));
        return category;
    }

    /**
     * Each parent is added before the recursion, so it precedes its descendants in the result. For
     * example, [{Id:"A", Categories:[{Id:"B"}]}] with parentId "root" yields A with parent "root",
     * then B with parent "A".
     */
    public static List<Category> parseCategories (String parentId, JSONArray categoryArray) throws JSONException
    {
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < categoryArray.length(); i++)
        {
            JSONObject json = categoryArray.getJSONObject(i);
            Category category = fromJson(json);
            category.setParentId(parentId);
            categories.add(category);
            // A non-empty Categories array wins, and any Products on the same object are then
            // ignored. An empty or null Categories array falls through to the Products check, so
            // only leaf categories get products.
            if (json.has("Categories") && !json.isNull("Categories") && json.getJSONArray("Categories").length() > 0)
            {
                categories.addAll(parseCategories(category.getId(), json.getJSONArray("Categories")));
            } else if (json.has("Products") && !json.isNull("Products"))
            {
                category.setProducts(Product.parseProductParts(json.getJSONArray("Products")));
                String log = category.getDisplayName() + " items: " + category.getProducts().size();
            }
        }
        return categories;
    }

    /**
     * Every column is optional: getColumnIndexOrThrow throws IllegalArgumentException for a column
     * the query did not select, and swallowing it leaves that field at its default, so partial
     * projections still produce a Category.
     */
    public static Category fromCursor (Cursor cursor)
    {
        Category category = new Category();
        try
        {
            category.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            category.setId(cursor.getString(cursor.getColumnIndexOrThrow("Id")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            category.setParentId(cursor.getString(cursor.getColumnIndexOrThrow("parentCategoryId")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            category.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("DisplayName")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            category.setHeroDetailImage(cursor.getString(cursor.getColumnIndexOrThrow("HeroDetailImage")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            category.setSortOrder(cursor.getInt(cursor.getColumnIndexOrThrow("SortOrder")));
        } catch (IllegalArgumentException e)
        {
        }
        return category;
    }

    @Override
    public ContentValues getValues ()
    {
        ContentValues values = new ContentValues();
        // The keys are the column names fromCursor reads; _id is not written.
        values.put("Id", getId());
        values.put("parentCategoryId", getParentId());
        values.put("DisplayName", getDisplayName());
        values.put("HeroDetailImage", getHeroDetailImage());
        values.put("SortOrder", getSortOrder());
        return values;
    }

    private void setRowId (long id)
    {
        // The row id is not stored.
    }

    public List<Category> getSubCategories ()
    {
        return subCategories;
    }

    public String getId ()
    {
        return id;
    }

    public String getDisplayName ()
    {
        return displayName;
    }

    public String getHeroDetailImage ()
    {
        return heroDetailImage;
    }

    public String getParentId ()
    {
        return parentId;
    }

    public List<ProductRef> getProducts ()
    {
        return products;
    }

    public int getSortOrder ()
    {
        return sortOrder;
    }

    public void setSubCategories (List<Category> subCategories)
    {
        this.subCategories = subCategories;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public void setDisplayName (String displayName)
    {
        this.displayName = displayName;
    }

    public void setHeroDetailImage (String heroDetailImageId)
    {
        this.heroDetailImage = heroDetailImageId;
    }

    public void setParentId (String parentId)
    {
        this.parentId = parentId;
    }

    public void setProducts (List<ProductRef> products)
    {
        this.products = products;
    }

    public void setSortOrder (int sortOrder)
    {
        this.sortOrder = sortOrder;
    }
}
