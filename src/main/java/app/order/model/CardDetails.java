/*
 * Models a payment card and moves it between a database row and ContentValues. CardType links each
 * brand to its back-office name, payment type id and label resource, and derives menu ids from
 * declaration order. fromCursor reads a payment row joined to its card and billing address.
 * getValues builds the card row on top of the address's values, renaming and dropping address
 * keys. Several accessor pairs share one field under different names.
 */
package app.order.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.customers.model.Address2;

import com.torderio.marykayandroid.R;

/**
 * The card a payment was made with, as the back office sends it.
 */
public class CardDetails
{
    /** Card brands with their back-office name and payment type id. */
    public enum CardType
    {
        /**
         * Menu ids come from declaration order, so inserting or reordering constants changes the
         * menu id of every constant after that point.
         */
        UNKNOWN("Unknown", "0", R.string.card_type_unknown), VISA("Visa", "1", R.string.card_type_visa),
        MASTERCARD("MasterCard", "2", R.string.card_type_mastercard),
        AMERICAN_EXPRESS("AmericanExpress", "3", R.string.card_type_american_express),
        DISCOVER("Discover", "4", R.string.card_type_discover);

        private final String jsonValue;
        private final String id;
        private final int labelResId;

        CardType(String jsonValue, String id, int labelResId)
        {
            this.jsonValue = jsonValue;
            this.id = id;
            this.labelResId = labelResId;
        }

        public int getLabelResId()
        {
            return labelResId;
        }

        /**
         * Returns the same resource as getLabelResId.
         */
        public int getResId()
        {
            return labelResId;
        }

        /** The id of the card type's entry in a choice menu. */
        public int getMenuId()
        {
            // For example, UNKNOWN gives 1, VISA gives 2 and DISCOVER gives 5.
            return ordinal() + 1;
        }

        public static CardType fromMenuId(int menuId)
        {
            // Inverse of getMenuId: 3 gives values()[2], which is MASTERCARD. Any id outside 1 to
            // 5 throws ArrayIndexOutOfBoundsException.
            return values()[menuId - 1];
        }

        public String getJsonValue()
        {
            return jsonValue;
        }

        public String getId()
        {
            return id;
        }

