/*
 * Describes one report to generate, with its type code, optional date range, customer selection,
 * guest-order flag, customer name and output format, and passes it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the fields in the same fixed order,
 * with null dates sent as -1. On reading, type and format codes go through fromReportTypeCode and
 * fromFormatCode, so any value outside their known ranges comes back as -1. The label methods turn
 * the codes into string resources.
 */
package app.report.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.customers.model.Customer;
import com.torderio.marykayandroid.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportRequest implements Parcelable {

    private static final String TAG = ReportRequest.class.getSimpleName();

    /**
     * Returns 0, 1 or 2 unchanged and -1 for anything else; for example, a request of type 3 comes
     * back from a parcel with type -1.
     */
    public static int fromReportTypeCode(int code) {
        switch (code){
            case 0: return  0;
            case 1: return  1;
            case 2:return  2;
        }
        return -1;
    }

    /**
     * Keeps 0 and 1 and maps everything else to -1, so an unset format of -1 survives the round
     * trip.
     */
    public static int fromFormatCode(int code) {
        switch (code){
            case 0: return  0;
            case 1: return  1;
        }
        return -1;
    }
    private int reportType;
    private Date startDate;
    private Date endDate;
    private boolean includeAllCustomers;
    private ArrayList<String> customerGuids;
    private boolean includeGuestOrders;

    private String customerName;
    /**
     * Stays -1 until setFormat is called.
     */
    private int format = -1;


    public ReportRequest(int type) {
        this.reportType = type;
    }

    public String getCustomerName() {
        return customerName;
    }

    public ArrayList<String> getCustomerGuids() {
        return customerGuids;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getFormat() {
        return format;
    }

    /**
     * Format 0 gives the PDF label and every other value, the unset -1 included, gives the CSV
     * label; a null context gives an empty string.
     */
    public String getFormatLabel(Context context) {
        if (context == null) {
            return "";
        }
        if(getFormat() == 0) {
            return context.getString(R.string.reports_pdf_format_for_analytics);
        }else {
            return context.getString(R.string.reports_csv_format_for_analytics);
        }
    }

    public boolean isIncludeAllCustomers() {
        return includeAllCustomers;
    }

    public int getReportType() {
        return reportType;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Types 0 and 1 pick the sales labels; any other type, such as -1 or 3, falls through to the
     * inventory label.
     */
    public String getReportTypeLabel(Context context) {
        if (context == null) {
            return "";
        }
        if(getReportType() == 0) {
            return context.getString(R.string.reports_customer_sales_detail_type_for_analytics);
        }else if(getReportType() == 1){
            return context.getString(R.string.reports_customer_sales_summary_type_for_analytics);
        }else {
            return context.getString(R.string.reports_inventory_detail_type_for_analytics);
        }
    }

    public boolean isIncludeGuestOrders() {
        return includeGuestOrders;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * Replaces the guid list with one guid per customer in list order, keeping duplicates; a null
     * list leaves the earlier guids untouched, and a null element throws NullPointerException.
     */
    public void setCustomerGuids(List<Customer> customerList) {
        if (customerList != null){
            customerGuids = new ArrayList<>(customerList.size());
            for (Customer customer : customerList){
                customerGuids.add(customer.getCustomerGuid());
            }
        }
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setFormat(int format) {
        this.format = format;
    }


    public void setIncludeAllCustomers(boolean includeAllCustomers) {
        this.includeAllCustomers = includeAllCustomers;
    }

    public void setIncludeGuestOrders(boolean includeGuestOrders) {
        this.includeGuestOrders = includeGuestOrders;
    }


    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.reportType);
        // -1 stands for a null date, so a Date whose time is exactly -1 ms reads back as null.
        dest.writeLong(this.startDate != null ? startDate.getTime() : -1);
        dest.writeLong(this.endDate != null ? endDate.getTime() : -1);
        dest.writeByte(this.includeAllCustomers ? (byte) 1 : (byte) 0);
        dest.writeByte(this.includeGuestOrders ? (byte) 1 : (byte) 0);
        dest.writeString(this.customerName);
        // The constructor always reads into a new empty list, so after unparceling customerGuids
        // is never null, even if it was null when written.
        dest.writeList(this.customerGuids);
        dest.writeInt(this.format);
    }

    /**
     * Must read the values in exactly the order writeToParcel writes them; adding or reordering a
     * field on one side only shifts every later read.
     */
    protected ReportRequest(Parcel in) {
        // the debug strings built below are never written anywhere
        this.reportType = fromReportTypeCode(in.readInt());
        String reportTypeMessage = "mReportType:" + reportType;
        long tmpStartDate = in.readLong();
        this.startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);
        String startDateMessage = "mStartDate:" + startDate;
        long tmpEndDate = in.readLong();
        this.endDate = tmpEndDate == -1 ? null : new Date(tmpEndDate);
        String endDateMessage = "mEndDate:" + endDate;
        this.includeAllCustomers = in.readByte() != 0;
        String allCustomersMessage = "mIncludeAllCustomers:" + includeAllCustomers;
        this.includeGuestOrders = in.readByte() != 0;
        String guestOrdersMessage = "mIncludeGuestOrders:" + includeGuestOrders;
        this.customerName = in.readString();
        String customerNameMessage = "mCustomerNameString:" + customerName;
        this.customerGuids = new ArrayList<String>();
        in.readList(this.customerGuids, String.class.getClassLoader());
        String customerGuidsMessage = "mCustomerGuids:" + customerGuids;
        this.format = fromFormatCode(in.readInt());
        String formatMessage = "mFormat:" + format;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to size arrays of them.
     */
    public static final Parcelable.Creator<ReportRequest> CREATOR = new Parcelable.Creator<ReportRequest>() {
        @Override
        public ReportRequest createFromParcel(Parcel source) {
            return new ReportRequest(source);
        }

        @Override
        public ReportRequest[] newArray(int size) {
            return new ReportRequest[size];
        }
    };
}
