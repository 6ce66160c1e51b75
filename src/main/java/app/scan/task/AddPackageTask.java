/*
 * Adds a scanned carton to inventory. On success it records both its carton number and its
 * tracking number as added packages, then publishes the boolean outcome under a key built from the
 * class name and the carton number.
 */
package app.scan.task;

import android.content.Context;

import app.carton.model.Carton;

public class AddPackageTask extends PackageTask<Boolean, Void> {

    private Carton item;

    public AddPackageTask(Context context, Carton c) {
        this.item = c;
    }

    @Override
    public String getKey() {
        return AddPackageTask.class.getCanonicalName() + item.getCartonNumber();
    }

    @Override
    public void run() {

        boolean result = false;

        // The published result reflects only the inventory addition. The return values of the two
        // addPackage calls are ignored.
        if (getProductController().addPackageToInventory(item)) {
            result = true;
            getPackageController().addPackage(item.getCartonNumber());
            getPackageController().addPackage(item.getTrackingNumber());
        }

        getCallback().publish(getKey(), result);

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void cancel() {

    }
}
