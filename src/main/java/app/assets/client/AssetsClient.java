/*
 * Fetches the asset catalog and the contents of arbitrary URLs for a logged-in user, returning
 * null when logged out or when a fetch or parse fails. Each method builds a request object, runs
 * it synchronously on the calling thread with OkHttp's execute, reads the body as a string, and
 * closes the body in a finally block. A 401 on the catalog call is raised as AuthException so the
 * calling task can refresh the token and retry.
 */
package app.assets.client;

import android.content.Context;
import android.util.Log;

import app.assets.AssetUtils;
import app.assets.model.AssetCatalog;
import app.assets.request.AssetsRequest;
import app.assets.request.NoCacheRequest;
import app.auth.model.AuthException;
import app.base.ContentResolverBase;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class AssetsClient extends ContentResolverBase {
    private static final String LOG_TAG = "a";

    public AssetsClient(Context context) {
        super(context);
    }

    /**
     * Returns null when logged out, on a non-2xx reply other than 401, on an I/O error and on
     * malformed JSON; only a 401 leaves as an exception.
     */
    public AssetCatalog fetchCatalog(String qualifier) throws AuthException {
        AssetCatalog assets = null;
        if (getRepository().isLoggedIn()) {
            AssetsRequest request = new AssetsRequest(getRepository());
            Response response = null;
            try {
                response = request.getBody();
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    try {
                        JSONArray array = new JSONArray(body);
                        // The qualifier is passed unchanged to AssetUtils.parseAssets; AssetsTask
                        // supplies a screen-density qualifier here.
                        assets = AssetUtils.parseAssets(array, qualifier);
                    } catch (JSONException exc) {
                        Log.e(LOG_TAG, "Error parsing Assets response:" + exc.getMessage(), exc);
                    }

                } else {
                    String msg = "response failed:" + response.code();
                    // Only 401 becomes AuthException, which AssetsTask catches to refresh the
                    // token; other failures fall through and assets stays null.
                    if (response.code() == 401) {
                        throw new AuthException();
                    }
                }
            } catch (IOException ioe) {
                Log.e(LOG_TAG, "Caught java.io.IOException", ioe);
            } finally {
                // Closing the body frees the OkHttp connection, and being in finally it also runs
                // when AuthException is thrown.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        return assets;
    }

    /**
     * Returns the raw body text of the given absolute URL, fetched with no-cache, or null when
     * logged out, when the url is null or empty, on a non-2xx reply or on an I/O error.
     */
    public String fetchUrl(String url) {
        String result = null;
        if (getRepository().isLoggedIn()) {
            NoCacheRequest request = new NoCacheRequest(url);
            Response response = null;
            try {
                response = request.getBody();
                // No request is built for an empty url
                if (response == null) {
                    return result;
                }
                if (response.isSuccessful()) {
                    result = response.body().string();
                } else {
                    String msg = "response failed:" + response.code();
                }
            } catch (IOException ioe) {
                Log.e(LOG_TAG, "Caught java.io.IOException", ioe);
            } finally {
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        return result;
    }

}
