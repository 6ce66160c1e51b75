package app.product.task;

/**
 * A prechecking step to see if a product catalog version has ever been stored.
 */
public class SyncCheckTask extends BaseProductTask<Boolean, Void> {

    private String cachedTaskKey;

    /**
     * Create an instance of this task.
     */
    public SyncCheckTask() {
    }

    @Override
    public String getKey() {
        if (cachedTaskKey == null) {
            // Every instance sharing a controller class gets the same key.
            cachedTaskKey = SyncCheckTask.class.getCanonicalName() + getProductStore().getClass().getCanonicalName();
        }
        return cachedTaskKey;
    }

    @Override
    public void run() {
        // Reports only whether the repository holds a stored version, as a Boolean.
        getCallback().onCompletion(getKey(), getSyncStore().hasVersion());
    }

    @Override
    public void cancel() {
        // No need to do anything.
    }

    @Override
    public void onFinish() {
        // No need to do anything.
    }
}
