/*
 * Shows the splash screen, sizes its central circle to the screen and, once that circle is
 * attached to the window, decides where the user goes next. The decision uses connectivity, the
 * sync repository's login and token-expiry state, and two background tasks run through AgentHub: a
 * has-account check and a consultant authorization check. Depending on the outcome it posts a
 * delayed login or PIN launch on the main handler, or starts the terms screen with the session
 * token at once. The two posted launch runnables are removed in onDestroy.
 */
package com.torderio.marykayandroid.splash.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.session.SessionStore;
import app.auth.task.HasAccountTask;
import app.session2.Session;
import app.auth.task2.ConsultantAuthTask;
import app.net.util.ConnectivityUtil;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.pin.ui.PinActivity;
import com.torderio.marykayandroid.terms.ui.TermsAndConditionsActivity;

public class SplashFragment extends BaseFragment {

    private static final String TAG = SplashFragment.class.getSimpleName();

    public SplashFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        getAppSettings().trackState("Splash");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.splash_fragment, container, false /* attachBoolean */);
        sizeBigCircle(root);
        ImageView bigCircle = root.findViewById(R.id.splash_big_circle);
        // Routing starts when the circle is attached to the window, not in onCreateView; each
        // attach runs routeNextScreen again.
        bigCircle.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                routeNextScreen();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the no-op runnable is removed here; a posted PIN or login launch stays queued
        // across onStop until onDestroy.
        cancelPendingDelay();
    }

    @Override
    public void onDestroy() {
        // Drops a pending PIN or login launch so it cannot call getActivity() after the fragment is gone.
        getMainHandler().removeCallbacks(openPinRunnable);
        getMainHandler().removeCallbacks(goToLoginRunnable);
        super.onDestroy();
    }

    private void cancelPendingDelay() {
        getMainHandler().removeCallbacks(noOpRunnable);
    }

    private void sizeBigCircle(View root){
        ImageView bigCircle = root.findViewById(R.id.splash_big_circle);
        int sizeAdjust;
        // Portrait with a screen no wider than it is tall uses the larger ratio
        boolean flag = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                && getScreenWidth() <= getScreenHeight();
        if (flag){
            // Portrait-like case, e.g. width 1080: 1080 * 0.6060606 = 654.5, truncated by the cast
            // to 654 px for both sides.
            sizeAdjust = (int) (getScreenWidth() * 0.6060606060606061);
        }else{
            // Landscape or wide case uses 6/21 (about 0.2857), e.g. width 1920 gives 548.57,
            // truncated to 548 px.
            sizeAdjust = (int) (getScreenWidth() * ((double)6/21));
        }
        // The cast requires the circle's parent to be a FrameLayout; any other parent makes this
        // throw ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bigCircle.getLayoutParams();
        layoutParams.height = sizeAdjust;
        layoutParams.width = sizeAdjust;
        bigCircle.setLayoutParams(layoutParams);
    }

    /**
     * Passes whether the PIN is missing as PinActivity's create-PIN flag. The splash activity is
     * finished so Back does not return to it.
     */
    private final Runnable openPinRunnable = new Runnable() {
        @Override
        public void run() {
            SessionStore sessionStore = new SessionStore(getActivity().getApplicationContext());
            boolean existingLogin = sessionStore.isLoginPinMissing();
            Intent intent = PinActivity.newIntent(getActivity(), existingLogin, false, false);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            getActivity().finish();
        }
    };

    /**
     * Does nothing; only removed from the handler in onStop.
     */
    private final Runnable noOpRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    private void routeNextScreen() {

        // Routing table: offline and logged out, or online and logged out, goes to login after a
        // delay; offline and logged in goes to PIN after a delay; online and logged in runs the
        // authorization check if the token is still valid, otherwise the has-account check first.
        if (!ConnectivityUtil.isConnected(getActivity().getApplicationContext())) {
            if (!getSyncRepository().isLoggedIn()) {
                goToNextScreenDelayed();
            } else {
                openPinDelayed();
            }
        } else {
            if (!getSyncRepository().isLoggedIn()) {
                goToNextScreenDelayed();
            } else {
                if (!getSyncRepository().isTokenExpired()) {
                    checkAuthorization();
                } else {
                    verifyPin();
                }
            }
        }
    }

    private void verifyPin() {
        // The has-account result goes to authCallback: true continues to the authorization check,
        // false to the delayed login.
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new HasAccountTask(getSyncRepository()));
        builder.onSuccess(authCallback);
        builder.setCacheable(true);
        builder.build();
    }

    private final Runnable goToLoginRunnable = new Runnable() {
        @Override
        public void run() {
            goToLogin();
        }
    };

    /**
     * Both delayed routes wait 1500 ms on the main handler, so the splash stays visible for at
     * least that long.
     */
    private void goToNextScreenDelayed() {
        getMainHandler().postDelayed(goToLoginRunnable, 1500L);
    }

    private void openPinDelayed() {
        getMainHandler().postDelayed(openPinRunnable, 1500L);
    }

    private final Callback<Boolean, Void> authCallback = new Callback<Boolean, Void>() {

        @Override
        public void onResult(String tag, Boolean result) {
            // The Boolean is unboxed here, so a null result would throw NullPointerException.
            if (result) {
                checkAuthorization();
            } else {
                goToNextScreenDelayed();
            }
        }
    };

    private void checkAuthorization() {
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ConsultantAuthTask(getContext()));
        builder.onSuccess(new SimpleCallback<AuthResult<Session>, Void>() {
            @Override
            public void onResult(String tag, AuthResult<Session> result) {
                // AUTH_OK with a session that is not logged in goes to the delayed PIN screen; a
                // logged-in session opens terms right away with its token as the URL and finishes
                // the splash. Any other status falls back to the delayed login.
                if (result.getStatus() == AuthStatus.AUTH_OK) {
                    if (!result.getResult().isLoggedIn()) {
                        openPinDelayed();
                    } else {
                        Intent intent = TermsAndConditionsActivity.createIntent(getActivity(), result.getResult().getToken());
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                } else {
                    goToNextScreenDelayed();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }
}
