/*
 * Shows the OAuth login page in a WebView and turns its redirect into an app session. onCreateView
 * loads the authorize URL, and the WebView client reveals the page once it becomes visible. When a
 * navigation targets the configured redirect URI, the client pulls out the code and runs
 * CheckConsultantTask. That result is cached under a one-time key so it survives recreation. It
 * triggers checkConsultantAuth, which routes to the PIN screen, home, or terms and conditions, or
 * reloads the login page on failure. The flags loadStarted, redirectHandled and suppressReveal are
 * shared between these callbacks and gate reloads and the reveal.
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
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import plugin.registry.PluginRegistry;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.session.SessionStore;
import app.auth.task.CheckConsultantTask;
import app.net.util.ConnectivityUtil;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.session2.Session;
import app.auth.task2.ConsultantAuthTask;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.home.ui.HomeActivity;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.pin.ui.PinActivity;
import com.torderio.marykayandroid.terms.ui.TermsAndConditionsActivity;

import okhttp3.HttpUrl;

public class LoginFragment extends BaseFragment {

	private static final String TAG = LoginFragment.class.getSimpleName();
	/**
	 * Both this field and registry are fetched with the same key. environmentRegistry supplies the
	 * redirect URI check, and registry the staging flag and environment id.
	 */
	public EnvironmentRegistry environmentRegistry;

	private MessageDialogFragment progressDialog;
	private EnvironmentConfig environmentConfig;
	private WebView webView;
	/**
	 * True from the start of a login page load until the page becomes visible; it blocks a second
	 * load in the meantime.
	 */
	private boolean loadStarted = false;
	private boolean redirectHandled = false;
	private boolean suppressReveal = false;
	/**
	 * Set once any navigation passes through shouldOverrideUrlLoading; after that, onPause keeps
	 * the WebView data.
	 */
	private boolean urlOverridden;
	private LoadingIconController loadingIcon;
	private HttpUrl authUrl;
	private FrameLayout progressView;
	private View rootView;
	private EnvironmentRegistry registry;
	/**
	 * Cache key for the code-exchange result, shared by exchangeAuthCode, authCallback and
	 * onActivityCreated.
	 */
	private static final String ONE_TIME_AUTHENTICATION_KEY = LoginFragment.class.getCanonicalName() + ".oneTimeAuthentication";

	private boolean isEditingPin = false;

	/**
	 * With no network, the PIN or home screen opens directly without contacting the server.
	 */
	private void checkConsultantAuth() {
		if (ConnectivityUtil.isNetworkAvailable(getActivity().getApplicationContext())) {
			ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ConsultantAuthTask(getContext()));
			builder.onSuccess(new SimpleCallback<AuthResult<Session>, Void>() {
				@Override
				public void onCompletion(String key, AuthResult<Session> result) {
					// Any status other than AUTH_OK reloads the login page through onAuthFailure.
					if (result.getStatus() == AuthStatus.AUTH_OK) {
						Intent intent;
						// When isLoggedIn returns false, the WebView is cleared and the user goes
						// to PIN setup or home. When it returns true, the user goes to terms and
						// conditions with the result's token.
						if (!result.getResult().isLoggedIn()) {
							SessionStore store = new SessionStore(getActivity().getApplicationContext());

							clearWebView(webView);

							// With no login PIN stored, editing-PIN mode opens PinActivity with
							// three true flags, and normal mode with true, false, false.
							if (store.isLoginPinMissing()) {
								intent = isEditingPin ? PinActivity.newIntent(getActivity(), true, true, true) : PinActivity.newIntent(getActivity(), true, false, false);
							} else {
								intent = new Intent(getActivity(), HomeActivity.class);
							}
						} else {
							intent = TermsAndConditionsActivity.createIntent(getActivity(), result.getResult().getToken());
						}

						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						// Finishing the activity takes the login screen off the back stack.
						getActivity().finish();
					} else {
						onAuthFailure();
					}
				}
			});
			// Marked cacheable so the result can still be fetched if it arrives while the fragment
			// is gone.
			builder.setCacheable(true);
			builder.build();
		} else {
			Intent intent;
			SessionStore store = new SessionStore(getActivity().getApplicationContext());
			if (store.isLoginPinMissing()) {
				intent = isEditingPin ? PinActivity.newIntent(getActivity(), true, true, true) : PinActivity.newIntent(getActivity(), true, false, false);
			} else {
				intent = new Intent(getActivity(), HomeActivity.class);
			}
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			getActivity().finish();
		}
	}

	/**
	 * Builds the authorize URL from the current environment config. Environment id 1 adds an empty
	 * first path segment and any other id adds us, followed by services/oauth2/authorize. The
	 * query carries the client id, redirect URI, device id, response type code and scope.
	 */
	private HttpUrl buildAuthUrl() {
		HttpUrl.Builder builder = new HttpUrl.Builder();
		builder.scheme(environmentConfig.getAuthV2ServerScheme());
		builder.host(environmentConfig.getAuthV2ServerHost());
		builder.port(environmentConfig.getAuthPort());
		String path = registry.getEnvironment().getId() == 1 ? "" : "us";
		builder.addPathSegment(path);
		builder.addPathSegment("services");
		builder.addPathSegment("oauth2");
		builder.addPathSegment("authorize");
		builder.addQueryParameter("client_id", environmentConfig.getAuthV2ClientId());
		builder.addQueryParameter("redirect_uri", environmentConfig.getAuthV2RedirectUri());
		builder.addQueryParameter("device_id", TordeRioApplication.deviceId);
		builder.addQueryParameter("response_type", "code");
		builder.addQueryParameter("scope", "openid refresh_token");

		return builder.build();
	}

	private void exchangeAuthCode(String authCode) {
		String message = "[exchangeAuthCode] " + authCode;
		ExecutionBuilder builder = AgentHub.prepareWithTag(this, new CheckConsultantTask(authCode));
		builder.onSuccess(authCallback);
		// Caching under the one-time key lets onActivityCreated hand the result to authCallback if
		// the fragment was recreated before the task finished.
		builder.setCacheKey(ONE_TIME_AUTHENTICATION_KEY);
		builder.setCacheable(true);
		builder.build();
	}

	/**
	 * Synchronized on the fragment. While a load is running, loadStarted turns repeat calls into
	 * no-ops; onAuthFailure clears it first to force a reload.
	 */
	private synchronized void loadLoginPage() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (!loadStarted) {
			loadStarted = true;
			redirectHandled = false;
			suppressReveal = false;
			// The progress view is shown and the WebView hidden until onPageCommitVisible
			// cross-fades them.
			progressView.setAlpha(1);
			progressView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			loadingIcon.start();

			//clear cookies and cache before loading the login page
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();

			authUrl = buildAuthUrl();
			webView.clearCache(true);
			webView.loadUrl(authUrl.toString());
		}

	}

	private final WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			// Once the redirect has been caught there is no reveal, so the loading view stays up
			// during the code exchange.
			if (!suppressReveal && !redirectHandled) {
				loadStarted = false;
				UiUtils.crossFade(700L, view, progressView, null);
				// Stops the icon after the same 700 ms as the cross-fade.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingIcon.stop();
					}
				}, 700);
			}
			super.onPageCommitVisible(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			String logMessage = "onReceivedSslError() SslError = " + error.toString();
			Log.e(TAG, logMessage);
			// Cancelling aborts the load on any certificate error instead of proceeding.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			urlOverridden = true;

			String logMessage = "url:" + url;
			Uri uri = Uri.parse(url);
			// Prefix match against the redirect URI. For example, the redirect URI followed by
			// ?code=abc calls exchangeAuthCode with abc, and a redirect without a code passes
			// null.
			if (uri.toString().startsWith(environmentRegistry.getEnvironment().getAuthV2RedirectUri())) {
				redirectHandled = true;
				String authCode = uri.getQueryParameter("code");
				exchangeAuthCode(authCode);
			} else {
				// Other URLs load in the same WebView. Returning true in both branches keeps every
				// navigation under this client's control.
				view.loadUrl(url);
			}

			return true;
		}
	};

	private final Callback<Boolean, Void> authCallback = new Callback<Boolean, Void>() {
		@Override
		public void onCompletion(String key, Boolean result) {
			String logMessage = "[onCompletion] " + result;
			// Sets the default key to the one-time key before checking the consultant session.
			AgentHub.setDefaultKey(ONE_TIME_AUTHENTICATION_KEY);
			checkConsultantAuth();
		}
	};

	private void onAuthFailure() {
		loadStarted = false;
		loadLoginPage();
	}

	/**
	 * Clears history, cache and cookies; called after a successful login and from onPause.
	 */
	private void clearWebView(WebView view) {
		view.clearHistory();
		view.clearCache(true);
		CookieManager.getInstance().removeAllCookies(null);
	}

	public static LoginFragment newInstance(boolean isEditingPin) {
		LoginFragment loginFragment = new LoginFragment();
		Bundle arguments = new Bundle();
		// Read back in onCreate, where it defaults to false if absent.
		arguments.putBoolean("ARG_IS_EDITING_PIN", isEditingPin);
		loginFragment.setArguments(arguments);
		return loginFragment;
	}

	private void setupEnvironmentSwitcher() {
		//On staging builds, shows a text that lets the user select from multiple environments
		if (registry.isStaging()) {
			TextView changeEnviron = (TextView)
					rootView.findViewById(R.id.change_environment_text);
			changeEnviron.setVisibility(View.VISIBLE);
			changeEnviron.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final BottomSheet.Builder bottomSheetBuilder = new BottomSheet.Builder(getActivity());
					bottomSheetBuilder.sheet(R.menu.environment_picker_action_sheet);
					bottomSheetBuilder.listener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Menu items map to environment ids 1 prod, 2 staging, 3 dev and 4 qa;
							// any other item only dismisses the sheet. The change affects URLs
							// built afterwards, such as the next buildAuthUrl call.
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
									break;
							}
						}
					});
					bottomSheetBuilder.show();
				}
			});
		}
	}

	public void onOfflineRetry() {
		// Reruns the consultant check, which opens the next screen directly if still offline.
		checkConsultantAuth();
		loadingIcon.stop();
	}

	@Override
	protected void showKeyboard(View v) {
		v.requestFocus();
		if (getContext() != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, 0);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Redelivers a cached code-exchange result to authCallback after the fragment is
		// recreated.
		AgentHub.getCachedResult(this, ONE_TIME_AUTHENTICATION_KEY, authCallback);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		getAppSettings().trackState("Login");
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			isEditingPin = getArguments().getBoolean("ARG_IS_EDITING_PIN", false);
		}

		environmentRegistry = PluginRegistry.get("TordeRioConfigurationController", EnvironmentRegistry.class);
		this.environmentConfig = (EnvironmentConfig) environmentRegistry.getEnvironment();

		registry = PluginRegistry.get("TordeRioConfigurationController", EnvironmentRegistry.class);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.login_web_view_fragment, container, false);

		progressView = (FrameLayout) rootView.findViewById(R.id.progress_view);
		loadingIcon = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));
		webView = (WebView) rootView.findViewById(R.id.login_webview);
		// JavaScript and DOM storage are turned on so the login page can run its scripts and store
		// data in the WebView.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(webViewClient);

		setupEnvironmentSwitcher();

		// Starts loading right away, so progressView, loadingIcon and webView must already be
		// assigned above.
		loadLoginPage();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// WebView data is cleared only if no navigation was intercepted and the PIN is not being
		// edited.
		if (!urlOverridden && !isEditingPin) {
			clearWebView(webView);
		}

		if (progressDialog != null) {
			// Allowing state loss avoids an exception when onPause runs after the instance state
			// has been saved.
			progressDialog.dismissAllowingStateLoss();
			progressDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		ConnectivityUtil.isNetworkAvailable(getContext());

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
