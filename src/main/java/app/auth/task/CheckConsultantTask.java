/*
 * Reports whether the session can parse an API token for the given consultant id, sending true for
 * a non-null token and false otherwise. The session is fetched from the ServiceLocator at
 * construction. cancel sends null, and every instance shares one key whatever the id.
 */
package app.auth.task;

import agent.task.AbstractAgentTask;
import app.auth.model.OAuthToken;
import app.base.ServiceLocator;
import app.session.AppSession;

public class CheckConsultantTask extends AbstractAgentTask<Boolean, Void> {

    private final AppSession            authManager;
    private String                      consultantId;

    public CheckConsultantTask(String consultantId) {
        super();
        this.authManager = ServiceLocator.get(AppSession.class);
        this.consultantId = consultantId;
    }

    @Override
    public void run() {
        OAuthToken accessToken = authManager.parseApiToken(consultantId);
        Boolean accountExists = accessToken != null;
        getCallback().onResult(getKey(), accountExists);
    }

    @Override
    public void cancel() {
        getCallback().onResult(getKey(), null);
    }

    @Override
    public String getKey() {
        return CheckConsultantTask.class.getCanonicalName();
    }

    @Override
    public void onComplete() {
    }
}
