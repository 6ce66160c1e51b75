package app.net.request;

import f.g0;

/**
 * Supplies the request body, and every BaseController subclass must provide it.
 */
public interface ConfigurationSource {

  g0 getBody();
}
