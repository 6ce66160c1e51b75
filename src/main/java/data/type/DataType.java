/*
 * Names four kinds of app data, each paired with a string resource. toString resolves that
 * resource through the application context on every call rather than storing the text.
 */
package data.type;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;

public enum DataType {
    CUSTOMER(R.string.data_type_customer),
    NOTES(R.string.data_type_note),
    REMINDER(R.string.data_type_reminder),
    ORDER(R.string.data_type_order);
    
    private int labelResId;

    private DataType(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public String toString() {
        return TordeRioApplication.getAppContext().getString(this.labelResId);
    }
}
