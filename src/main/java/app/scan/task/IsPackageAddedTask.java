/*
 * Checks whether a package id is recorded as added to inventory and publishes that boolean under a
 * key built from the class name and the id.
 */
package app.scan.task;

public class IsPackageAddedTask extends PackageTask<Boolean, Void> {

    private String packageId;

    public IsPackageAddedTask(String packageId) {
        this.packageId = packageId;
    }

    @Override
    public String getKey() {
        return IsPackageAddedTask.class.getCanonicalName() + packageId;
    }

    @Override
    public void run() {

        boolean result = getPackageController().isPackageAdded(packageId);

        getCallback().publish(getKey(), result);

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void cancel() {

    }
}
