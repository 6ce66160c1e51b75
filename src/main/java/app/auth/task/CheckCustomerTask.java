/*
 * Reports whether the session holds device defaults for the given customer id, sending true when
 * getDeviceConfig returns non-null and false otherwise. The session is fetched from the
 * ServiceLocator at construction. cancel sends null, and every instance shares one key whatever
 * the id.
 */
package app.auth.task;

import agent.task.AbstractAgentTask;
import app.auth.model.AuthDefaults;
import app.base.ServiceLocator;
import app.session.AppSession;

public class CheckCustomerTask extends AbstractAgentTask<Boolean, Void> {

    private final AppSession            authManager;
    private String                      customerId;

    public CheckCustomerTask(String customerId) {
        super();
        this.authManager = ServiceLocator.get(AppSession.class);
        this.customerId = customerId;
    }

    @Override
    public void run() {
        AuthDefaults authDefaults = authManager.getDeviceConfig(customerId);
        Boolean accountExists = authDefaults != null;
        getCallback().onResult(getKey(), accountExists);
    }

    @Override
    public void cancel() {
        getCallback().onResult(getKey(), null);
    }

    @Override
    public String getKey() {
        return CheckCustomerTask.class.getCanonicalName();
    }

    @Override
    public void onComplete() {
    }
}
