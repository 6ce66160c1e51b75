/*
 * Shows terms and conditions in a WebView with an accept button. With a URL argument it loads that
 * page, and accepting runs a consultant check: AUTH_OK leads to the PIN screen, any other status
 * to login. Without a URL it fetches the asset catalog, loads the primary entry's key as the page,
 * and the button, relabelled Close, only finishes the activity. Accepting shows the progress view
 * and starts the heart animation; the WebView client hides and stops them whenever a page finishes
 * loading.
 */
package com.torderio.marykayandroid.terms.ui;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import plugin.registry.PluginRegistry;
import app.assets.model.AssetCatalog;
import app.assets.task.AssetsTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.session.SessionStore;
import app.config.environment.EnvironmentRegistry;
import app.auth.task2.ConsultantCheckTask;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.pin.ui.PinActivity;

public class TermsFragment extends BaseFragment {

    private static final String TAG = TermsFragment.class.getSimpleName();
    private static final String ARG_URL = "ARG_URL";

    private String url;
    private View progressView;
    private WebView webView;
    private TextView acceptButton;

    private LoadingIconController heartController;

    public TermsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are always set by newInstance; the URL inside may be null, which selects the
        // catalog-fetch mode below.
        url = getArguments().getString(ARG_URL);


        EnvironmentRegistry configurationController =
                PluginRegistry.get("TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.terms_and_conditions_fragment, container, false /* attach */);

        progressView = root.findViewById(R.id.progress_view);

        acceptButton = root.findViewById(R.id.accept_terms);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url field is read at click time, so the same null test that chose the load
                // mode in onCreateView chooses the button's action.
                if (url != null) {
                    progressView.setVisibility(View.VISIBLE);
                    heartController.start();
                    ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ConsultantCheckTask(getContext()));
                    builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
                        @Override
                        public void onResult(String tag, AuthResult<Boolean> result) {
                            if (result.getStatus() == AuthStatus.AUTH_OK) {
                                navigateToPin();
                            } else {
                                goToLogin();
                            }
                        }
                    });
                    builder.setCacheable(true);
                    builder.build();
                } else {
                    getActivity().finish();
                }
            }
        });

        webView = root.findViewById(R.id.terms_webview);

        webView.setWebViewClient(webViewClient);

        if (url != null) {
            webView.loadUrl(url);
        } else {
            // Without a URL the button only closes the screen, so its label changes to match.
            acceptButton.setText(getString(R.string.close));
            loadTermsUrl();
        }

        // The controller is created after loadUrl is called; onPageFinished, which stops it, is
        // delivered later, after this method returns, and clicks can only come once the view is
        // shown.
        heartController = LoadingIconController.forView(root.findViewById(R.id.heart_loading_icon));
        return root;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressView.setVisibility(View.GONE);
            heartController.stop();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // Note, this will leave the view blank.

        }
    };

    private void loadTermsUrl() {
        String msg = "fetchTermsUrlForDisplay() getSyncRepository():" + getSyncRepository();

        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new AssetsTask(getActivity().getApplicationContext()));
        builder.onSuccess(new SimpleCallback<AuthResult<AssetCatalog>, Void>() {
                    @Override
                    public void onResult(String tag, AuthResult<AssetCatalog> result) {
                        if (result.getStatus() == AuthStatus.AUTH_OK) {
                            if (result.getResult() != null) {
                                // The catalog's primary entry key is loaded as the page URL; an
                                // AUTH_OK result with a null catalog loads nothing and leaves the
                                // WebView empty.
                                String termsUrl = result.getResult().getPrimary().getKey();
                                webView.loadUrl(termsUrl);
                            }
                        } else {
                            // Any status other than AUTH_OK while fetching the catalog sends the
                            // user to login.
                            goToLogin();
                        }
                    }
                });
        builder.setCacheable(true);
        builder.build();
    }

    private void navigateToPin() {
        SessionStore sessionStore = new SessionStore(getActivity().getApplicationContext());
        // Passes whether the PIN is missing (create mode) as PinActivity's first flag, as the splash
        // screen does.
        boolean requiresNewPin = sessionStore.isLoginPinMissing();
        Intent intent = PinActivity.newIntent(getActivity(), requiresNewPin, false, false);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        getActivity().finish();
    }

    /**
     * The URL, possibly null, is kept in the fragment arguments so it survives recreation of the
     * fragment.
     */
    public static TermsFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        TermsFragment fragment = new TermsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
