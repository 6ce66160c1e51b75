/*
 * Shows a feedback web page in a WebView, using a URL that carries device, app version, consultant
 * locale, platform and OS version as query parameters. onCreate builds the URL once. onCreateView
 * loads it while a progress view with an animated icon is shown, and the WebViewClient fades the
 * page in when it finishes. Any link navigation sets urlOverridden, so the up button reloads the
 * starting URL instead of leaving. A main-frame 503 hides the page and shows a dialog whose
 * positive button reloads.
 */
package com.torderio.marykayandroid.expressfeedback.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import app.util.misc.DeviceInfo;

import app.config.environment.EnvironmentRegistry;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import plugin.registry.PluginRegistry;

import okhttp3.HttpUrl;

public class FeedbackFragment extends BaseFragment {

    private static final String TAG = FeedbackFragment.class.getSimpleName();

    private WebView webView;
    private View rootView;
    private FrameLayout progressView;
    private LoadingIconController loadingIcon;
    private EnvironmentRegistry configController;

    private MessageDialogFragment offlineDialog;
    private HttpUrl configBuilder;
    /**
     * Set by any link navigation inside the page, and cleared when the up button reloads the start
     * URL.
     */
    private boolean urlOverridden = false; // flag to test for manual override

    public FeedbackFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getEnvironment supplies the scheme for the feedback URL, so the registry entry is needed
        // before the URL is built below.
        configController = PluginRegistry.get("TordeRioConfigurationController", EnvironmentRegistry.class);


        // Stays an empty string if the package lookup fails, so the app_version parameter is still
        // sent, only empty.
        String appVersion = "";

        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity()
                    .getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting app version.", e);
        }

        // HttpUrl.Builder percent-encodes each query name and value, so characters such as spaces
        // in the device name are escaped in the built URL.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();

        urlBuilder.scheme(configController.getEnvironment().getScheme());
        urlBuilder.host("core.expresit.com");
        urlBuilder.addQueryParameter("entity_id", "220767");
        urlBuilder.addQueryParameter("c[device]", DeviceInfo.getDeviceName());
        urlBuilder.addQueryParameter("c[app_version]", appVersion);
        // Reads the locale of the consultant held by the sync repository.
        urlBuilder.addQueryParameter("c[IBC_number]", getSyncRepository().getConsultant().getLocale());
        urlBuilder.addQueryParameter("c[platform]", "Android");
        urlBuilder.addQueryParameter("c[OS_version]", Build.VERSION.RELEASE);

        // Built once per fragment instance. Every later load, including reloads from the up button
        // and from the offline dialog, reuses this URL.
        configBuilder = urlBuilder.build();
        configBuilder.toString();

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.feedback_web_view_layout, container, false);
        progressView = rootView.findViewById(R.id.progress_view);
        loadingIcon = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));

        webView = rootView.findViewById(R.id.feedback_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);

        progressView = rootView.findViewById(R.id.progress_view);
        loadingIcon = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));

        // The load starts before the progress view is shown. onPageFinished later fades from the
        // progress view to the page.
        loadFeedbackUrl();
        progressView.setVisibility(View.VISIBLE);
        loadingIcon.start();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar up button is handled here; every other item goes to the superclass.
        if (id == android.R.id.home) {
            // After in-page navigation, the first up press returns to the start page instead of
            // leaving. A second press then goes back normally.
            if (urlOverridden) { // check if url had been overridden and reload from options menu
                loadFeedbackUrl();
                urlOverridden = false;
            } else {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadFeedbackUrl() {
        webView.loadUrl(configBuilder.toString());
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        /**
         * A 503 response for the page itself hides the web view and shows the offline dialog.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only a 503 of the main frame switches to the offline dialog. Other HTTP errors leave
            // the page as the WebView shows it.
            if (request.isForMainFrame() && errorResponse.getStatusCode() == 503) {
                // Hides both the view passed in and the fragment's WebView, which is the only view
                // this client is set on. showOfflineDialog then hides it again along with the
                // progress view.
                view.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                showOfflineDialog();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // this is set so correct page can reload on subsequent return from options menu.
            urlOverridden = true;
            // Returning false lets the WebView load the link itself. The method only records that
            // the page moved away from the start URL.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Cross-fades over 700 ms from the progress view to the page. The icon animation is
            // stopped 700 ms later on the main thread, matching the fade length.
            UiUtils.crossFade(700L, view, progressView, null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingIcon.stop();
                }
            }, 700L);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Cancels the load on any SSL error, so a page with a certificate problem is not
            // shown.
            handler.cancel();

        }


    };

    /**
     * Hides the page and the progress view and stops the icon before deciding whether to show the
     * dialog.
     */
    protected synchronized void showOfflineDialog() {
        webView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        loadingIcon.stop();
        // Goes on only when no dialog exists or the existing one is not showing, so repeated 503s
        // do not stack dialogs.
        if (offlineDialog == null || offlineDialog.getDialog() == null || !offlineDialog.getDialog().isShowing()) {
            // The dialog is built once and reused; later calls skip this block and show the same
            // instance.
            if (getActivity() != null && isAdded() && offlineDialog == null) {
                offlineDialog = new MessageDialogFragment();
                offlineDialog.setTitle(getString(R.string.subscription_dialog_title));
                offlineDialog.addBodyText(getString(R.string.subscription_dialog_body));
                offlineDialog.setPositiveText(getString(R.string.login_offline_dialog_button));
                offlineDialog.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        // A positive result reloads the start URL. Any result then dismisses the
                        // dialog.
                        if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                            loadFeedbackUrl();
                        }
                        if (getActivity() != null && offlineDialog != null) {
                            offlineDialog.dismiss();
                        }
                    }
                });

            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                offlineDialog.show(getActivity().getSupportFragmentManager(), "offlineDialogFrag");
            }
        }
    }
}
