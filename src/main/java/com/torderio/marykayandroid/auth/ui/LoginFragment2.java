/*
 * Hosts a web authorization page in a WebView and runs the login flow around it. onCreate builds
 * the authorize URL from the environment configuration. onCreateView loads that URL behind a heart
 * loading animation. The WebViewClient then reveals the page, or hides it and shows the offline
 * dialog on errors. When navigation reaches the configured redirect URI, the "code" query value
 * goes to CheckCustomerTask under a one-time cache key, and loginCallback calls notifyHostSave.
 * onLoginRequested runs ConsultantAuthTask, or skips it when offline, and routes to the PIN, home
 * or terms screen. The flags loadingShown, codeReceived, loadError and urlOverridden are shared
 * between the client callbacks and loadAuthPage.
 */
package com.torderio.marykayandroid.auth.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cocosw.bottomsheet.BottomSheet;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.session.SessionStore;
import app.auth.task.CheckCustomerTask;
import app.config.environment.EnvironmentRegistry;
import app.session2.Session;
import app.auth.task2.ConsultantAuthTask;
import app.net.request.LocaleHelper;
import app.net.util.ConnectivityUtil;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import plugin.registry.PluginRegistry;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.home.ui.HomeActivity;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.pin.ui.PinActivity;
import com.torderio.marykayandroid.terms.ui.TermsAndConditionsActivity;

import okhttp3.HttpUrl;

public class LoginFragment2 extends BaseFragment {

    private static final String TAG = LoginFragment2.class.getSimpleName();

    /**
     * Canonical class name plus a suffix, so the cached CheckCustomerTask result has a key
     * specific to this fragment. exchangeAuthCode writes under this key and onActivityCreated
     * reads it back.
     */
    private static final String ONE_TIME_AUTH_KEY = LoginFragment2.class.getCanonicalName() + ".oneTimeAuthentication";

    /**
     * True from the start of a load in loadAuthPage until the page finishes, fails or the redirect
     * is rejected. While true, further loadAuthPage calls return early.
     */
    private boolean loadingShown = false;
    /**
     * Set once navigation hits the redirect URI, so onPageFinished does not reveal the WebView
     * while the code is being exchanged.
     */
    private boolean codeReceived = false;
    /**
     * Set by any main-frame load or HTTP error, so onPageFinished leaves the progress view in
     * place for a failed page.
     */
    private boolean loadError = false;
    private boolean isEditingPin = false;
    /**
     * Becomes true on the first navigation routed through shouldOverrideUrlLoading and is not
     * reset in this class. After that, onPause no longer resets the form, and the focus calls in
     * onPageFinished and onResume are skipped.
     */
    private boolean urlOverridden;
    /**
     * Requests that onResume show the offline dialog. It comes from the fragment arguments, or is
     * set in onPause when the dialog was visible at that moment.
     */
    private boolean showOfflineDialog = false;

