/*
 * Holds the output of one report build: either a type with an error message, or a type with metric
 * and filter lists stamped with their creation time. The date range is set afterwards through
 * setters and stays null until then.
 */
package app.report.model;

import java.util.Date;
import java.util.List;

public class ReportResult {

    private int reportType;
    private String errorMessage;
    private Date startDate;
    private Date endDate;
    private Date createdDate;

    private List<ReportMetric> metrics;
    private List<ReportFilter> filters;

    /**
     * Leaves metrics, filters and createdDate null; ReportGenerateTask treats a non-empty message
     * as failure and exports nothing.
     */
    public ReportResult(int type, String errorMessage) {
        this.reportType = type;
        this.errorMessage = errorMessage;
    }

    /**
     * createdDate is the time of construction, not part of the report's date range.
     */
    public ReportResult(int type, List<ReportMetric> metrics, List<ReportFilter> filters) {
        this.reportType = type;
        this.metrics = metrics;
        this.filters = filters;
        this.createdDate = new Date();
    }

    public List<ReportMetric> getMetrics() {
        return metrics;
    }

    public List<ReportFilter> getFilters() {
        return filters;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getReportType() {
        return reportType;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
