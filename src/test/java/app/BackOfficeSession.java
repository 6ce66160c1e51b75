package app;

import static org.junit.Assert.assertNotNull;

import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.Screens;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.task.AgentTask;
import app.base.ServiceLocator;
import app.session.AppSession;
import backoffice.Consultants;
import backoffice.SignIn;

/** The host of the data tests: a clean back office, the app's providers and a signed-in consultant. */
public final class BackOfficeSession {

    private BackOfficeSession() {
    }

    /** Starts the host and signs the first consultant in; returns its key. */
    public static String signIn() throws Exception {
        Screens.host();
        // a device has an ANDROID_ID; Robolectric's has none
        if (TordeRioApplication.deviceId == null) {
            TordeRioApplication.deviceId = "robolectric-device";
        }
        String key = Consultants.get().firstKey();
        assertNotNull(ServiceLocator.get(AppSession.class).parseApiToken(SignIn.get().issueCode(key)));
        return key;
    }

    /** Runs the task the way a screen does and returns what it delivers. */
    public static <R> R run(AgentTask<R, Void> task) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<R> value = new AtomicReference<>();
        ExecutionBuilder<R, Void> builder = AgentHub.prepareWithTag(BackOfficeSession.class, task);
        builder.onSuccess(new SimpleCallback<R, Void>() {
            @Override
            public void onResult(String key, R result) {
                value.set(result);
                done.set(true);
            }
        });
        builder.build();
        Screens.waitFor(done::get);
        return value.get();
    }
}
