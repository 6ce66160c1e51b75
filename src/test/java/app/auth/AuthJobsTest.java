/*
 * Tests the sign-in session tasks by running them through AgentHub against a locally started back
 * office that is reset before each test. setUp gives the Robolectric device an ANDROID_ID and
 * copies it into TordeRioApplication.deviceId. It also resets the session store's encryption and
 * looks up AppSession and the first consultant key. The run helper builds a task tagged with the
 * test, idles the main looper until the callback fires and returns the result. Most tests sign in
 * first through the code exchange and then run a task that depends on the stored token.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.task.AgentTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.model.OAuthToken;
import app.auth.task.AuthenticatedTask;
import app.auth.task.CheckConsultantTask;
import app.auth.task.HasAccountTask;
import app.auth.task2.ConsultantAuthTask;
import app.auth.task2.ConsultantCheckTask;
import app.auth.task3.SubscriptionCheckTask;
import app.base.ServiceLocator;
import app.config.environment.EnvironmentRegistry;
import app.prefs.AppPreferences;
import app.session.AppSession;
import app.session.SessionStore;
import app.session2.Session;
import backoffice.BackOffice;
import backoffice.Consultants;
import backoffice.SignIn;
import com.torderio.marykayandroid.application.TordeRioApplication;
import plugin.registry.PluginRegistry;

/** Jobs of the sign-in session, run through AgentHub against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    private Context app;
    private AppSession session;
    private String key;

    @Before
    public void setUp() throws Exception {
        BackOffice.start();
        // Reset right after start, so each test begins with fresh back office data.
        BackOffice.reset();
        app = RuntimeEnvironment.getApplication();
        // A phone has an ANDROID_ID, which sign-in sends as device_id; Robolectric's device has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Read back from Settings, so deviceId holds exactly the stored value.
        TordeRioApplication.deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        new SessionStore(app).resetEncryption();
        session = ServiceLocator.get(AppSession.class);
        key = Consultants.get().firstKey();
    }

    private <R> R run(AgentTask<R, Void> task) throws InterruptedException {
        // The result is boxed in an array so a null result can be told apart from no callback yet.
        final AtomicReference<Object[]> box = new AtomicReference<>();
        AgentHub.prepareWithTag(this, task).onSuccess(new SimpleCallback<R, Void>() {
            @Override
            public void onResult(String k, R result) {
                box.set(new Object[]{result});
            }
        }).build();
        // Up to 1000 rounds of 10 ms, about ten seconds, before the "no result" assertion fails.
        for (int i = 0; i < 1000 && box.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no result", box.get() != null);
        @SuppressWarnings("unchecked") R result = (R) box.get()[0];
        return result;
    }

    /** The profile check as the sync starts it. */
    private AuthenticatedTask<Boolean, Void> profileCheck() {
        // The tests below expect this wrapper to replace an expired or soon-expiring token before
        // the inner check runs, and to report AUTH_FAILURE when it cannot.
        return new AuthenticatedTask<Boolean, Void>(app, session, new app.auth.task3.AuthCheckTask(app));
    }

    private void signIn() throws InterruptedException {
        // issueCode gives a code for the consultant that CheckConsultantTask exchanges, returning
        // true on success.
        assertTrue(run(new CheckConsultantTask(SignIn.get().issueCode(key))));
    }

    @Test
    public void signInExchangesTheCodeForAStoredToken() throws Exception {
        // An unknown code and a null code both give false and leave the session signed out.
        assertFalse(run(new CheckConsultantTask("not-a-code")));
        // a redirect that carries an error and no code
        assertFalse(run(new CheckConsultantTask(null)));
        assertFalse(session.isLoggedIn());

        signIn();
        assertEquals(key, session.getAccessToken().getConsultantKey());
        assertTrue(run(new HasAccountTask(session)));
    }

    @Test
    public void expiredTokenIsRefreshedAndARefusedRefreshFails() throws Exception {
        // A lifetime of 0 makes the issued token expire at once. It is then set back to 3600 so
        // the refreshed token stays valid.
        SignIn.get().setTokenLifetimeSeconds(0);
        signIn();
        SignIn.get().setTokenLifetimeSeconds(3600);
        String expired = session.getAccessToken().getAccessToken();
        // The 5 ms sleep puts the token's expiry strictly in the past.
        Thread.sleep(5);
        AuthResult<Boolean> refreshed = run(profileCheck());
        assertEquals(AuthStatus.AUTH_OK, refreshed.getStatus());
        assertTrue(refreshed.getResult());
        // A different access token shows that the refresh replaced the stored one.
        assertNotEquals(expired, session.getAccessToken().getAccessToken());

        SignIn.get().setTokenLifetimeSeconds(0);
        signIn();
        // With refresh tokens revoked the refresh is refused, so the check gives AUTH_FAILURE and
        // a null result.
        SignIn.get().revokeRefreshTokens(key);
        Thread.sleep(5);
        AuthResult<Boolean> refused = run(profileCheck());
        assertEquals(AuthStatus.AUTH_FAILURE, refused.getStatus());
        assertNull(refused.getResult());
    }

    @Test
    public void tokenExpiringWithinMinutesIsRefreshedBeforeUse() throws Exception {
        // A 200-second token is still valid, yet the check must refresh it first, which the
        // changed token below shows.
        SignIn.get().setTokenLifetimeSeconds(200);
        signIn();
        SignIn.get().setTokenLifetimeSeconds(3600);
        String expiring = session.getAccessToken().getAccessToken();
        assertEquals(AuthStatus.AUTH_OK, run(profileCheck()).getStatus());
        assertNotEquals(expiring, session.getAccessToken().getAccessToken());
    }

    @Test
    public void expiredTokenWithoutARefreshTokenFails() throws Exception {
        SignIn.get().setTokenLifetimeSeconds(0);
        signIn();
        OAuthToken stored = session.getAccessToken();
        // Storing the token again without its refresh token leaves an expired token that cannot be
        // renewed.
        stored.setRefreshToken(null);
        new SessionStore(app).storeApiToken(stored);
        AuthResult<Boolean> result = run(profileCheck());
        assertEquals(AuthStatus.AUTH_FAILURE, result.getStatus());
    }

    @Test
    public void consultantProfileIsFetchedAndStored() throws Exception {
        signIn();
        AuthResult<Boolean> result = run(profileCheck());
        assertEquals(AuthStatus.AUTH_OK, result.getStatus());
        assertTrue(result.getResult());
        // After the profile check, the stored consultant's getLocale returns the value the back
        // office holds for that consultant.
        assertEquals("US0001001", session.getConsultant().getLocale());
    }

    @Test
    public void subscriptionIsNotActiveUntilTheBackOfficeSaysSo() throws Exception {
        signIn();
        // The profile is fetched first, as in the referral test, before the subscription task
        // runs.
        run(profileCheck());
        // Both the task result and the stored preference stay false until the back office marks
        // the subscription active.
        assertFalse(run(new SubscriptionCheckTask(app)).getResult());
        assertFalse(AppPreferences.isHasActiveSubscriptionStatus(app));

        Consultants.get().setSubscriptionActive("US0001001", true);
        assertTrue(run(new SubscriptionCheckTask(app)).getResult());
        assertTrue(AppPreferences.isHasActiveSubscriptionStatus(app));
    }

    @Test
    public void pendingTermsLeadToTheTermsPageUntilAccepted() throws Exception {
        signIn();
        Session pending = run(new ConsultantAuthTask(app)).getResult();
        assertTrue(pending.isLoggedIn());
        // While terms are pending, the session's token holds the URL of the terms page served by
        // the local back office on its port.
        assertEquals("http://127.0.0.1:" + BackOffice.PORT + "/assets/terms.html", pending.getToken());

        AuthResult<Boolean> accepted = run(new ConsultantCheckTask(app));
        assertEquals(AuthStatus.AUTH_OK, accepted.getStatus());
        assertTrue(accepted.getResult());
        // Once ConsultantCheckTask has accepted the terms, ConsultantAuthTask no longer reports a
        // pending session.
        assertFalse(run(new ConsultantAuthTask(app)).getResult().isLoggedIn());
    }

    @Test
    public void pinIsHashedVerifiedChangedAndCleared() {
        SessionStore store = new SessionStore(app);
        // A fresh store has no PIN. Storing a new PIN replaces the old one, so the old PIN stops
        // verifying, and clearing makes the last PIN fail too.
        assertTrue(store.isLoginPinMissing());
        assertTrue(store.storeLoginPin("1234".toCharArray()));
        assertTrue(store.verifyLoginPin("1234".toCharArray()));
        assertFalse(store.verifyLoginPin("4321".toCharArray()));

        assertTrue(store.storeLoginPin("5678".toCharArray()));
        assertFalse(store.verifyLoginPin("1234".toCharArray()));
        assertTrue(store.verifyLoginPin("5678".toCharArray()));

        store.clearLoginPin();
        assertTrue(store.isLoginPinMissing());
        assertFalse(store.verifyLoginPin("5678".toCharArray()));
    }

    @Test
    public void referralIsPostedForTheSignedInConsultant() throws Exception {
        signIn();
        run(profileCheck());
        AuthResult<Boolean> result = run(new app.auth.task4.AuthCheckTask("friend@example.com"));
        assertEquals(AuthStatus.AUTH_OK, result.getStatus());
        assertTrue(result.getResult());
        // The referral reaches the back office with the given email under RefereeEmailAddress.
        assertEquals("friend@example.com", Consultants.get().referrals().get(0).get("RefereeEmailAddress").getAsString());
    }

    @Test
    public void switchingEnvironmentWipesTheSession() throws Exception {
        signIn();
        // The registry is looked up by name in PluginRegistry. setEnvironment with id 2 switches
        // the active plugin and notifies its listeners, and the test expects the session to be
        // signed out afterwards.
        EnvironmentRegistry environments =
                PluginRegistry.get("TordeRioConfigurationController", EnvironmentRegistry.class);
        environments.setEnvironment(2);
        assertEquals(2, environments.getEnvironment().getId());
        assertFalse(session.isLoggedIn());
    }
}
