/*
 * Base for network controllers that act as a ConfigurationSource. The constructor fetches the
 * shared OkHttpClient from ServiceLocator once and keeps it for getHttpClient.
 * getConfigurationController resolves the environment configuration from PluginRegistry by a fixed
 * key and the EnvironmentRegistry class, then casts it to EnvironmentConfig.
 */
package app.net.request;

import app.base.ServiceLocator;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import okhttp3.OkHttpClient;
import plugin.registry.PluginRegistry;

public abstract class BaseController
    implements ConfigurationSource {

  private OkHttpClient httpClient;

  public BaseController() {

    httpClient = ServiceLocator.get(OkHttpClient.class);
  }

  protected EnvironmentConfig getConfigurationController() {

    Class configControllerClass = EnvironmentRegistry.class;
    String configControllerImplKey = "TordeRioConfigurationController";
    return (EnvironmentConfig) PluginRegistry.resolveModel(configControllerImplKey, configControllerClass);
  }

  protected OkHttpClient getHttpClient() {

    return httpClient;
  }

}
