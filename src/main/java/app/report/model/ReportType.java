/*
 * Enumerates the report kinds, each with a numeric code and string resources for its title and
 * description, and maps a code back to a constant.
 */
package app.report.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torderio.marykayandroid.R;

public enum ReportType {

    CUSTOMER_SALES_DETAIL(0, R.string.reports_customer_sales_detail, R.string.reports_detail_customer_sales_detail),
    CUSTOMER_SALES_SUMMARY(1, R.string.reports_customer_sales_summary, R.string.reports_detail_customer_sales_summary),
    INVENTORY_DETAIL(2, R.string.reports_inventory_detail, R.string.reports_detail_inventory_detail),
    /**
     * Codes 0 to 2 match the values ReportRequest.fromReportTypeCode keeps; code 3 falls outside
     * that range and becomes -1 once a request crosses a parcel.
     */
    RETINIZATION_DASHBOARD(3, R.string.reports_retinization_title, R.string.reports_retinization_detail);

    private int code;
    private int titleRes;
    private int descriptionRes;

    ReportType(int code, int titleRes, int descriptionRes) {
        this.code = code;
        // debug string, never written anywhere
        String message = "in setting type :" + this.code;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }

    /**
     * Codes 0, 1 and 3 map to their own constants; every other code yields
     * INVENTORY_DETAIL.
     */
    public static ReportType fromCode(int code) {
        // For example, the -1 an unparceled request can carry maps to INVENTORY_DETAIL.
        switch (code) {
            case 0:
                return CUSTOMER_SALES_DETAIL;
            case 1:
                return CUSTOMER_SALES_SUMMARY;
            case 3:
                return RETINIZATION_DASHBOARD;
            default:
                return INVENTORY_DETAIL;
        }
    }

    public String getDescription(@NonNull Context context) {
        return context != null ? context.getResources().getString(descriptionRes) : null;
    }

    public String getTitle(@NonNull Context context) { return context != null ? context.getResources().getString(titleRes) : null; }

    public int getCode() {
        return code;
    }
}
