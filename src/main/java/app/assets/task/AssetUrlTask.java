/*
 * Background task that fetches the contents of one URL through the AssetsClient from
 * ServiceLocator. It hands the string, or null when offline or on failure, to the callback under a
 * key built from class names.
 */
package app.assets.task;

import android.content.Context;

import agent.task.AbstractAgentTask;
import app.assets.client.AssetsClient;
import app.base.ServiceLocator;
import app.net.util.ConnectivityUtil;

public class AssetUrlTask extends AbstractAgentTask<String, Void> {
    private AssetsClient client;
    private Context context;
    private String url;
    private String cacheKey;

    public AssetUrlTask(Context context, String url) {
        // Keeping only the application context keeps the task from holding on to an Activity for
        // its lifetime.
        this.context = context.getApplicationContext();
        this.url = url;
        this.client = ServiceLocator.get(AssetsClient.class);
    }

    @Override
    public String getKey() {
        if (cacheKey == null && client != null) {
            // The key depends only on the two class names and not on the url, so every
            // AssetUrlTask shares one key; it stays null if the locator gave no client.
            cacheKey = AssetUrlTask.class.getCanonicalName() + client.getClass().getCanonicalName();
        }
        return cacheKey;
    }

    @Override
    public void run() {
        String result = null;
        if (ConnectivityUtil.isOnline(context)) {
            result = client.fetchUrl(url);
        }
        // The callback fires even when offline, with a null result.
        getCallback().onResult(getKey(), result);
    }

    @Override
    public void cancel() {
        //unsupported
    }

    @Override
    public void release() {

    }
}
