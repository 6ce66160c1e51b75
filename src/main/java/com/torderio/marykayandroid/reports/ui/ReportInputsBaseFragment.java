/*
 * Builds a report input form whose only choice is the output format, picked in a single-choice
 * dialog and reported to the host through CustomerSelectionListener. The host sends the updated
 * request back through updateInputs, which stores it, shows the chosen format and refreshes the
 * run button. Until the run button gets runClickListener, it opens the format dialog. Subclasses
 * reuse the dialog, the listener wiring and the format labels, and override how the inputs are
 * shown and when running is allowed.
 */
package com.torderio.marykayandroid.reports.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;

import app.report.model.ReportRequest;

public class ReportInputsBaseFragment extends BaseFragment {

    /**
     * Scratch value for the format dialog: an index into R.array.report_formats, or -1 after
     * cancel.
     */
    private int selectedFormat = -1;

    private TextView formatLabel;
    private TextView formatValueView;
    private Button runButton;
    private Dialog formatDialog;
    private LinearLayout formatLayout;
    private TextView titleView;

    /**
     * Set in onAttach only when the context implements the interface; it is otherwise null, so
     * every use checks it first.
     */
    private CustomerSelectionListener listener;
    private ReportRequest reportInputs;

    public static ReportInputsBaseFragment newInstance(int reportType) {

        Bundle bundle = new Bundle();
        bundle.putInt("report_type", reportType);
        ReportInputsBaseFragment fragment = new ReportInputsBaseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Preselects the current request's format, or 0 when there is no request yet.
     */
    protected View.OnClickListener formatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int format = 0;
            if (reportInputs != null) {
                format = reportInputs.getFormat();
            }
                formatDialog = createFormatDialog(format);
                formatDialog.show();
        }
    };

    /**
     * Passes the current request, which may be null, to the host to start the report.
     */
    protected View.OnClickListener runClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onReportInputsChanged(reportInputs);
            }
        }
    };

    /**
     * Only ever enables the button; while the format is -1 it returns early and leaves the
     * button's earlier state and listener in place.
     */
    protected void updateRunButton() {
        if (getReportInputs().getFormat() == -1) {
            return;
        }
            runButton.setEnabled(true);
            runButton.setOnClickListener(runClickListener);
    }

    /**
     * A format of -1 is shown with row 0 checked so one choice is always marked. Tapping a row
     * only updates selectedFormat, cancel resets it to -1 without telling the host, and OK reports
     * the current selectedFormat.
     */
    protected Dialog createFormatDialog(int format) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        this.selectedFormat = format;

        if (format == -1){
            selectedFormat = 0;
        }

        alertDialog
            .setSingleChoiceItems(R.array.report_formats, selectedFormat,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        selectedFormat = i;
                    }
                })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int i) {
                    selectedFormat =  -1;
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onFormatSelected(selectedFormat);
                }
            }
        });

        return alertDialog.create();
    }

    /**
     * Maps 0 to the PDF label and 1 to the CSV label; any other value, including -1, gives an
     * empty string.
     */
    protected String formatLabel(int format) {
        String label = "";

        switch (format) {
            case 0:
                label = getString(R.string.reports_input_format_pdf);
                break;
            case 1:
                label = getString(R.string.reports_input_format_csv);
                break;
            default:
                label = "";
                break;
        }

        return label;
    }

    protected CustomerSelectionListener getListener() {
        return listener;
    }

    protected ReportRequest getReportInputs() {
        return reportInputs;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof CustomerSelectionListener) {
                listener = (CustomerSelectionListener) context;
            }
        } catch (ClassCastException cce) {
            throw new ClassCastException(
                context.toString() + " must implement CustomerSelectionListener");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_inputs_fragment, container, false);

        if (getArguments() != null) {
            ReportRequest.fromReportTypeCode(getArguments().getInt("report_type"));
        }

        bindViews(view);

        return view;
    }

    /**
     * Shows the "format selected" caption and the label for the request's format.
     */
    protected void showFormat(@NonNull ReportRequest reportInputs) {
        int format = reportInputs.getFormat();
        formatLabel.setText(getString(R.string.reports_input_format_selected_text));
        formatValueView.setText(formatLabel(format));

    }

    protected void setReportInputs(ReportRequest reportInputs) {
        this.reportInputs = reportInputs;
    }

    /**
     * The run button and the format row both start out opening the format dialog. A missing
     * request or a negative report type shows the empty "choose format" prompt.
     */
    protected void bindViews(View view) {
        formatLabel = (TextView) view.findViewById(R.id.reports_inputs_choose_format);
        formatValueView = (TextView) view.findViewById(R.id.reports_inputs_format);
        runButton = (Button) view.findViewById(R.id.reports_inputs_run_report);
        runButton.setOnClickListener(formatClickListener);
        formatLayout = (LinearLayout) view.findViewById(R.id.chose_format_layout);
        formatLayout.setOnClickListener(formatClickListener);
        getActivity().getIntent().getIntExtra(ReportInputsActivity.reportTypeKey, 0);

        if (reportInputs == null || reportInputs.getReportType() < 0) {
            formatLabel.setText(getString(R.string.reports_input_choose_format_empty_text));
        }

        titleView = (TextView) view.findViewById(R.id.reportInputsTitle);
        titleView.setText(getString(R.string.reports_inventory_detail));
    }

    /**
     * Stores the request before refreshing the views, since updateRunButton reads it back through
     * getReportInputs.
     */
    protected void updateInputs(ReportRequest reportInputs) {
        this.reportInputs = reportInputs;
        if (reportInputs != null) {
            showFormat(reportInputs);
        }
        updateRunButton();
    }
}