    private EnvironmentRegistry configController;
    private FrameLayout progressView;
    private LoadingIconController heartLoadingView;
    private HttpUrl authUrl;
    private WebView webView;
    private MessageDialogFragment offlineDialog;
    private View rootView;

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(final WebView view, String url) {
            // Reveals only a clean load that has not reached the redirect. It cross-fades between
            // the WebView and progressView over 700 ms.
            if (!loadError && !codeReceived) {
                loadingShown = false;
                UiUtils.crossFade(
                        700L,
                        view,
                        progressView,
                        null);

                // The animation is stopped after the same 700 ms, so it keeps running for the
                // whole fade.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        heartLoadingView.stop();
                    }
                }, 700);
            }
            super.onPageFinished(view, url);

            // do not focus on username and password when navigating back and forth
            if (!urlOverridden) {
                focusUsername();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Legacy error callback: it marks the load failed, so a later onPageFinished will not
            // reveal the page, then hides the WebView and shows the offline dialog.
            loadError = true;
            loadingShown = false;
            view.setVisibility(View.GONE);
            showOfflineDialog();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Any main-frame HTTP error status blocks the reveal in onPageFinished, but only a 503 hides the
            // page and shows the offline dialog.
            if (!request.isForMainFrame()) {
                super.onReceivedHttpError(view, request, response);
                return;
            }
            loadError = true;
            loadingShown = false;
            if (response.getStatusCode() == 503) {
                view.setVisibility(View.GONE);
                showOfflineDialog();
            }
            super.onReceivedHttpError(view, request, response);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error is logged and the request cancelled; the load is never allowed to
            // proceed.
            Log.e(TAG, "onReceivedSslError() SslError = " + error.toString());
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            urlOverridden = true;
            Uri urlObj = Uri.parse(url);
            if (urlObj.toString().startsWith(configController.getConfig().getAuthRedirectUri())) {
                codeReceived = true;
                String code = urlObj.getQueryParameter("code");
                String error = urlObj.getQueryParameter("error");

                if (error != null || code == null) {
                    loadingShown = false;
                    showOfflineDialog();
                } else {
                    exchangeAuthCode(code);
                }
            } else {
                // Any other URL is loaded into this same WebView. Returning true keeps every
                // navigation inside it.
                view.loadUrl(url);
            }
            return true;
        }
    };

    /**
     * When online, runs ConsultantAuthTask tagged to this fragment. On AUTH_OK with isLoggedIn
     * false, it resets the form and opens PIN setup if no login PIN is stored, otherwise home.
     * With isLoggedIn true it opens the terms screen with the session token. Any other status
     * reloads the auth page, which does nothing if a load is already marked as in progress.
     * Offline, the task is skipped and PIN or home is chosen from the stored session alone.
     */
    private void proceedAfterAuth() {
        if (ConnectivityUtil.isConnected(getActivity().getApplicationContext())) {
            // we're online
            ExecutionBuilder consultantAuth = AgentHub.prepareWithTag(this, new ConsultantAuthTask(getContext()));
            consultantAuth.onSuccess(new SimpleCallback<AuthResult<Session>, Void>() {
                @Override
                public void onCompletion(String tag, AuthResult<Session> sessionAuthResult) {
                    if (sessionAuthResult.getStatus() == AuthStatus.AUTH_OK) {
                        Intent intent;
                        if (!sessionAuthResult.getResult().isLoggedIn()) {
                            SessionStore sessionStore = new SessionStore(getActivity().getApplicationContext());
                            resetLoginForm();
                            if (sessionStore.isLoginPinMissing()) {
                                intent = PinActivity.newIntent(getActivity(), true, isEditingPin, isEditingPin);
                            } else {
                                intent = new Intent(getActivity(), HomeActivity.class);
                            }
                        } else {
                            // show TnC page
                            intent = TermsAndConditionsActivity.createIntent(getActivity(),
                                    sessionAuthResult.getResult().getToken());
                        }
                        // Every successful route fades and finishes the hosting activity, so Back
                        // does not return to this login page.
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        getActivity().finish();
                    } else {
                        loadAuthPage();
                    }
                }
            });
            consultantAuth.setCacheable(true);
            consultantAuth.build();
        } else {
            SessionStore sessionStore = new SessionStore(getActivity().getApplicationContext());
            Intent intent;
            if (sessionStore.isLoginPinMissing()) {
                intent = PinActivity.newIntent(getActivity(), true, isEditingPin, isEditingPin);
            } else {
                intent = new Intent(getActivity(), HomeActivity.class);
            }
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            getActivity().finish();
        }
    }

    private void resetLoginForm() {
        // A javascript: URL runs in the currently loaded page. This clears the page's form with id
        // loginForm, and then the password field is blurred.
        webView.loadUrl("javascript: {document.getElementById('loginForm').reset();};");
        blurPassword();
    }

    private void exchangeAuthCode(String code) {
        // The task is tagged to this fragment and cached under ONE_TIME_AUTH_KEY.
        // onActivityCreated looks that key up with the same loginCallback.
        final ExecutionBuilder checkCustomerTask = AgentHub.prepareWithTag(this, new CheckCustomerTask(code));
        checkCustomerTask.onSuccess(loginCallback);
        checkCustomerTask.setCacheKey(ONE_TIME_AUTH_KEY);
        checkCustomerTask.setCacheable(true);
        checkCustomerTask.build();
    }

    private void focusUsername() {
        // The WebView itself must hold focus first. The injected scripts then fire a focus event
        // on the username field and select its text, before the soft keyboard is requested.
        webView.requestFocus(View.FOCUS_DOWN);
        webView.loadUrl("javascript: {document.getElementById('username').dispatchEvent(new Event('focus'));};");
        webView.loadUrl("javascript: {document.getElementById('username').select();};");
        showKeyboard(webView);
    }

    /**
     * Synchronized together with showOfflineDialog on this fragment.
     */
    private synchronized void loadAuthPage() {
        // dismiss the offline dialog if there is one
        if (offlineDialog != null) {
            // The dialog is dismissed even when the early return below skips the reload.
            offlineDialog.dismiss();
        }
        if (loadingShown) {
            return;
        }
        loadingShown = true;
        // Clears the outcome flags so the callbacks judge the new load on its own.
        codeReceived = false;
        loadError = false;
        // Alpha is forced to 1 so the progress view is fully visible whatever earlier fades left
        // it at.
        progressView.setAlpha(1.0F);
        progressView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        heartLoadingView.start();
        webView.loadUrl(authUrl.toString());
    }

    private void blurPassword() {
        webView.loadUrl("javascript: {document.getElementById('password').dispatchEvent(new Event('blur'));};");
    }

    private void setupEnvironmentPicker() {
        // Looked up under the same registry name that onCreate uses for configController.
        final EnvironmentRegistry registry = PluginRegistry.get("TordeRioConfigurationController", EnvironmentRegistry.class);
        // The picker text stays hidden unless the registry allows environment selection.
        if (registry.isEnvironmentSelectionEnabled()) {
            TextView textView = rootView.findViewById(R.id.change_environment_text);
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomSheet.Builder bottomSheet = new BottomSheet.Builder(getActivity());
                    bottomSheet.sheet(R.menu.environment_picker_action_sheet);
                    bottomSheet.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each menu item maps to a fixed environment id passed to
                            // setEnvironment. Any other item only dismisses the sheet.
                            switch (which) {
                                case R.id.action_change_env_prod:
                                    registry.setEnvironment(1L);
                                    break;
                                case R.id.action_change_env_staging:
                                    registry.setEnvironment(2L);
                                    break;
                                case R.id.action_change_env_dev:
                                    registry.setEnvironment(3L);
                                    break;
                                case R.id.action_change_env_qa:
                                    registry.setEnvironment(4L);
                                    break;
                                default:
                                    dialog.dismiss();
                            }
                        }
                    });
                    bottomSheet.show();
                }
            });
        }
    }

    /**
     * Displays a dialog for when the login page cannot be loaded
     */
    protected synchronized void showOfflineDialog() {
        // The loading state ends first, so views and animation are hidden even when the dialog is
        // already up or cannot be shown.
        webView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        heartLoadingView.stop();
        if (offlineDialog != null && offlineDialog.getDialog() != null && offlineDialog.getDialog().isShowing()) {
            // dialog is already showing
            return;
        }
        // A dialog is built only when none exists; otherwise the existing instance and its
        // listener are reused.
        if (getActivity() != null && isAdded() && offlineDialog == null) {
            offlineDialog = new MessageDialogFragment();
            offlineDialog.setTitle(getString(R.string.subscription_dialog_title));
            offlineDialog.addBodyText(getString(R.string.subscription_dialog_body));
            offlineDialog.setPositiveText(getString(R.string.login_offline_dialog_button));
            offlineDialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult response) {
                    // The positive button retries loading the page; any result then dismisses the
                    // dialog.
                    if (response.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                        loadAuthPage();
                    }
                    if (getActivity() != null && offlineDialog != null) {
                        offlineDialog.dismiss();
                    }
                }
            });
        }

        // Showing is skipped while the activity is finishing or detached.
        if (getActivity() != null && !getActivity().isFinishing()) {
            offlineDialog.show(getActivity().getSupportFragmentManager(), "offlineDialogFrag");
        }
    }

    public void onLoginRequested() {
        // The animation is stopped right after the auth step is started, not when it completes.
        proceedAfterAuth();
        heartLoadingView.stop();
    }

    @Override
    protected void showKeyboard(View textField) {
        textField.requestFocus();
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(textField, 0);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks up a result cached under ONE_TIME_AUTH_KEY and hands loginCallback to receive it,
        // tying a finished code exchange to this fragment instance.
        AgentHub.getCachedResult(this, ONE_TIME_AUTH_KEY, loginCallback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // State tracking happens before super.onCreate.
        getAppSettings().trackState("Login");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Both values default to false when the key is absent.
            isEditingPin = getArguments().getBoolean("ARG_IS_EDITING_PIN", false);
            showOfflineDialog = getArguments().getBoolean("showOfflineDialog", false);
        }

        configController = PluginRegistry.get("TordeRioConfigurationController", EnvironmentRegistry.class);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(configController.getConfig().getServerScheme());
        urlBuilder.host(configController.getConfig().getServerHost());
        urlBuilder.addPathSegment("us");
        urlBuilder.addPathSegment("oauth");
        urlBuilder.addPathSegment("v2");
        urlBuilder.addPathSegment("authorize");
        urlBuilder.addQueryParameter("response_type", "code");
        urlBuilder.addQueryParameter("client_id", configController.getConfig().getClientId());
        urlBuilder.addQueryParameter("redirect_uri", configController.getConfig().getAuthRedirectUri());
        authUrl = urlBuilder.build();

        // For Spanish, a lang parameter is appended after the existing ones.
        if (LocaleHelper.isSpanish(getActivity())) {
            String locale = getString(R.string.url_lang_value_spanish);
            HttpUrl.Builder newBuilder = authUrl.newBuilder();
            newBuilder.addQueryParameter("lang", locale);
            authUrl = newBuilder.build();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_web_view_fragment, container, false);

        progressView = rootView.findViewById(R.id.progress_view);
        heartLoadingView = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));
        webView = rootView.findViewById(R.id.login_webview);
        // JavaScript must be on for the javascript: URLs used by focusUsername, resetLoginForm and
        // blurPassword.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);

        setupEnvironmentPicker();
        // Runs only after progressView, heartLoadingView and webView are assigned, since
        // loadAuthPage uses all three.
        loadAuthPage(); // start loading the page
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The form is not reset while a PIN is being edited or once navigation has moved past the
        // first page.
        if (!urlOverridden && !isEditingPin) {
            hideKeyboard(webView);
            resetLoginForm();
        }

        // A visible dialog is remembered so onResume can show it again.
        if (offlineDialog != null && offlineDialog.getDialog() != null && offlineDialog.getDialog().isShowing()) {
            showOfflineDialog = true;
        }

        if (offlineDialog != null) {
            // dismissAllowingStateLoss avoids an exception if state was already saved. Clearing
            // the field makes showOfflineDialog build a fresh dialog next time.
            offlineDialog.dismissAllowingStateLoss();
            offlineDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectivityUtil.isConnected(getContext());
        if (!urlOverridden && !isEditingPin) {
            focusUsername();
        }

        if (showOfflineDialog) {
            // The flag is cleared before the call, so a later resume does not show the dialog
            // again unless onPause sets it.
            showOfflineDialog = false;
            showOfflineDialog();
        }

    }

    private final Callback<Boolean, Void> loginCallback = new Callback<Boolean, Void>() {
        @Override
        public void onCompletion(String tag, Boolean result) {
            // Registers the one-time key as AgentHub's default key, then calls notifyHostSave.
            AgentHub.setDefaultKey(ONE_TIME_AUTH_KEY);

            notifyHostSave();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same key name that onCreate reads from the fragment arguments.
        outState.putBoolean("showOfflineDialog", showOfflineDialog);
        super.onSaveInstanceState(outState);
    }
}
