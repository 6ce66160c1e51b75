package app.account.task;

import org.json.JSONObject;

/**
 * Class responsible for loading an order JSON object for a key.
 */
public class FetchJsonTask extends ServiceBackedTask<JSONObject, Void> {
    private final String userId;
    private String cachedKey;

    /**
     * Constructor.
     *
     * @param userKey The user key.
     */
    public FetchJsonTask(String userKey) {
        super();
        userId = userKey;
    }

    @Override
    public String getKey() {
        // One key per user key, with the service class included; a null userId adds "null".
        if (cachedKey == null) {
            cachedKey=  FetchJsonTask.class.getCanonicalName()
                    + getService().getClass().getCanonicalName()
                    + userId;
        }
        return cachedKey;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void run() {
        // Do the work
        JSONObject order= getService().fetchOrderJson(userId);

        getCallback().onResult(getKey(), order);
    }
}
