/*
 * Assembles OkHttp requests for the app's back ends from an EnvironmentConfig and an AppSession. A
 * static factory fixes the base path, scheme, host, port and whether authorization is on. Callers
 * then set a resource path (appendPath or setResourcePath) or a whole URL (setUrl) and call
 * buildRequest. The first build turns scheme, host, port and path into an HttpUrl and caches it;
 * later builds reuse that URL and copy its path back into resourcePath. The same builder instance
 * therefore keeps producing the same URL once it has been built.
 */
package app.net.request;

import android.content.Context;
import android.text.TextUtils;

import app.config.environment.EnvironmentConfig;
import app.session.AppSession;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Creates a new instance of {@link Request.Builder} with the following fields already set:
 * <ul>
 * <li>Authorization header with the bearer token, unless authorization is disabled</li>
 * <li>Accept-Language header</li>
 * <li>Url</li>
 * </ul>
 */
// this builds a new Request.Builder, configured and
// ready for additional manipulation if necessary.
public class RequestBuilder {

  private final AppSession session;
  private final String basePath;
  private final HttpMethod defaultMethod;
  private String resourcePath;
  private String host;
  private String scheme;

  /**
   * Set by setUrl or by the first build; once non-null it is used instead of scheme, host, port
   * and resourcePath, so changing those after a build does not change the URL.
   */
  private HttpUrl cachedUrl;
  // Overrides the default method when the authorization header is built.
  private HttpMethod method;
  /**
   * Defaults to true; newUnauthenticatedRequest and newTokenRequest turn it off, and then no
   * Authorization header is added.
   */
  private boolean authEnabled = true;
  private long timestamp;
  /**
   * When non-empty, replaces host as the host name handed to buildAuthorizationHeader.
   */
  private String tokenOverride;
  /**
   * When non-empty, replaces the normalized resource path handed to buildAuthorizationHeader.
   */
  private String authorizationOverride;
  private int pageSize;

  private RequestBuilder(String basePath, AppSession session, HttpMethod defaultMethod) {
    this.basePath = basePath;
    this.session = session;
    this.defaultMethod = defaultMethod;
  }

  public static RequestBuilder newRequest(
      AppSession s, EnvironmentConfig c, HttpMethod m) {

    RequestBuilder b;

    b = new RequestBuilder(c.getServerBaseApiPath(), s, m);
    b.setScheme(c.getServerScheme());
    b.setHost(c.getServerHost());
    // The configured port is stored through setPageSize; the URL and the header builder both use it.
    b.setPageSize(c.getAuthPort());

    return b;
  }

  public static RequestBuilder newVersionTwoRequest(
      AppSession s, EnvironmentConfig c, HttpMethod m) {

    RequestBuilder b;

    // String.replace changes every occurrence, so a base path like /api/v1/ becomes /api/v2/, and
    // any other "v1" in the path changes too.
    b = new RequestBuilder(c.getServerBaseApiPath().replace("v1", "v2"), s, m);
    b.setScheme(c.getServerScheme());
    b.setHost(c.getServerHost());
    b.setPageSize(c.getAuthPort());

    return b;
  }

  public static RequestBuilder newUnauthenticatedRequest(
      AppSession s, EnvironmentConfig c, HttpMethod m) {

    RequestBuilder b;

    b = new RequestBuilder(c.getPublicBaseApiPath(), s, m);
    b.setScheme(c.getScheme());
    b.setHost(c.getHost());
    b.setPageSize(c.getPublicPort());
    b.setAuthEnabled(false);

    return b;
  }

  /**
   * Connects to the inventory scheme, host and port. The header is built for the server host and
   * the fixed /BRsaml/ resource, with GET whatever m was passed.
   */
  public static RequestBuilder newSamlRequest(
      AppSession s, EnvironmentConfig c, HttpMethod m) {

    RequestBuilder b;

    b = new RequestBuilder(c.getServerBaseApiPath(), s, m);
    b.setScheme(c.getInventoryScheme());
    b.setHost(c.getInventoryHost());
    b.setTokenOverride(c.getServerHost());
    b.setAuthorizationOverride("/BRsaml/");
    b.setMethod(HttpMethod.GET);
    b.setPageSize(c.getInventoryPort());

    return b;
  }

  public static RequestBuilder newTokenRequest(
      AppSession s, EnvironmentConfig c, HttpMethod m) {

    RequestBuilder b;

    b = new RequestBuilder(c.getProtectPayBasePath(), s, m);
    b.setScheme(c.getProtectPayScheme());
    b.setHost(c.getProtectPayHost());
    b.setPageSize(c.getProtectPayPort());
    b.setAuthEnabled(false);

    return b;
  }

  /**
   * The result is "Bearer " followed by the session's current access token string.
   */
  public static String buildAuthorizationHeader(
      AppSession session, HttpMethod method, String hostName, int port, long timestamp,
    String resource) {

    return "Bearer " + session.getAccessToken().getAccessToken();
  }

  private HttpUrl buildUrl() {

    return this.newUrlBuilder().build();
  }

  private static String getAcceptLanguage(Context context) {

    return LocaleHelper.getApiLocaleCode(context);
  }

  /**
   * This method takes a URL and uses the second parameter to retrieve the part of the URL that is
   * exclusively resource path and no other part of the URL.
   */
  private void setPathFromUrl(String url, HttpUrl httpUrl) {

    String path = url.substring(url.indexOf(httpUrl.encodedPath()));
    setResourcePath(path);
  }

  public RequestBuilder appendPath(String path) {

    // Replaces rather than extends any earlier path, as each call sets basePath + path. No slash
    // is added between them, so "/api/v1/" + "users" gives "/api/v1/users" but "/api/v1" + "users"
    // gives "/api/v1users".
    String fullPath = this.basePath + path;
    this.setResourcePath(fullPath);
    return this;
  }

