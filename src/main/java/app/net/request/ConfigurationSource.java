/*
 * Contract for fetching an OkHttp Response, which may fail with IOException.
 */
package app.net.request;

import java.io.IOException;

import okhttp3.Response;

public interface ConfigurationSource {

  Response getBody() throws IOException;
}
