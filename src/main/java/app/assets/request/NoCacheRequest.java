package app.assets.request;

import android.text.TextUtils;

import app.net.request.BaseController;

import f.e0;
import f.g0;

import java.io.IOException;

public class NoCacheRequest extends BaseController {
    private final e0 request;

    public NoCacheRequest(String path) {
        // A null or empty path leaves request null, so getBody() returns null without a network
        // call.
        if (path != null && !TextUtils.isEmpty(path)) {
            e0.a_2 builder =
                    new e0.a_2();
            builder.n(path);
            // no-cache requires caches to revalidate with the server before serving a stored copy.
            builder.a("Cache-Control", "no-cache");

            request = builder.b();
        } else {
            request = null;
        }
    }

    @Override
    public g0 getBody() throws IOException {
        if (request != null) {
            return getHttpClient().a(request).h();
        }
        return null;
    }
}