  public RequestBuilder setTokenOverride(String tokenOverride) {

    this.tokenOverride = tokenOverride;
    return this;
  }

  public RequestBuilder setPageSize(int pageSize) {

    this.pageSize = pageSize;
    return this;
  }

  public RequestBuilder setMethod(HttpMethod method) {

    this.method = method;
    return this;
  }

  public RequestBuilder setAuthorizationOverride(String authorizationOverride) {

    this.authorizationOverride = authorizationOverride;
    return this;
  }

  /**
   * @return {@link Request.Builder} with the URL and the headers set.
   */
  public Request.Builder buildRequest() {

    String url;
    Request.Builder b;

    // A cached URL wins, and its path is copied back into resourcePath so the header's resource
    // matches the URL actually sent.
    if (this.cachedUrl != null) {
      url = this.cachedUrl.toString();
      setPathFromUrl(url, this.cachedUrl);
    } else {
      // The first build derives and caches the URL; this throws IllegalStateException if no
      // resource path was set.
      this.cachedUrl = this.buildUrl();
      url = this.cachedUrl.toString();
    }

    b = new Request.Builder();
    b.url(url);

    if (this.authEnabled) {
      // Prefixing an absolute URL lets HttpUrl.parse normalize and percent-encode the bare path,
      // and replaceFirst then strips the prefix. For example, /api/v1/a b becomes /api/v1/a%20b.
      final String baseUrl = "http://www.emehcsymmudyakyram.com";
      String resources = HttpUrl.parse(baseUrl + resourcePath).toString();
      resources = resources.replaceFirst(baseUrl, "");
      final String host = this.host;
      final String hostName = !TextUtils.isEmpty(this.tokenOverride) ? this.tokenOverride : host;
      final String resource = !TextUtils.isEmpty(this.authorizationOverride)
          ? this.authorizationOverride : resources;
      final int port = this.pageSize;
      final long time = this.timestamp;
      final AppSession session = this.session;
      final HttpMethod defaultMethod = this.defaultMethod;
      // An explicit setMethod, as in newSamlRequest, beats the method passed to the factory.
      final HttpMethod method = this.method != null ? this.method : defaultMethod;
      String auth = buildAuthorizationHeader(session, method, hostName, port, time, resource);
      b.addHeader("Authorization", auth);
    }

    // This header is added even when auth is off, so the session and its Context must be non-null
    // for every request.
    b.addHeader("Accept-Language", getAcceptLanguage(this.session.getContext()));

    return b;
  }

  /**
   * Creates an {@code HttpUrl.Builder} from the scheme, the host and the resource path split
   * into its segments.
   *
   * @return {@code HttpUrl.Builder}
   * @throws IllegalStateException if no resource path is set
   */
  public HttpUrl.Builder newUrlBuilder() {

    if (this.resourcePath == null) {
      throw new IllegalStateException(
          "Resource Uri must be set before creating URL builder");
    }

    HttpUrl.Builder b;
    String[] pathSegments;

    b = new HttpUrl.Builder();
    b.scheme(this.scheme);
    b.host(this.host);
    b.port(this.pageSize);

    // String.split drops trailing empty strings, so "/api/v1/users/" yields "", "api", "v1",
    // "users" and the trailing slash does not reach the URL. addPathSegment percent-encodes each
    // piece.
    pathSegments = this.resourcePath.split("/");

    for (String segment : pathSegments) {
      b.addPathSegment(segment);
    }

    return b;
  }

  /**
   * Same as {@link RequestBuilder#buildRequest()}.
   */
  public Request.Builder buildRequestFresh() {

    String url;
    Request.Builder b;

    if (this.cachedUrl != null) {
      url = this.cachedUrl.toString();
      setPathFromUrl(url, this.cachedUrl);
    } else {
      this.cachedUrl = this.buildUrl();
      url = this.cachedUrl.toString();
    }

    b = new Request.Builder();
    b.url(url);

    if (this.authEnabled) {
      final String baseUrl = "http://www.emehcsymmudyakyram.com";
      String resources = HttpUrl.parse(baseUrl + resourcePath).toString();
      resources = resources.replaceFirst(baseUrl, "");
      final String host = this.host;
      final String hostName = !TextUtils.isEmpty(this.tokenOverride) ? this.tokenOverride : host;
      final String resource = !TextUtils.isEmpty(this.authorizationOverride)
          ? this.authorizationOverride : resources;
      final int port = this.pageSize;
      final long time = this.timestamp;
      final AppSession session = this.session;
      final HttpMethod defaultMethod = this.defaultMethod;
      final HttpMethod method = this.method != null ? this.method : defaultMethod;
      String auth = buildAuthorizationHeader(session, method, hostName, port, time, resource);
      b.addHeader("Authorization", auth);
    }

    b.addHeader("Accept-Language", getAcceptLanguage(this.session.getContext()));

    return b;
  }

  /**
   * Overrides scheme, host, port and resource path at build time, and its path, with any query,
   * becomes the resource path.
   */
  public RequestBuilder setUrl(HttpUrl url) {

    this.cachedUrl = url;
    return this;
  }

  public RequestBuilder setAuthEnabled(boolean enabled) {

    this.authEnabled = enabled;
    return this;
  }

  /**
   * Has no effect once cachedUrl is set, because each build overwrites it from that URL.
   */
  public RequestBuilder setResourcePath(String resource) {

    this.resourcePath = resource;
    return this;
  }

  public RequestBuilder setHost(String host) {

    this.host = host;
    return this;
  }

  public RequestBuilder setScheme(String scheme) {

    this.scheme = scheme;
    return this;
  }
}