        static CardType fromJsonValue(String value)
        {
            for (CardType type : values())
            {
                // The match ignores case, so "visa" gives VISA. A null or unmatched value falls
                // through to UNKNOWN.
                if (type.jsonValue.equalsIgnoreCase(value))
                {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private String creditCardGuid;
    private String paymentGuid;
    private Address2 billingAddress;
    private String cardHolderName;
    /**
     * Starts as UNKNOWN, so a card whose type was never set is written as "Unknown".
     */
    private CardType creditCardType = CardType.UNKNOWN;
    private int expMonth;
    private int expYear;
    private String last4Digits;
    private String nickname;

    /** Reads the card columns of a payment row joined to its card row. */
    public static CardDetails fromCursor(Cursor cursor)
    {
        CardDetails card = new CardDetails();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent. The
        // cursor must therefore carry every column named here, plus whatever Address2.fromCursor
        // reads from the same row.
        card.setCreditCardGuid(cursor.getString(cursor.getColumnIndexOrThrow("creditCardGuid")));
        card.setPaymentGuid(cursor.getString(cursor.getColumnIndexOrThrow("paymentGuid")));
        card.setBillingAddress(Address2.fromCursor(cursor));
        card.setCardHolderName(cursor.getString(cursor.getColumnIndexOrThrow("cardHolderName")));
        // Goes through the String setter, so an unrecognized stored name becomes UNKNOWN.
        card.setCreditCardType(cursor.getString(cursor.getColumnIndexOrThrow("creditCardType")));
        card.setExpMonth(cursor.getInt(cursor.getColumnIndexOrThrow("expMonth")));
        card.setExpYear(cursor.getInt(cursor.getColumnIndexOrThrow("expYear")));
        // The column is lastFourDigits and the nickname column is nickName, both differing from
        // the field names.
        card.setLast4Digits(cursor.getString(cursor.getColumnIndexOrThrow("lastFourDigits")));
        card.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickName")));
        return card;
    }

    /** The card's row in order_payment_credit_card, with its billing address in the address columns. */
    public ContentValues getValues()
    {
        // The card columns are added to the address's own map. Without an address, the map starts
        // empty.
        ContentValues values = billingAddress != null ? billingAddress.getValues() : new ContentValues();
        // With no address, getAsString returns null, so billingAddressGuid is written as null.
        values.put("billingAddressGuid", values.getAsString("addressGuid"));
        // Runs after the copy above; removing the key first would lose the guid.
        values.remove("addressGuid");
        // The address's customer guid is not written into the card row. If the key is absent,
        // remove does nothing.
        values.remove("customerGuid");
        values.put("creditCardGuid", creditCardGuid);
        values.put("paymentGuid", paymentGuid);
        values.put("cardHolderName", cardHolderName);
        // Stores the back-office name, which fromCursor turns back into the enum through
        // setCreditCardType(String).
        values.put("creditCardType", creditCardType.getJsonValue());
        values.put("expMonth", expMonth);
        values.put("expYear", expYear);
        values.put("lastFourDigits", last4Digits);
        values.put("nickName", nickname);
        return values;
    }

    public String getCreditCardGuid()
    {
        return creditCardGuid;
    }

    public void setCreditCardGuid(String creditCardGuid)
    {
        this.creditCardGuid = creditCardGuid;
    }

    /**
     * Writes the same field as setCreditCardGuid.
     */
    public void setCardGuid(String cardGuid)
    {
        this.creditCardGuid = cardGuid;
    }

    public void setPaymentGuid(String paymentGuid)
    {
        this.paymentGuid = paymentGuid;
    }

    public Address2 getBillingAddress()
    {
        return billingAddress;
    }

    public void setBillingAddress(Address2 billingAddress)
    {
        this.billingAddress = billingAddress;
    }

    /**
     * Returns the same field as getBillingAddress, and setAddress writes it.
     */
    public Address2 getAddress()
    {
        return billingAddress;
    }

    public void setAddress(Address2 address)
    {
        this.billingAddress = address;
    }

    public String getCardHolderName()
    {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName)
    {
        this.cardHolderName = cardHolderName;
    }

    /**
     * getCardholderName and getPayeeName both return cardHolderName.
     */
    public String getCardholderName()
    {
        return cardHolderName;
    }

    public String getPayeeName()
    {
        return cardHolderName;
    }

    public void setCardholderName(String cardholderName)
    {
        this.cardHolderName = cardholderName;
    }

    public CardType getCreditCardType()
    {
        return creditCardType;
    }

    /**
     * getPaymentType and getCardType both return the same field as getCreditCardType.
     */
    public CardType getPaymentType()
    {
        return creditCardType;
    }

    public CardType getCardType()
    {
        return creditCardType;
    }

    /**
     * Takes the enum directly, while setCreditCardType(String) parses a back-office name.
     */
    public void setCardType(CardType cardType)
    {
        this.creditCardType = cardType;
    }

    public void setCreditCardType(String creditCardType)
    {
        this.creditCardType = CardType.fromJsonValue(creditCardType);
    }

    public int getExpMonth()
    {
        return expMonth;
    }

    public void setExpMonth(int expMonth)
    {
        this.expMonth = expMonth;
    }

    public int getExpYear()
    {
        return expYear;
    }

    /**
     * getExpirationMonth and getExpirationYear return the same fields as getExpMonth and
     * getExpYear.
     */
    public int getExpirationMonth()
    {
        return expMonth;
    }

    public int getExpirationYear()
    {
        return expYear;
    }

    public void setExpYear(int expYear)
    {
        this.expYear = expYear;
    }

    public String getLast4Digits()
    {
        return last4Digits;
    }

    public void setLast4Digits(String last4Digits)
    {
        this.last4Digits = last4Digits;
    }

    /**
     * getLastFour and setLastFour share the last4Digits field.
     */
    public String getLastFour()
    {
        return last4Digits;
    }

    public void setLastFour(String lastFour)
    {
        this.last4Digits = lastFour;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }
}
