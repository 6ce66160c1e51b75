/*
 * Converts an Order to a JSONObject and reads one back from a Gson JsonReader. The order's own
 * fields are handled here, and each item, card payment, check payment, discount and follow-up goes
 * to the matching mapper's write or read method. toJson writes every field and array
 * unconditionally. parseOrder streams the object, keeps only known names with non-null values, and
 * leaves the rest of the Order at its defaults.
 */
package app.data.json.payment;

import com.google.gson.stream.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.net.json.JsonHelper;
import app.order.model.CheckPayment;
import app.order.model.CustomOrderKeys;
import app.order.model.FollowUp;
import app.order.model.Order;
import app.order.model.OrderDiscount;
import app.order.model.OrderItem;
import app.order.model.OrderPayment;
import app.util.misc.DateUtils2;

/**
 * Reads and writes a whole order with the item, payment and follow-up mappers beside it.
 */
public class OrderItemParser extends JsonHelper {

    /**
     * customOrderKeys is only passed on to the item mapper.
     */
    public static JSONObject toJson(Order order, CustomOrderKeys customOrderKeys) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("OrderGuid", order.getOrderGuid());
        json.put("CustomerGuid", order.getCustomerGuid());
        json.put("ConfirmationNumber", order.getConfirmationNumber());
        // Both timestamps are millisecond values written as ISO 8601 text. LastModified is taken
        // from getTimestamp(), and parseOrder reads it back into lastModified.
        json.put("OrderDate", DateUtils2.formatIso8601(new Date(order.getOrderDate())));
        json.put("LastModified", DateUtils2.formatIso8601(new Date(order.getTimestamp())));
        // These three are written as strings via String.valueOf, and parseOrder reads them back
        // with nextString().
        json.put("OrderType", String.valueOf(order.getOrderType()));
        json.put("OrderStatus", order.getOrderStatus().getCode());
        json.put("PaymentStatus", String.valueOf(order.getPaymentStatus()));
        json.put("DeliveryStatus", String.valueOf(order.getDeliveryStatus()));
        json.put("IsArchived", order.isArchived());
        json.put("FirstName", order.getOrderFirstName());
        json.put("LastName", order.getOrderLastName());
        json.put("Note", order.getOrderNote());
        json.put("AuthorGuid", order.getAuthorGuid());
        // Each collection becomes a JSON array, which is empty when the order's list is empty.
        JSONArray items = new JSONArray();
        for (OrderItem item : order.getItems()) {
            items.put(OrderItemMapper.writeOrderItem(item, customOrderKeys));
        }
        json.put("Items", items);
        JSONArray payments = new JSONArray();
        for (OrderPayment payment : order.getPayments()) {
            payments.put(CardTransactionMapper.writeCardTransaction(payment));
        }
        json.put("CreditCardPayments", payments);
        JSONArray checks = new JSONArray();
        // Check payments are taken from getFees(), and parseOrder puts them back with setFees().
        for (CheckPayment check : order.getFees()) {
            checks.put(CheckPaymentMapper.writeCheckPayment(check));
        }
        json.put("CheckPayments", checks);
        JSONArray discounts = new JSONArray();
        for (OrderDiscount discount : order.getDiscounts()) {
            discounts.put(PaymentMapper.writePayment(discount));
        }
        json.put("Discounts", discounts);
        JSONArray followUps = new JSONArray();
        for (FollowUp followUp : order.getFollowUps()) {
            followUps.put(PeriodSettingMapper.writePeriodSetting(followUp));
        }
        json.put("FollowUps", followUps);
        return json;
    }

    /**
     * Expects the reader to be at the start of an order object and leaves it just past that
     * object's end.
     */
    public static Order parseOrder(JsonReader reader, CustomOrderKeys customOrderKeys) throws IOException {
        Order order = new Order();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A value rejected by isNotNull is skipped before the name is matched, so the matching
            // setter is not called and the field keeps its default.
            if (!isNotNull(reader)) {
                reader.skipValue();
            } else if (name.equals("OrderGuid")) {
                order.setOrderGuid(reader.nextString());
            } else if (name.equals("CustomerGuid")) {
                order.setCustomerGuid(reader.nextString());
            } else if (name.equals("ConfirmationNumber")) {
                order.setConfirmationNumber(reader.nextString());
            } else if (name.equals("OrderDate")) {
                // A date that DateUtils2 can't parse becomes 0 rather than failing the whole
                // order.
                Date orderDate = DateUtils2.parseIso8601(reader.nextString());
                order.setOrderDate(orderDate != null ? orderDate.getTime() : 0);
            } else if (name.equals("LastModified")) {
                Date date = DateUtils2.parseIso8601(reader.nextString());
                // The same value feeds both last-modified fields, so a freshly read order has them
                // equal.
                long lastModified = date != null ? date.getTime() : 0;
                order.setLastModified(lastModified);
                order.setLastModifiedDetails(lastModified);
            } else if (name.equals("OrderType")) {
                order.setOrderType(reader.nextString());
            } else if (name.equals("OrderStatus")) {
                // OrderStatus is read as an int; Gson's nextInt also accepts a quoted number such
                // as "3".
                order.setOrderStatus(reader.nextInt());
            } else if (name.equals("PaymentStatus")) {
                order.setPaymentStatus(reader.nextString());
            } else if (name.equals("DeliveryStatus")) {
                order.setDeliveryStatus(reader.nextString());
            } else if (name.equals("IsArchived")) {
                order.setArchived(reader.nextBoolean());
            } else if (name.equals("FirstName")) {
                order.setOrderFirstName(reader.nextString());
            } else if (name.equals("LastName")) {
                order.setOrderLastName(reader.nextString());
            } else if (name.equals("Note")) {
                order.setOrderNote(reader.nextString());
            } else if (name.equals("AuthorGuid")) {
                order.setAuthorGuid(reader.nextString());
            } else if (name.equals("Items")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Items are added one at a time. Each mapper call must consume exactly one
                    // array element, or the loop loses its place in the stream.
                    order.addItem(OrderItemMapper.readOrderItem(reader, customOrderKeys));
                }
                reader.endArray();
            } else if (name.equals("CreditCardPayments")) {
                List<OrderPayment> payments = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    payments.add(CardTransactionMapper.readCardTransaction(reader));
                }
                reader.endArray();
                // The other arrays are built in full and then set, replacing whatever list the new
                // Order held.
                order.setPayments(payments);
            } else if (name.equals("CheckPayments")) {
                List<CheckPayment> checks = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    checks.add(CheckPaymentMapper.readCheckPayment(reader));
                }
                reader.endArray();
                order.setFees(checks);
            } else if (name.equals("Discounts")) {
                List<OrderDiscount> discounts = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    discounts.add(PaymentMapper.readPayment(reader));
                }
                reader.endArray();
                order.setDiscounts(discounts);
            } else if (name.equals("FollowUps")) {
                List<FollowUp> followUps = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    followUps.add(PeriodSettingMapper.readPeriodSetting(reader));
                }
                reader.endArray();
                order.setFollowUps(followUps);
            } else {
                // Unknown names are skipped, so extra fields from the server do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
        return order;
    }
}
