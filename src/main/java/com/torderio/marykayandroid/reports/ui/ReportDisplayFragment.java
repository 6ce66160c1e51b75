/*
 * Shows a progress indicator while a report is generated from the passed request, then offers
 * buttons to view, email or cancel. Generation runs as a task registered with AgentHub under this
 * fragment's tag, and its success callback either stores the produced URI or shows an error dialog
 * that finishes the activity. The view and email buttons rely on that stored URI and on the
 * request read from the arguments in onCreateView. Before launching a viewer or mail app, the
 * fragment checks that some activity can handle the intent and shows a dialog when none can.
 */
package com.torderio.marykayandroid.reports.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;

import java.util.HashMap;
import java.util.List;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.report.model.ReportOutcome;
import app.report.model.ReportRequest;
import app.report.pdf.ReportExporter;
import app.report.task.ReportGenerateTask;

public class ReportDisplayFragment extends BaseFragment {

    /**
     * Stays null until a generation result with an empty message arrives, so the view button shows
     * the error dialog before then.
     */
    public Uri reportUri;
    private ReportRequest reportInputs;
    /**
     * Format 0 opens the report as PDF and any other format value opens it as CSV.
     */
    private View.OnClickListener viewReportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (reportUri == null || reportInputs == null) {
                showReportError();
            } else {
                getAppSettings().trackAction("ReportViewed");
                if (reportInputs.getFormat() == 0) {
                    openReport(reportUri, "application/pdf");
                } else {
                    openReport(reportUri, "text/csv");
                }
            }
        }
    };

    /**
     * Sends the report as an attachment with the title for the report type as subject, and starts
     * the chooser target only if some activity resolves the intent.
     */
    private void emailReport(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("vnd.android.cursor.dir/email");
        String title = ReportExporter.getReportTitle(getContext().getApplicationContext(), reportInputs.getReportType());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding its own permission for it.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (isIntentHandled(shareIntent)) {
            getAppSettings().trackAction("ReportEmailed");
            startActivity(shareIntent);
        } else {
            showNoEmailAppDialog();
        }
    }

    private View.OnClickListener emailReportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            emailReport(reportUri);
        }
    };

    private View rootView;
    private View viewReportButton;
    private View emailReportButton;
    private View cancelButton;
    private ProgressBar progressBar;
    private LinearLayout reportContainer;

    /**
     * The request from the arguments is handed to the task, and the callback runs with this
     * fragment as tag owner; caching is set on the builder before build() is called.
     */
    private void loadReport() {
        ReportGenerateTask reportGenerateTask = new ReportGenerateTask(reportInputs);
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, reportGenerateTask);

        builder.onSuccess(new SimpleCallback<ReportOutcome, Void>() {
            @Override
            public void onCompletion(String tag, ReportOutcome result) {
                // Animates the swap from the progress bar to the button container.
                TransitionManager.beginDelayedTransition((ViewGroup) rootView);

                progressBar.setVisibility(View.GONE);
                reportContainer.setVisibility(View.VISIBLE);

                // show error
                if (!TextUtils.isEmpty(result.getMessage())) {
                    // A non-empty message marks failure: TYPE_ERROR_MESSAGE is tracked as a query
                    // error, every other type as a generation error, and both end in the error
                    // dialog.
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("com.mk.myc.report.error.message", result.getMessage());
                    if (result.getResultType() == ReportOutcome.TYPE_ERROR_MESSAGE) {
                        getAppSettings().trackActionWithData("ReportQueryError", extras);
                    } else {
                        getAppSettings().trackActionWithData("ReportGenerationError", extras);
                    }
                    showReportError();
                } else {
                    // Only this path gives the view and email buttons a URI to work with.
                    reportUri = result.getUri();
                }
            }
        });

        builder.setCacheable(true);
        builder.build();
    }

    /**
     * The request travels as a Parcelable under "arg_report_inputs" and is read back in
     * onCreateView.
     */
    public static ReportDisplayFragment newInstance(ReportRequest reportInputs) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_report_inputs", reportInputs);
        ReportDisplayFragment fragment = new ReportDisplayFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Read permission is granted so an outside viewer can open the content URI; without a matching
     * app a dialog is shown instead.
     */
    private void openReport(Uri reportUri, String mime) {
        Intent reportIntent = new Intent();
        reportIntent.setAction(Intent.ACTION_VIEW);
        reportIntent.setDataAndType(reportUri, mime);
        reportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (isIntentHandled(reportIntent)) {
            startActivity(reportIntent);
        } else {
            showNoAppsDialog(mime);
        }
    }

    /**
     * Shares its title and tag with showNoAppsDialog and differs only in body text; the OK result
     * just dismisses it.
     */
    private void showNoEmailAppDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getActivity().getResources().getString(R.string.reports_no_apps_dialog_title));
        dialog.addBodyText(getActivity().getResources().getString(R.string.customer_profile_no_email_app_message));
        dialog.setPositiveText(getActivity().getResources().getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "noAppsAvailableDialog");
    }

    private void showNoAppsDialog(String mime) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getActivity().getResources().getString(R.string.reports_no_apps_dialog_title));
        dialog.addBodyText(getActivity().getResources().getString(R.string.reports_no_apps_dialog_message));
        dialog.setPositiveText(getActivity().getResources().getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "noAppsAvailableDialog");
    }

    /**
     * MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, which is what
     * startActivity resolves against; an empty list returns false.
     */
    public boolean isIntentHandled(Intent intent) {
        List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Each time the view is created, the request is read from the arguments, the progress bar is
     * shown with the container hidden, and loadReport starts a generation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            reportInputs = getArguments().getParcelable("arg_report_inputs");
        }

        rootView = inflater.inflate(R.layout.reports_display_fragment, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.report_display_progress_view);
        progressBar.setIndeterminateDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.anim_heart_logo_outline_pink));
        progressBar.setVisibility(View.VISIBLE);
        reportContainer = (LinearLayout) rootView.findViewById(R.id.report_display_container);
        reportContainer.setVisibility(View.GONE);
        viewReportButton = rootView.findViewById(R.id.view_report_button);
        emailReportButton = rootView.findViewById(R.id.email_report_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
        viewReportButton.setOnClickListener(viewReportClickListener);
        emailReportButton.setOnClickListener(emailReportClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // progress indicator shows while report loads
        loadReport();

        return rootView;
    }

    /**
     * Leaves the report screen by finishing the host activity.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    /**
     * Any dialog result finishes the host activity; the null check covers a fragment detached
     * before the user answers.
     */
    private void showReportError() {
        showErrorDialogWithListener(getString(R.string.error),
                getString(R.string.reports_error_dialog_message), "reportErrorDialog",
                new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
    }
}
