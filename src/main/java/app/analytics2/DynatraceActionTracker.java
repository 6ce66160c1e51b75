/*
 * Wraps one Dynatrace user action. The constructor opens it and tags it with environment and
 * consultant values, the report methods attach key/value pairs, and endAction closes it. Callers
 * call endAction after their last report, as reportWithInfo does in one step. reportResponse turns
 * an OkHttp response into several values under fixed keys.
 */
package app.analytics2;

import app.auth.model2.UserProfile;
import app.base.ServiceLocator;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.session.AppSession;
import plugin.registry.ConfigController;
import plugin.registry.PluginRegistry;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Response;

public class DynatraceActionTracker {

  public DTXAction action;

  /**
   * The action is entered first so that both tags below land on it, with "Action: " put before the
   * given name. The session and the environment registry come from global lookups, so both must be
   * registered before any tracker is built.
   */
  public DynatraceActionTracker(String ACTION_NAME) {
    AppSession session = ServiceLocator.get(AppSession.class);
    action = Dynatrace.enterAction("Action: " + ACTION_NAME);
    ConfigController configurationController = (EnvironmentRegistry) PluginRegistry
        .get("TordeRioConfigurationController", EnvironmentRegistry.class);
    UserProfile consultant = session.getConsultant();
    // The environment tag is added only when environment selection is on; otherwise only the
    // consultant's locale is reported.
    if (configurationController.isEnvironmentSelectionEnabled()) {
      EnvironmentConfig config = (EnvironmentConfig) configurationController.getEnvironment();
      action
          .reportValue("Environment: ", config.getName());
    }
    action.reportValue("ConsultantName: ", consultant.getLocale());
  }

  /**
   * Opens, reports and closes an action in one call. The event text is added only when it is
   * non-empty, under the same key as the info message. event must not be null, because isEmpty is
   * called on it after the action has been entered.
   */
  public static void reportWithInfo(String ACTION_NAME, String infoMessage, String event) {
    DynatraceActionTracker tracker = new DynatraceActionTracker(ACTION_NAME);
    tracker.reportValue("Additional info: ", infoMessage);
    if (!event.isEmpty()) {
      tracker.reportValue("Additional info: ", event);
    }
    tracker.endAction();
  }

  public void endAction() {
    action.leaveAction();
  }

  /**
   * The body is passed in as a string and reported as given. The Warning header is reported only
   * when present; the success flag, the status code and the body always follow under the key
   * "Response: ".
   */
  public void reportResponse(Response response, String bodyStr) {
    String warningHeaderValue;
    warningHeaderValue = response.header("Warning");
    if (warningHeaderValue != null) {
      action.reportValue("WarningHeader: ", warningHeaderValue);
    }
    action.reportValue("Response: ",
        "response.isSuccessful(): " + response.isSuccessful());
    action.reportValue("Response: ",
        "response.code(): " + response.code());
    action.reportValue("Response: ", "body(): " + bodyStr);
  }

  public void reportValue(String key, String value) {
    action.reportValue(key, value);
  }
}
