/*
 * Callbacks through which the report input screens pass each user choice (customers, format, start
 * or end date, or the whole request) to their attached host.
 */
package com.torderio.marykayandroid.reports.ui;

import java.util.Date;
import java.util.List;

import app.customers.model.Customer;
import app.report.model.ReportRequest;

/**
 * Listener for changes to the report inputs.
 *
 */
public interface CustomerSelectionListener {
    void onCustomersSelected(boolean allSelected, List<Customer> customers);

    void onFormatSelected(int format);

    void onStartDateSelected(Date date);

    void onEndDateSelected(Date date);

    void onReportInputsChanged(ReportRequest reportInputs);
}
