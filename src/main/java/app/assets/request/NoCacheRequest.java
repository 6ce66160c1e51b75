/*
 * Wraps a plain GET of an absolute URL that carries a Cache-Control: no-cache header and is
 * executed synchronously by getBody.
 */
package app.assets.request;

import android.text.TextUtils;

import app.net.request.BaseController;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class NoCacheRequest extends BaseController {
    private final Request request;

    public NoCacheRequest(String path) {
        // For a null or empty path the request stays null and getBody returns null, a case
        // AssetsClient.fetchUrl checks for.
        if (path != null && !TextUtils.isEmpty(path)) {
            Request.Builder builder =
                    new Request.Builder();
            // A non-empty string that OkHttp cannot read as an http or https URL makes url() throw
            // IllegalArgumentException in this constructor.
            builder.url(path);
            builder.addHeader("Cache-Control", "no-cache");

            request = builder.build();
        } else {
            request = null;
        }
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
