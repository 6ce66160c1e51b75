/*
 * Holds one card payment as it is read from and written to its table. fromCursor fills the common
 * columns through Payment.fromCursor, then the processor fields, then the joined card when
 * creditCardGuid is set; getValues writes the same columns back. The processor's status text
 * drives state: setStatus always derives state again through PaymentState.fromStatus, and
 * getValues here writes no state column, so state is rebuilt each time a row is read. Many getters
 * are second names for the same fields, such as getInvoiceNumber for invoiceId and getPaymentInfo
 * for the card.
 */
package app.order.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.torderio.marykayandroid.R;

/**
 * A credit card payment (payment type 1) with the processor's answer.
 */
public class OrderPayment extends OrderAdjustment
{
    /** What the processor made of the payment, read from its status text. */
    public enum PaymentState
    {
        /**
         * Each state carries the string resource id of its label; fromStatus compares statuses
         * against these constant names with the underscores removed.
         */
        APPROVED(R.string.payment_state_approved), NOT_PROCESSED(R.string.payment_state_not_processed),
        DECLINED(R.string.payment_state_declined), ERROR(R.string.payment_state_error), NA(R.string.payment_state_na);

        private final int resId;

        PaymentState(int resId)
        {
            this.resId = resId;
        }

        public int getResId()
        {
            return resId;
        }

        /**
         * Matches case-insensitively after dropping underscores from the name and spaces from the
         * status. For example, "Not Processed" becomes "NotProcessed", which equals
         * NOT_PROCESSED's "NOTPROCESSED" when case is ignored.
         */
        static PaymentState fromStatus(String status)
        {
            for (PaymentState state : values())
            {
                if (state.name().replace("_", "").equalsIgnoreCase(status == null ? "" : status.replace(" ", "")))
                {
                    return state;
                }
            }
            // A null status is compared as "", which no name matches. Null, empty and unknown
            // statuses therefore all fall back to NOT_PROCESSED; for example, "N A" matches NA,
            // but "N/A" keeps its slash and matches nothing.
            return NOT_PROCESSED;
        }
    }

    /**
     * Stays NOT_PROCESSED until setStatus or setState changes it, so a fresh payment reports
     * isSynced false.
     */
    private PaymentState state = PaymentState.NOT_PROCESSED;

    private String approvalCode;
    private String avsResponseCode;
    private String invoiceId;
    private String proPayLink;
    private String status;
    private String transactionId;
    private String transactionStatus;
    private String payerId;
    private String paymentMethodId;
    private long postAuthDateUtc;
    private String responseCipher;
    private boolean saveCreditCard;
    private CardDetails creditCard;

    public OrderPayment()
    {
        paymentType = 1;
    }

    /** Reads a stored card payment, with its card when the row joins one. */
    public static OrderPayment fromCursor(Cursor cursor)
    {
        // The cast holds only if Payment.fromCursor returns an OrderPayment, such as the instance
        // passed to it. getColumnIndexOrThrow throws IllegalArgumentException for any column the
        // cursor lacks.
        OrderPayment payment = (OrderPayment) Payment.fromCursor(new OrderPayment(), cursor);
        payment.setApprovalCode(cursor.getString(cursor.getColumnIndexOrThrow("approvalCode")));
        payment.setAvsResponseCode(cursor.getString(cursor.getColumnIndexOrThrow("avsResponseCode")));
        payment.setInvoiceId(cursor.getString(cursor.getColumnIndexOrThrow("invoiceId")));
        payment.setProPayLink(cursor.getString(cursor.getColumnIndexOrThrow("proPayLink")));
        // Reading the status also rebuilds state through setStatus, since no state column is
        // stored.
        payment.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
        payment.setTransactionId(cursor.getString(cursor.getColumnIndexOrThrow("transactionId")));
        payment.setTransactionStatus(cursor.getString(cursor.getColumnIndexOrThrow("transactionStatus")));
        payment.setPayerId(cursor.getString(cursor.getColumnIndexOrThrow("payerId")));
        payment.setPaymentMethodId(cursor.getString(cursor.getColumnIndexOrThrow("paymentMethodId")));
        payment.setPostAuthDateUtc(cursor.getLong(cursor.getColumnIndexOrThrow("postAuthDateUtc")));
        payment.setResponseCipher(cursor.getString(cursor.getColumnIndexOrThrow("responseCipher")));
        // Only a stored 1 reads as true; 0 or any other integer reads as false.
        payment.setSaveCreditCard(cursor.getInt(cursor.getColumnIndexOrThrow("saveCreditCard")) == 1);
        // A null creditCardGuid leaves creditCard null, and getValues then writes a null guid
        // back, so a payment without a card stays without one.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("creditCardGuid")))
        {
            payment.setCreditCard(CardDetails.fromCursor(cursor));
        }
        return payment;
    }

