/*
 * Runs one report request in the background: it picks a data source by report type to build a
 * ReportResult, exports that result as PDF or CSV, and hands a ReportOutcome to the task listener.
 * The controllers and exporter are looked up from ServiceLocator once, in the constructor. Each of
 * the three outcomes, error message, export exception or file Uri, ends in one listener call
 * followed by a return.
 */
package app.report.task;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;
import app.report.model.ReportOutcome;
import app.report.model.ReportRequest;
import app.report.model.ReportResult;
import app.report.pdf.ReportExporter;

public class ReportGenerateTask extends AbstractAgentTask<ReportOutcome, Void> {

    private static final String LOG_TAG = ReportGenerateTask.class.getSimpleName();

    private String taskKey;
    private ReportRequest request;
    private OrderController dataSource;
    private InventoryController salesDataSource;
    private ReportExporter exporter;

    public ReportGenerateTask(ReportRequest request) {
        this.request = request;
        dataSource = (OrderController) ServiceLocator.get(OrderController.class);
        salesDataSource = (InventoryController) ServiceLocator
                .get(InventoryController.class);
        exporter = (ReportExporter) ServiceLocator.get(ReportExporter.class);
    }

    /**
     * Computed once and cached, the key joins this class's name, the order controller's runtime
     * class name and the request's hashCode. ReportRequest does not override hashCode, so two
     * requests with equal fields still get different keys, and a null request contributes 0.
     */
    @Override
    public String getTaskKey() {
        if (taskKey == null) {
            int requestHashCode = request != null ? request.hashCode() : 0;

            taskKey = ReportGenerateTask.class.getCanonicalName()
                    + dataSource.getClass().getCanonicalName()
                    + requestHashCode;
        }
        return taskKey;
    }

    @Override
    public void run() {
        ReportResult result;
        // 0: customer sales detail, 1: customer sales summary, otherwise inventory
        if (this.request.getReportType() == 0) {
            result = dataSource.buildCustomerSalesDetailReport(request);
        } else if (this.request.getReportType() == 1) {
            result = dataSource.buildCustomerSalesSummaryReport(request);
        } else {
            result = salesDataSource.buildInventoryReport(request);
        }

        // Needs a non-null result; a non-empty error message is reported as TYPE_ERROR_MESSAGE and
        // no file is exported.
        if (!TextUtils.isEmpty(result.getErrorMessage())) {
            getListener().onResult(getTaskKey(), new ReportOutcome(ReportOutcome.TYPE_ERROR_MESSAGE,
                    result.getErrorMessage()));
            return;
        }

        Uri uri;

        // Only the export step is guarded; an exception here becomes a TYPE_EXCEPTION outcome
        // whose message may be null, while exceptions from building the report propagate out of
        // run.
        try {
            // format 0 is PDF, anything else CSV
            if (request.getFormat() == 0) {
                uri = exporter.exportPdf(result);
            } else {
                uri = exporter.exportCsv(result);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error gererating report.", e);
            getListener().onResult(getTaskKey(), new ReportOutcome(ReportOutcome.TYPE_EXCEPTION,
                    e.getMessage()));
            return;
        }

        getListener().onResult(getTaskKey(), new ReportOutcome(uri));
    }

    /**
     * Both hooks are empty, so cancel does not stop a build or export in progress.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void cancel() {
    }

}
