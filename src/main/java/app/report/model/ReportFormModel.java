/*
 * Holds two bindable strings and a fixed integer code for a data-binding form, and tells observers
 * when either string changes through its setter.
 */
package app.report.model;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

public class ReportFormModel extends BaseObservable {
    /**
     * Package-private and set only in the constructor; it has no setter and sends no notification.
     */
    int code;
    private String primary;

    /**
     * Goes through the setters, so each construction fires both property-change notifications.
     */
    public ReportFormModel(String primary, String secondary, int code) {
        setPrimary(primary);
        setSecondary(secondary);
        this.code = code;
    }

    private String secondary;

    @Bindable
    public String getPrimary() {
        return primary;
    }

    @Bindable
    public String getSecondary() {
        return secondary;
    }

    public int getCode() {
        return code;
    }

    /**
     * The ids passed to notifyPropertyChanged must match the generated binding ids, or bound views
     * refresh the wrong property.
     */
    public void setPrimary(String primary) {
        this.primary = primary;
        // generated binding id of the primary property
        notifyPropertyChanged(4);
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
        // generated binding id of the secondary property
        notifyPropertyChanged(1);
    }
}