    @Override
    public ContentValues getValues()
    {
        ContentValues values = super.getValues();
        // Only the card's guid goes into these values; the card's other fields are not stored with
        // the payment.
        values.put("creditCardGuid", creditCard != null ? creditCard.getCreditCardGuid() : null);
        values.put("approvalCode", approvalCode);
        values.put("avsResponseCode", avsResponseCode);
        values.put("invoiceId", invoiceId);
        values.put("proPayLink", proPayLink);
        values.put("status", status);
        values.put("transactionId", transactionId);
        values.put("transactionStatus", transactionStatus);
        values.put("payerId", payerId);
        values.put("paymentMethodId", paymentMethodId);
        values.put("postAuthDateUtc", postAuthDateUtc);
        values.put("responseCipher", responseCipher);
        values.put("saveCreditCard", saveCreditCard);
        return values;
    }

    public PaymentState getState()
    {
        return state;
    }

    /**
     * Returns the same value as getState.
     */
    public PaymentState getPaymentState()
    {
        return state;
    }

    public void setState(PaymentState state)
    {
        this.state = state;
    }

    /** The processor's code for a declined payment. */
    public String getDeclineCode()
    {
        // Returns the same field as getTransactionStatus.
        return transactionStatus;
    }

    /** The card token the payment page returns. */
    public void setToken(String token)
    {
        // Stores the token as paymentMethodId, so getPaymentMethodId returns it and getValues
        // writes it to the paymentMethodId column.
        setPaymentMethodId(token);
    }

    public void setTimestamp(long timestamp)
    {
        // Stored as the payment date through setPaymentDate.
        setPaymentDate(timestamp);
    }

    public String getInvoiceNumber()
    {
        return invoiceId;
    }

    public String getTransactionNumber()
    {
        return transactionId;
    }

    public CardDetails getCardDetails()
    {
        // getCardDetails, getPaymentInfo and getCreditCard all return the same creditCard field,
        // and setCardDetails and setCreditCard both replace it.
        return creditCard;
    }

    public void setCardDetails(CardDetails cardDetails)
    {
        this.creditCard = cardDetails;
    }

    /** A payment the processor has answered needs no more work. */
    public boolean isSynced()
    {
        // True for APPROVED, DECLINED, ERROR and NA. A payment whose status was null or not
        // recognised stays NOT_PROCESSED and so reports false.
        return getState() != PaymentState.NOT_PROCESSED;
    }

    public String getOrderId()
    {
        return getOrderGuid();
    }

    public String getPaymentId()
    {
        return getPaymentGuid();
    }

    public String getId()
    {
        // getPaymentId and getId both return the payment guid; getOrderId returns the order guid.
        return getPaymentGuid();
    }

    public CardDetails getPaymentInfo()
    {
        return creditCard;
    }

    public String getApprovalCode()
    {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode)
    {
        this.approvalCode = approvalCode;
    }

    public String getAvsResponseCode()
    {
        return avsResponseCode;
    }

    public void setAvsResponseCode(String avsResponseCode)
    {
        this.avsResponseCode = avsResponseCode;
    }

    public String getInvoiceId()
    {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId)
    {
        this.invoiceId = invoiceId;
    }

    public String getProPayLink()
    {
        return proPayLink;
    }

    public void setProPayLink(String proPayLink)
    {
        this.proPayLink = proPayLink;
    }

    public String getStatus()
    {
        return status;
    }

    /** Sets the processor's status text and the state read from it. */
    public void setStatus(String status)
    {
        this.status = status;
        // State is recomputed on every call, so a state set earlier through setState is replaced.
        // To override it, call setState after setStatus.
        this.state = PaymentState.fromStatus(status);
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    public String getTransactionStatus()
    {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus)
    {
        this.transactionStatus = transactionStatus;
    }

    public String getPayerId()
    {
        return payerId;
    }

    public void setPayerId(String payerId)
    {
        this.payerId = payerId;
    }

    public String getPaymentMethodId()
    {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId)
    {
        this.paymentMethodId = paymentMethodId;
    }

    public long getPostAuthDateUtc()
    {
        return postAuthDateUtc;
    }

    public void setPostAuthDateUtc(long postAuthDateUtc)
    {
        this.postAuthDateUtc = postAuthDateUtc;
    }

    public String getResponseCipher()
    {
        return responseCipher;
    }

    public void setResponseCipher(String responseCipher)
    {
        this.responseCipher = responseCipher;
    }

    public boolean isSaveCreditCard()
    {
        return saveCreditCard;
    }

    public void setSaveCreditCard(boolean saveCreditCard)
    {
        this.saveCreditCard = saveCreditCard;
    }

    public CardDetails getCreditCard()
    {
        return creditCard;
    }

    public void setCreditCard(CardDetails creditCard)
    {
        this.creditCard = creditCard;
    }
}
