/*
 * Holds one catalog product and moves it between three forms: JSON from a service (fromJson,
 * parseProducts), a database cursor row (fromCursor) and ContentValues for writing that row
 * (getValues). Both readers set only the fields whose source is present, and other fields keep
 * their initial values, such as rank 9999 and empty shade and formula names. Several getters
 * derive what they return: the full display name appends the formula name, the shade name is
 * hidden when a formula name exists, and shade colors are parsed from text into color ints.
 * parseProductParts is a lighter reader that yields only id and part-number pairs.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.CategoryItem;
import app.util.misc.StringUtils;
import com.torderio.marykayandroid.db.ContentValuesProvider;

public class Product implements ContentValuesProvider, CategoryItem
{

    private boolean limited;
    private boolean gift;
    private boolean cdsPaid;
    private boolean cdsFree;
    private boolean sample;
    private boolean availableForCds;
    /**
     * fromJson also sets 9999 when the key is missing or null, so a product without a rank gets
     * the same value on either path; fromCursor overwrites it with the column's value.
     */
    private int consultantProductRank = 9999;
    private double price;
    private int useUpRateInDays;
    /**
     * Milliseconds since the epoch, from Date.getTime in fromJson; 0 when no date was parsed.
     */
    private long expirationDate;

    private String category;
    /**
     * displayName, shadeName, shadeColorsRgb and formulaName start as "" instead of null, so a
     * product built without these keys holds empty strings in all four.
     */
    private String displayName = "";
    private String description;
    private String partNumber;
    private String displayPartNumber;
    private String imageUrl;
    private String productId;
    /**
     * Holds the JSON text of a tag array, such as ["RetinizationProgram","New"], not a parsed
     * list; isRetinization searches this text.
     */
    private String productTagNames;
    private String shadeName = "";
    private String shadeColorsRgb = "";
    private String formulaName = "";

    private String shadeGroupName;
    /**
     * Also kept as raw JSON array text, copied from ShadeGroupOptions without parsing.
     */
    private String shadeGroupOptions;


    /**
     * Each column is optional, as in Category.fromCursor, and a missing one keeps the field's
     * initial value. Boolean columns are read as integers and count as true when greater than 0,
     * which matches the 1 or 0 that SQLite stores for the Booleans getValues writes.
     */
    public static Product fromCursor (Cursor cursor)
    {
        Product product = new Product();
        try
        {
            product.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setProductId(cursor.getString(cursor.getColumnIndexOrThrow("ProductId")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setPartNumber(cursor.getString(cursor.getColumnIndexOrThrow("PartNumber")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setDisplayPartNumber(cursor.getString(cursor.getColumnIndexOrThrow("DisplayPartNumber")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("DisplayName")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("Description")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setAvailableForCds(cursor.getInt(cursor.getColumnIndexOrThrow("AvailableForCDS")) > 0);
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("Category")));
        } catch (IllegalArgumentException e)
        {
        }

        try
        {
            product.setCdsFree(cursor.getInt(cursor.getColumnIndexOrThrow("CdsFree")) > 0);
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setCdsPaid(cursor.getInt(cursor.getColumnIndexOrThrow("CdsPaid")) > 0);
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setGift(cursor.getInt(cursor.getColumnIndexOrThrow("IsGift")) > 0);
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setLimited(cursor.getInt(cursor.getColumnIndexOrThrow("IsLimited")) > 0);
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setSample(cursor.getInt(cursor.getColumnIndexOrThrow("IsSample")) > 0);
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("ImageUrl")));
        } catch (IllegalArgumentException e)
        {
        }

        try
        {
            product.setPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("Price")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setShadeName(cursor.getString(cursor.getColumnIndexOrThrow("ShadeName")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setShadeColorsRgb(cursor.getString(cursor.getColumnIndexOrThrow("ShadeColorsRgb")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setShadeGroupName(cursor.getString(cursor.getColumnIndexOrThrow("ShadeGroupName")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setFormulaName(cursor.getString(cursor.getColumnIndexOrThrow("FormulaName")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setUseUpRateInDays(cursor.getInt(cursor.getColumnIndexOrThrow("UseUpRateInDays")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setExpirationDate(cursor.getLong(cursor.getColumnIndexOrThrow("ExpirationDate")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setShadeGroupOptions(cursor.getString(cursor.getColumnIndexOrThrow("ShadeGroupOptions")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setConsultantProductRank(cursor.getInt(cursor.getColumnIndexOrThrow("ConsultantProductRank")));
        } catch (IllegalArgumentException e)
        {
        }
        try
        {
            product.setProductTagNames(cursor.getString(cursor.getColumnIndexOrThrow("ProductTagNames")));
        } catch (IllegalArgumentException e)
        {
        }
        return product;
    }

    /**
     * Parses a single product from its JSON representation.
     */
    public static Product fromJson (JSONObject json) throws JSONException
    {
        Product product = new Product();

        // The rank is read as text and then parsed, so both 12 and "12" give 12. Text that is not
        // an integer throws NumberFormatException, and this method does not catch it.
        if (json.has("ConsultantProductRank") && !json.isNull("ConsultantProductRank"))
        {
            product.setConsultantProductRank(Integer.valueOf(json.getString("ConsultantProductRank")));
        } else
        {
            product.setConsultantProductRank(9999);
        }
        if (json.has("ProductId") && !json.isNull("ProductId"))
            product.setProductId(json.getString("ProductId"));

        if (json.has("PartNumber") && !json.isNull("PartNumber"))
            product.setPartNumber(json.getString("PartNumber"));

        if (json.has("DisplayPartNumber") && !json.isNull("DisplayPartNumber"))
            product.setDisplayPartNumber(json.getString("DisplayPartNumber"));
        if (json.has("DisplayName") && !json.isNull("DisplayName"))
            product.setDisplayName(json.getString("DisplayName"));
        if (json.has("Description") && !json.isNull("Description"))
            product.setDescription(json.getString("Description"));
        if (json.has("AvailableForCDS") && !json.isNull("AvailableForCDS"))
            product.setAvailableForCds(json.getBoolean("AvailableForCDS"));
        if (json.has("Category") && !json.isNull("Category"))
            product.setCategory(json.getString("Category"));

        if (json.has("CdsFree") && !json.isNull("CdsFree"))
            product.setCdsFree(json.getBoolean("CdsFree"));
        if (json.has("CdsPaid") && !json.isNull("CdsPaid"))
            product.setCdsPaid(json.getBoolean("CdsPaid"));
        if (json.has("IsGift") && !json.isNull("IsGift"))
            product.setGift(json.getBoolean("IsGift"));
        if (json.has("IsLimited") && !json.isNull("IsLimited"))
            product.setLimited(json.getBoolean("IsLimited"));
        if (json.has("IsSample") && !json.isNull("IsSample"))
            product.setSample(json.getBoolean("IsSample"));
        if (json.has("ImageUrl") && !json.isNull("ImageUrl"))
            product.setImageUrl(json.getString("ImageUrl"));
        if (json.has("Price") && !json.isNull("Price"))
            product.setPrice(json.getDouble("Price"));
        // getJSONArray throws JSONException if the value is not an array, which aborts the whole
        // parse.
        if (json.has("ProductTagNames") && !json.isNull("ProductTagNames"))
            product.setProductTagNames(json.getJSONArray("ProductTagNames").toString());
        if (json.has("Shade") && !json.isNull("Shade"))
        {
            JSONObject shadeJson = json.getJSONObject("Shade");
            // Comparing with "null" treats the word null like a missing value, and either case
            // becomes "".
            if (shadeJson.has("ShadeName") && !shadeJson.getString("ShadeName").equalsIgnoreCase("null"))
                product.setShadeName(shadeJson.getString("ShadeName"));
            else
            {
                product.setShadeName("");
            }
            if (shadeJson.has("ShadeColorRGB") && !shadeJson.getString("ShadeColorRGB").equalsIgnoreCase("null"))
                product.setShadeColorsRgb(shadeJson.getString("ShadeColorRGB"));
            else
            {
                product.setShadeColorsRgb("");
            }
        } else
        {
            // Without a Shade object only shadeName is reset; shadeColorsRgb keeps its initial "".
            product.setShadeName("");
        }
        // The text "null" becomes a real null for ShadeGroupName but "" for FormulaName, and a
        // missing key leaves shadeGroupName null and formulaName "". isShadeGroupOnly and
        // getShadeName treat all of these as empty.
        if (json.has("ShadeGroupName") && !json.isNull("ShadeGroupName"))
        {
            String shadeGroup = json.getString("ShadeGroupName");
            if (!shadeGroup.equalsIgnoreCase("null"))
            {
                product.setShadeGroupName(shadeGroup);
            } else
            {
                product.setShadeGroupName(null);
            }
        }
        if (json.has("FormulaName") && !json.isNull("FormulaName"))
        {
            String formulaNameStr = json.getString("FormulaName");
            if (!formulaNameStr.equalsIgnoreCase("null"))
            {
                product.setFormulaName(formulaNameStr);
            } else
            {
                product.setFormulaName("");
            }
        }
        if (json.has("UseUpRateInDays") && !json.isNull("UseUpRateInDays"))
            product.setUseUpRateInDays(json.getInt("UseUpRateInDays"));
        // The trailing Z is matched as a literal, so the time zone is set to UTC explicitly. On
        // a parse failure expirationDate stays 0.
        if (json.has("ExpirationDate") && !json.isNull("ExpirationDate"))
        {
            String expirationDateString = json.getString("ExpirationDate");
            // Text without the .SSS milliseconds part does not match this pattern and takes the
            // parse-failure path.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                Date date = format.parse(expirationDateString);
                product.setExpirationDate(date.getTime());
            } catch (ParseException e)
            {
            }
        }
        if (json.has("ShadeGroupOptions") && !json.isNull("ShadeGroupOptions"))
            product.setShadeGroupOptions(json.getJSONArray("ShadeGroupOptions").toString());

        return product;
    }

    /**
     * Any malformed element throws JSONException and no list is returned, unlike
     * parseProductParts.
     */
    public static List<Product> parseProducts (JSONArray json) throws JSONException
    {
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < json.length(); i++)
            products.add(fromJson(json.getJSONObject(i)));
        return products;
    }

    /**
     * A JSONException stops the loop, and the parts read so far are returned, so a bad third
     * element yields a list of two. An element lacking ProductId or PartNumber is still added with
     * that field null.
     */
    public static List<ProductRef> parseProductParts (JSONArray json)
    {
        List<ProductRef> parts = new ArrayList<>();
        try
        {
            for (int i = 0; i < json.length(); i++)
            {
                JSONObject obj = json.getJSONObject(i);
                ProductRef part = new ProductRef();
                if (obj.has("ProductId") && !obj.isNull("ProductId"))
                    part.setProductId(obj.getString("ProductId"));
                if (obj.has("PartNumber") && !obj.isNull("PartNumber"))
                    part.setPartNumber(obj.getString("PartNumber"));
                parts.add(part);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return parts;
    }

    public boolean isGift ()
    {
        return gift;
    }

    public boolean isLimited ()
    {
        return limited;
    }

    /**
     * No-cost samples count toward an order's sample packages and bonus; sold products and gifts
     * do not.
     */
    public boolean isQualifying ()
    {
        return sample;
    }

    /**
     * Limited products are left out of an order's package count.
     */
    public boolean isExcluded ()
    {
        return limited;
    }

    /**
     * True only when cdsFree and sample are both set; availableForCds and cdsPaid are not
     * consulted.
     */
    public boolean isCdsAvailable ()
    {
        return isCdsFree() && isSample();
    }

    /**
     * productTagNames and displayPartNumber may be null, and fromJson leaves productTagNames
     * null when the key is absent. A tag match short-circuits the part number check.
     */
    public boolean isRetinization ()
    {
        // Example: tag text ["RetinizationProgram"] gives true, and so does null tag text with
        // displayPartNumber "146244". Because this is a substring test, any tag containing that
        // word matches.
        return (productTagNames != null && productTagNames.contains("RetinizationProgram")) || "146244".equals(displayPartNumber);
    }


    public boolean isSample ()
    {
        return sample;
    }

    /**
     * Example: formulaName "" with shadeGroupName "Reds" gives true, while formulaName "Matte"
     * gives false whatever the group; TextUtils.isEmpty treats null and "" alike.
     */
    public boolean isShadeGroupOnly ()
    {
        return (formulaName == null || formulaName.isEmpty()) && (!TextUtils.isEmpty(getShadeGroupName()));
    }

    public void setAvailableForCds (boolean availableForCds)
    {
        this.availableForCds = availableForCds;
    }

    public void setCategory (String category)
    {
        this.category = category;
    }

    public void setCdsFree (boolean cdsFree)
    {
        this.cdsFree = cdsFree;
    }

    public void setCdsPaid (boolean cdsPaid)
    {
        this.cdsPaid = cdsPaid;
    }

    public void setConsultantProductRank (int consultantProductRank)
    {
        this.consultantProductRank = consultantProductRank;
    }

    public void setDescription (String description)
    {
        this.description = description;
    }

    public void setDisplayName (String displayName)
    {
        this.displayName = displayName;
    }

    public void setDisplayPartNumber (String displayPartNumber)
    {
        this.displayPartNumber = displayPartNumber;
    }

    public void setExpirationDate (long expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public void setFormulaName (String formulaName)
    {
        this.formulaName = formulaName;
    }

    public void setImageUrl (String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public void setGift (boolean gift)
    {
        this.gift = gift;
    }


    public void setLimited (boolean limited)
    {
        this.limited = limited;
    }

    public void setSample (boolean viewPotential)
    {
        this.sample = viewPotential;
    }

    public void setPartNumber (String partNumber)
    {
        this.partNumber = partNumber;
    }

    public void setPrice (double price)
    {
        this.price = price;
    }

    public void setProductId (String productId)
    {
        this.productId = productId;
    }

    public void setProductTagNames (String items)
    {
        this.productTagNames = items;
    }

    public void setShadeColorsRgb (String shadeColors)
    {
        this.shadeColorsRgb = shadeColors;
    }

    public void setShadeGroupName (String shadeGroupName)
    {
        this.shadeGroupName = shadeGroupName;
    }

    public void setShadeGroupOptions (String shadeGroupOptions)
    {
        this.shadeGroupOptions = shadeGroupOptions;
    }

    public void setShadeName (String shadeName)
    {
        this.shadeName = shadeName;
    }

    public void setUseUpRateInDays (int useUpRateInDays)
    {
        this.useUpRateInDays = useUpRateInDays;
    }

    private void setRowId (long id)
    {
        // The row id is not stored.
    }

    /**
     * The keys match fromCursor's columns, but some values are derived, so a round trip is not an
     * exact copy. DisplayName holds the full display name with the formula appended, and ShadeName
     * is "" whenever a formula name exists. Calling this also rewrites displayName through
     * getFullDisplayName.
     */
    @Override
    public ContentValues getValues ()
    {
        ContentValues values = new ContentValues();
        values.put("PartNumber", getPartNumber());
        values.put("ProductId", getProductId());
        values.put("DisplayPartNumber", getDisplayPartNumber());
        values.put("DisplayName", getFullDisplayName());
        values.put("Description", getDescription());
        values.put("AvailableForCDS", isAvailableForCds());
        values.put("Category", getCategory());
        values.put("CdsFree", isCdsFree());
        values.put("CdsPaid", isCdsPaid());
        values.put("IsGift", isGift());
        values.put("IsLimited", isLimited());
        values.put("IsSample", isSample());
        values.put("ImageUrl", getImageUrl());
        values.put("Price", getPrice());
        values.put("ShadeName", getShadeName());
        values.put("ShadeGroupName", getShadeGroupName());
        values.put("FormulaName", getFormulaName());
        values.put("ShadeColorsRgb", getShadeColorsRgb());
        values.put("UseUpRateInDays", getUseUpRateInDays());
        values.put("ExpirationDate", getExpirationDate());
        values.put("ShadeGroupOptions", getShadeGroupOptions());
        values.put("ConsultantProductRank", getConsultantProductRank());
        values.put("ProductTagNames", getProductTagNames());
        return values;
    }

    public String getCategory ()
    {
        return category;
    }

    public int getConsultantProductRank ()
    {
        return consultantProductRank;
    }

    public String getDescription ()
    {
        return description;
    }

    /**
     * The formula name is appended only when it is non-null and not already inside displayName.
     * The result is normalized and written back to displayName, so each call updates the field as
     * well as returning it. Example: "Lipstick" with formula "Matte" becomes "Lipstick Matte"
     * before normalizing; with formula "" nothing is appended, because every string contains "".
     */
    public String getFullDisplayName ()
    {
        displayName += ((formulaName != null && !displayName.contains(formulaName)) ? " " + formulaName : "");
        displayName = StringUtils.normalize(displayName);
        return displayName;
    }

    public String getDisplayPartNumber ()
    {
        return displayPartNumber;
    }

    public long getExpirationDate ()
    {
        return expirationDate;
    }

    public String getFormulaName ()
    {
        return formulaName;
    }

    public String getImageUrl ()
    {
        return imageUrl;
    }

    public String getPartNumber ()
    {
        return partNumber;
    }

    public double getPrice ()
    {
        return price;
    }

    public String getProductId ()
    {
        return productId;
    }

    public String getProductTagNames ()
    {
        return productTagNames;
    }

    /**
     * Accepts "r,g,b" or several such groups joined by "|", and each group becomes one Color.rgb
     * int; for example, "255,0,0|0,0,255" gives red then blue. Empty input gives an empty array,
     * and non-empty text with neither separator gives one entry of 0. A group with fewer than
     * three parts throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    public int[] getShadeColorInts ()
    {
        String shadeColors = getShadeColorsRgb();
        int[] colors;
        if (StringUtils.isEmptyOrNullString(shadeColors))
        {
            return new int[0];
        }

        if (shadeColors.contains("|"))
        {
            String[] colorGroups = shadeColors.split("\\|");
            colors = new int[colorGroups.length];
            for (int i = 0; i < colorGroups.length; i++)
            {
                String[] rgbStrings = colorGroups[i].split(",");
                colors[i] = Color.rgb(Integer.parseInt(rgbStrings[0].trim()), Integer.parseInt(rgbStrings[1].trim()), Integer.parseInt(rgbStrings[2].trim()));
            }
        } else if (shadeColors.contains(","))
        {
            colors = new int[1];
            String[] rgbStrings = shadeColors.split(",");
            colors[0] = Color.rgb(Integer.parseInt(rgbStrings[0].trim()), Integer.parseInt(rgbStrings[1].trim()), Integer.parseInt(rgbStrings[2].trim()));
        } else
        {
            colors = new int[1];
        }
        return colors;
    }

    public String getShadeColorsRgb ()
    {
        return shadeColorsRgb;
    }

    public String getShadeGroupName ()
    {
        return shadeGroupName;
    }

    public String getShadeGroupOptions ()
    {
        return shadeGroupOptions;
    }

    /**
     * The formula name takes precedence: any non-empty formulaName hides the stored shade name, so
     * a product never shows both.
     */
    public String getShadeName ()
    {
        if (formulaName != null && !formulaName.isEmpty())
        {
            return "";
        } else
        {
            return shadeName;
        }
    }


    public String getEncodedImageUrl ()
    {
        // Only spaces are encoded, so "a b.jpg" becomes "a%20b.jpg"; other characters pass through
        // unchanged, and a null or empty URL gives null.
        return !TextUtils.isEmpty(getImageUrl()) ? getImageUrl().replaceAll(" ", "%20") : null;
    }

    public int getUseUpRateInDays ()
    {
        return useUpRateInDays;
    }

    public boolean isAvailableForCds ()
    {
        return availableForCds;
    }

    public boolean isCdsFree ()
    {
        return cdsFree;
    }

    public boolean isCdsPaid ()
    {
        return cdsPaid;
    }
}
