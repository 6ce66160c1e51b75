/*
 * Builds an HTML e-mail receipt for an order by replacing numbered {n} tokens in a caller-supplied
 * template with escaped customer, consultant, order, item-row and total values. buildReceiptHtml
 * runs the steps in order: title and name, then customer address and e-mail, consultant details
 * from the UserProfile, order number and date, item rows built from a fixed row template, totals
 * and year. Each token is a plain String.replace match, and the closing brace keeps "{1}" from
 * matching inside "{10}".
 */
package app.order.controller;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.auth.model2.UserProfile;
import app.customers.model.Customer;
import app.model.Product;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.order.model.OrderTotals;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OrderReceiptBuilder {

    // Tokens:
    // {0}: Title
    // {1}: Customer's name (full or display name)
    // {2}: Address line 1
    // {3}: Address line 2
    // {4}: "mailto:" link
    // {5}: Email address
    // {6}: Consultant ID
    // {7}: Consultant line 1
    // {8}: Consultant line 2
    // {9}: Consultant phone number
    // {10}: Consultant e-mail link
    // {11}: Consultant e-mail address (readable)
    // {12}: Order Number
    // {13}: Order Date
    // {14}: ROWS TEMPLATE
    // {15}: Discount
    // {16}: Tax
    // {17}: Total
    // {18}: Shipping
    // {19}: Invoice Total
    // {20}: Year
    private static String PLACEHOLDER_0 = "{0}";
    private static String PLACEHOLDER_1 = "{1}";
    private static String PLACEHOLDER_2 = "{2}";
    private static String PLACEHOLDER_3 = "{3}";
    private static String PLACEHOLDER_4 = "{4}";
    private static String PLACEHOLDER_5 = "{5}";
    private static String PLACEHOLDER_6 = "{6}";
    private static String PLACEHOLDER_7 = "{7}";
    private static String PLACEHOLDER_8 = "{8}";
    private static String PLACEHOLDER_9 = "{9}";
    private static String PLACEHOLDER_10 = "{10}";
    private static String PLACEHOLDER_11 = "{11}";
    private static String PLACEHOLDER_12 = "{12}";
    private static String PLACEHOLDER_13 = "{13}";
    private static String PLACEHOLDER_14 = "{14}";
    private static String PLACEHOLDER_15 = "{15}";
    private static String PLACEHOLDER_16 = "{16}";
    private static String PLACEHOLDER_17 = "{17}";
    private static String PLACEHOLDER_18 = "{18}";
    private static String PLACEHOLDER_19 = "{19}";
    private static String PLACEHOLDER_20 = "{20}";

    // Rows
    // {100}: Quantity
    // {101}: Name and shade id
    // {103}: Row Price
    // {104}: Image
    private static String PLACEHOLDER_100 = "{100}";
    private static String PLACEHOLDER_101 = "{101}";
    private static String PLACEHOLDER_103 = "{103}";
    private static String PLACEHOLDER_104 = "{104}";

    /**
     * The locale is fixed to Locale.US, so 37.5 always formats as "$37.50" whatever the device
     * locale.
     */
    private static final NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance(Locale.US);

    /**
     * HTML-escapes a value for the template; null becomes an empty string.
     */
    private static String htmlText(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * Fills tokens {6} to {11} from the profile, not from the order, and {6} receives the full
     * name. The street and city line are read without a null check, so the profile must carry an
     * address.
     */
    private String fillOrderTokens(final UserProfile profile, String html, String mailtoTag) {
        //{6}: Consultant ID
        html = html.replace(PLACEHOLDER_6, htmlText(profile.getFullName()));
        //{7}: Consultant line 1
        html = html.replace(PLACEHOLDER_7, htmlText(profile.getAddress().getStreet()));
        //{8}: Consultant line 2
        html = html.replace(PLACEHOLDER_8, htmlText(profile.getAddress().getCityLine()));


        // {9} comes from the default phone number and is empty when there is none.
        String phone = profile.getDefaultPhoneNumber() != null ? profile.getDefaultPhoneNumber().getNumber() : "";
        //{9}' Phone
        html = html.replace(PLACEHOLDER_9, htmlText(phone));
        //{10}: e-mail link
        String emailLink = "";
        String emailReadable = "";
        // {10} and {11} are both left empty unless a primary e-mail exists; then {10} is the tag
        // plus the e-mail and {11} is the e-mail alone.
        if (profile.getPrimaryEmail() != null) {
            emailReadable = profile.getPrimaryEmail();
            emailLink = mailtoTag + emailReadable;
        }

        html = html.replace(PLACEHOLDER_10, htmlText(emailLink));
        //{11} readable e-mail
        html = html.replace(PLACEHOLDER_11, htmlText(emailReadable));

        return html;
    }

    /**
     * Fills tokens {2} to {5}. The street and city line come from the order's address and stay
     * empty when there is none. The e-mail and mailto values are the ones buildReceiptHtml derived
     * from the customer.
     */
    private String fillConsultantTokens(final Order order, String html, String email, String mailto) {

        String address = "";
        String cityLineTwo = "";
        if (order.getAddress() != null) {
            address = order.getAddress().getStreet();
            cityLineTwo = order.getAddress().getCityLine();
        }

        //{2}: Address line 1
        html = html.replace(PLACEHOLDER_2, htmlText(address));
        //{3}: Address line 2
        html = html.replace(PLACEHOLDER_3, htmlText(cityLineTwo));
        //{4}: mailto link
        html = html.replace(PLACEHOLDER_4, htmlText(mailto));
        //{5}: Email address
        html = html.replace(PLACEHOLDER_5, htmlText(email));

        return html;
    }

    /**
     * The value goes through String.valueOf so that its decimal text is rounded rather than the
     * binary double. For example, 2.675 rounds half-up to 2.68 and prints "$2.68", while new
     * BigDecimal(2.675) would give 2.67.
     */
    private static String formatCurrency(double value) {
        BigDecimal bdValue = new BigDecimal(String.valueOf(value));
        bdValue = bdValue.setScale(2, BigDecimal.ROUND_HALF_UP);

        return CURRENCY_FORMAT.format(bdValue);
    }

    /**
     * Appends the escaped display name, then a small block with the shade name and " #" plus the
     * part number, skipping each one that is null or empty. For example, shade "Rose" and part
     * "123" give "Name<small><br />Rose #123</small>". The wrapper is added even when both parts
     * are absent.
     */
    private String describeProduct(Product product) {
        StringBuilder builder = new StringBuilder();
        builder.append(htmlText(product.getFullDisplayName()));

        builder.append("<small><br />");

        if (product.getShadeName() != null && !TextUtils.isEmpty(product.getShadeName())) {
            builder.append(htmlText(product.getShadeName()));
        }

        if (product.getDisplayPartNumber() != null && !TextUtils.isEmpty(product.getDisplayPartNumber())) {
            builder.append(" #").append(htmlText(product.getDisplayPartNumber()));
        }

        builder.append("</small>");

        return builder.toString();
    }

    /**
     * Builds one four-cell table row (image, name, quantity, price) per item. An order with no
     * items yields an empty string.
     */
    String buildItemRows(final Order order) {
        StringBuilder template = new StringBuilder();
        template.append("<tr>\n");

        // Product Image
        template.append("<td width=\"64\"><img src=\"")
                .append(PLACEHOLDER_104)
                .append("\"></td>\n");

        // Product Name
        template.append("<td class=\"align-left wrap\" style=\"vertical-align: middle; text-align: left; line-height: 2; white-space: normal; padding: 0 16px 0 15px;\" align=\"left\" valign=\"top\">")
                .append(PLACEHOLDER_101)
                .append("</td>\n");

        // Product Qty
        template.append("<td width=\"60\" class=\"align-center first-child\" style=\"vertical-align: middle; text-align: center; line-height: 2; white-space: nowrap; padding: 0 16px 0 0;\" align=\"center\" valign=\"top\">")
                .append(PLACEHOLDER_100)
                .append("</td>\n");

        // Product Price
        template.append("<td width=\"95\" class=\"align-right last-child\" style=\"vertical-align: middle; text-align: right; line-height: 2; white-space: nowrap; padding: 0 0 0 15px;\" align=\"right\" valign=\"top\">")
                .append(PLACEHOLDER_103)
                .append("</td>\n");
        template.append("</tr>\n");

        String rows = "";

        for (OrderItem item : order.getItems()) {
            // Each pass appends a fresh template copy and runs replace across the whole
            // accumulated string. Earlier rows have already had their tokens replaced, so only the
            // new copy changes. Quantity uses the device's default number format.
            rows = (rows + template.toString())
                    .replace(PLACEHOLDER_100, NumberFormat.getInstance().format(item.getQuantity()))
                    .replace(PLACEHOLDER_101, item.getProduct() == null ? "" : describeProduct(item.getProduct()));

            // A missing product gives a zero price and an empty name and image. The price cell
            // shows price times quantity, e.g. 12.5 × 3 gives "$37.50".
            double itemPrice = item.getProduct() != null ? item.getProduct().getPrice() : 0d;
            rows = rows.replace(PLACEHOLDER_104, item.getProduct() == null ? "" : htmlText(item.getProduct().getImageUrl()))
                    .replace(PLACEHOLDER_103, formatCurrency(itemPrice * item.getQuantity()));
        }

        return rows;
    }

    String buildReceiptHtml(final Context context, final Order order, final UserProfile profile, final String template) {
        Resources resources = context.getResources();

        // The order's display name is the fallback for {1}. When a customer is present, its full
        // name replaces it and its e-mail is used; mailtoTag stays empty if that e-mail is null.
        String synthesizedName = order.getDisplayName();
        Customer customer = order.getCustomer();
        // {4}: mailto link, {5}: email address
        String email = "";
        String mailtoTag = "";
        if (customer != null) {
            synthesizedName = customer.getFullName();
            email = customer.getEmailAddress();
            mailtoTag = email == null ? "" : "mailto:" + email;
        }

        String html = template.replace(PLACEHOLDER_0, resources.getString(R.string.order_details_email_receipt_title))
                .replace(PLACEHOLDER_1, htmlText(synthesizedName));

        html = fillConsultantTokens(order, html, email, mailtoTag);
        // Only the bare prefix is passed here, because fillOrderTokens appends the profile's
        // primary e-mail itself.
        html = fillOrderTokens(profile, html, "mailto:");

        // The confirmation number is preferred. Otherwise the first six GUID characters are
        // upper-cased, e.g. "a1b2c3d4" gives "A1B2C3". A GUID shorter than six characters, or none
        // at all, leaves {12} empty.
        String orderNumber = "";
        if (order.getConfirmationNumber() != null) {
            orderNumber = order.getConfirmationNumber();
        } else if (order.getOrderGuid() != null && order.getOrderGuid().length() >= 6) {
            orderNumber = order.getOrderGuid().substring(0, 6).toUpperCase();
        }

        //{12}: Order Number
        html = html.replace(PLACEHOLDER_12, htmlText(orderNumber));

        // A date of zero or less shows the not-available string. Otherwise the millisecond
        // timestamp is formatted as MM/dd/yyyy in the application locale.
        String orderDate = resources.getString(R.string.not_available);
        if (order.getOrderDate() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", TordeRioApplication.getLocale());
            orderDate = sdf.format(new Date(order.getOrderDate()));
        }
        //{13}: Order Date
        html = html.replace(PLACEHOLDER_13, orderDate);

        String itemRows = buildItemRows(order);
        //{14}: Items
        html = html.replace(PLACEHOLDER_14, itemRows);

        // calculateTotals stores each total under a neighbour's name; they are read here as the
        // order details' totals section reads them.
        OrderTotals totals = order.calculateTotals();
        //{15}: Discount
        html = html.replace(PLACEHOLDER_15, formatCurrency(totals.getTax()));
        // {15} takes the tax and {16} the shipping total, both always formatted. {17} shows this
        // credit value only when it is above zero and the no-value string otherwise.
        double credit = totals.getCredit();
        resources.getString(R.string.order_details_total_no_value);
        //{16}: Tax
        html = html.replace(PLACEHOLDER_16, formatCurrency(totals.getShipping()));
        double total = credit;
        String totalStr = resources.getString(R.string.order_details_total_no_value);
        if (total > 0) {
            totalStr = formatCurrency(total);
        }
        //{17}: Grand Total
        html = html.replace(PLACEHOLDER_17, totalStr);
        // {18} follows the same rule with the grand total, while {19} always shows the formatted
        // subtotal.
        String shipping = resources.getString(R.string.order_details_total_no_value);
        if (totals.getGrandTotal() > 0) {
            shipping = formatCurrency(totals.getGrandTotal());
        }
        //{18}: Shipping
        html = html.replace(PLACEHOLDER_18, shipping);
        //{19}: Invoice Total
        html = html.replace(PLACEHOLDER_19, formatCurrency(totals.getSubtotal()));

        //{20}: Year
        Calendar cal = Calendar.getInstance();
        // The year comes from the device's default calendar at build time.
        html = html.replace(PLACEHOLDER_20, Integer.toString(cal.get(Calendar.YEAR)));

        return html;
    }

}
