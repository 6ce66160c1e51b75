/*
 * Exports a ReportResult as a CSV or PDF file in a "reports" folder under the app's files
 * directory and returns a FileProvider content Uri for it. The CSV exporters write metric names as
 * a header line, then quoted filter items as rows, then disclaimer lines split on '%'. The PDF
 * exporters inflate page templates, fill a header, add one table row per filter, and paginate by
 * measuring each page against the printable content rect and pushing trailing rows onto a
 * following page. Once every page exists they stamp "page n of total", draw each page into a
 * PrintedPdfDocument and save it. The retinol variants group filters by a title matching one of
 * four fixed phase strings and give each phase its own pages or CSV section. Every export first
 * deletes all files already in the reports folder.
 */
package app.report.pdf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import app.auth.model2.UserProfile;
import app.base.ContentResolverBase;
import app.report.model.ReportFilter;
import app.report.model.ReportMetric;
import app.report.model.ReportResult;
import app.util.misc.TextViewUtils;

import com.torderio.marykayandroid.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Relies on the inherited getContext() for resources, inflation and the files directory, and on
 * getRepository() for the current user shown in PDF headers.
 */
public class ReportExporter extends ContentResolverBase {
    public ReportExporter(Context context) {
        super(context);
    }


    /**
     * Writes one phase block: a quoted title line, then for each filter whose title equals the
     * phase, a row of its quoted items followed by a quoted "Notes:" line; with zero or one filter
     * only the title line is written.
     */
    private void writePhaseSection(Writer fileWriter, ReportResult reportResult, String phase) throws IOException {
        fileWriter.append("\"");
        fileWriter.append(phase);
        fileWriter.append("\"");
        fileWriter.append('\n');
        if (reportResult.getFilters().size() > 1) {
            for (ReportFilter filter : reportResult.getFilters()) {
                if (filter.getTitle().equals(phase)) {
                    for (String s : filter.getItems()) {
                        fileWriter.append("\"");
                        // Doubles embedded quotes inside a quoted field, so an item He said "hi"
                        // is written as "He said ""hi""".
                        fileWriter.append(s.replace("\"", "\"\""));
                        fileWriter.append("\"");
                        // Every cell, the last one included, is followed by a comma, so each row
                        // ends with an empty trailing field.
                        fileWriter.append(',');
                    }
                    fileWriter.append('\n');
                    fileWriter.append("\"");
                    fileWriter.append("Notes:");
                    fileWriter.append("\"");
                    fileWriter.append('\n');
                }
            }
        }
    }

    /**
     * An empty or null title yields only the current epoch milliseconds; otherwise spaces are
     * stripped and a timestamp appended, so "Sales Summary" becomes "SalesSummary_" followed by 14
     * digits.
     */
    private String buildFileName(String reportTitle) {
        if (TextUtils.isEmpty(reportTitle))
            return Long.toString(System.currentTimeMillis());

        StringBuilder fileNameBuilder = new StringBuilder(reportTitle.replace(" ", ""));
        // The pattern uses kk, the 1-24 hour field, so times in the midnight hour come out as hour
        // 24; formatting uses the default locale and time zone.
        SimpleDateFormat reportFileNameDateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
        fileNameBuilder.append("_").append(reportFileNameDateFormat.format(new Date()));
        return fileNameBuilder.toString();
    }

    /**
     * US Letter, colour, zero minimum margins; the content rect the PDF document derives from
     * these sets the width every page is measured at and the height it must fit in.
     */
    @NonNull
    @RequiresApi(api = 19)
    private PrintAttributes createPrintAttributes() {
        return new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                .build();
    }

    /**
     * Maps type codes 0-3 to string resources; any other code gives "", which buildFileName turns
     * into a timestamp-only name. Code 2 is also the one exportPdf checks to show the inventory
     * no-data message.
     */
    public static String getReportTitle(Context context, int reportType) {
        String reportTitle;
        switch (reportType) {
            case 0:
                reportTitle = context.getString(R.string.reports_customer_sales_detail);
                break;
            case 1:
                reportTitle = context.getString(R.string.reports_customer_sales_summary);
                break;
            case 2:
                reportTitle = context.getString(R.string.reports_inventory_detail);
                break;
            case 3:
                reportTitle = context.getString(R.string.reports_retinol_report);
                break;
            default:
                reportTitle = "";
                break;
        }

        return reportTitle;
    }

    /**
     * Builds the column-title row: each metric's value is its column's layout weight at zero base
     * width, so weights 1, 2 and 1 split the row 25%, 50% and 25%. Data rows use the same weights
     * by column position, which keeps them aligned with these titles.
     */
    private TableRow buildHeaderRow(Context context, ReportResult reportResult, int dividerWidth, LayoutInflater inflater) {
        // Inflating with a null parent drops the XML root's layout params, which is why each cell
        // gets explicit TableRow.LayoutParams below.
        TableRow headerRow = (TableRow) inflater.inflate(R.layout.pdf_report_table_row, null);

        for (ReportMetric reportMetric : reportResult.getMetrics()) {
            TextView metricTextView = (TextView) inflater.inflate(R.layout.pdf_report_table_cell, null);
            metricTextView.setText(reportMetric.getName());
            metricTextView.setGravity(Gravity.CENTER);
            TextViewUtils.setTextAppearanceCompat(metricTextView, context, R.style.TableRowCell_ColumnTitle);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, reportMetric.getValue());
            // A right margin of dividerWidth on every cell leaves a gap of that width between
            // neighbouring columns.
            layoutParams.setMargins(0, 0, dividerWidth, 0);
            metricTextView.setLayoutParams(layoutParams);
            headerRow.addView(metricTextView);
        }
        return headerRow;
    }

    /**
     * Sets the report title, a run-date line with an optional date-range line, and the consultant
     * line built from the current user.
     */
    private void fillReportHeader(ReportResult reportResult, LinearLayout headerLayout) {
        ((TextView) headerLayout.findViewById(R.id.pdf_report_title)).setText(getReportTitle(getContext(), reportResult.getReportType()));

        // M/d/yy writes month and day without leading zeros and a two-digit year.
        SimpleDateFormat dateRangeFormat = new SimpleDateFormat("M/d/yy");
        StringBuilder headerTextBuilder = new StringBuilder(getContext().getString(R.string.reports_run_date,
                dateRangeFormat.format(reportResult.getCreatedDate())));
        // The range line is added only when both start and end dates are set; with either one null
        // the header shows just the run date.
        if (reportResult.getStartDate() != null && reportResult.getEndDate() != null) {
            headerTextBuilder.append(getContext().getString(R.string.new_line_char));
            headerTextBuilder.append(getContext().getString(R.string.reports_run_date_range,
                    dateRangeFormat.format(reportResult.getStartDate()),
                    dateRangeFormat.format(reportResult.getEndDate())));
        }
        TextView consultantTextView = (TextView) headerLayout.findViewById(R.id.report_consultant_info);
        // With no current user the consultant text view keeps whatever text its layout defines.
        UserProfile user = getRepository().getCurrentUser();
        if (user != null) {
            StringBuilder consultantBuilder = new StringBuilder();
            // The unit prefix appears only for an authenticated user with a non-empty unit.
            // Otherwise the line starts with the locale.
            if (user.isAuthenticated() && !TextUtils.isEmpty(user.getUnit())) {
                consultantBuilder.append(user.getUnit()).append("/");
            }
            consultantBuilder.append(user.getLocale());
            // The full address goes on a second line only when an address object is present.
            if (user.getAddress() != null) {
                consultantBuilder.append("\n").append(user.getAddress().getFullAddress());
            }
            consultantTextView.setText(consultantBuilder.toString());
        }
        ((TextView) headerLayout.findViewById(R.id.report_run_date)).setText(headerTextBuilder.toString());
    }

    /**
     * Sets the phase number and week/day caption only for the exact strings "Phase One" to "Phase
     * Four"; any other phase leaves those views as inflated. Texts come from the passed context
     * via getText, which keeps any styling spans in the resources.
     */
    private void fillRetinolHeader(LinearLayout headerLayout,String phase,Context context) {
        if(phase.equals("Phase One")) {
            ((TextView) headerLayout.findViewById(R.id.report_phase_number)).setText(context.getText(R.string.retinol_phase_one));
            ((TextView) headerLayout.findViewById(R.id.report_phase_weeks_days)).setText(context.getText(R.string.retinol_report_phase_one_header));
        } else if(phase.equals("Phase Two")) {
            ((TextView) headerLayout.findViewById(R.id.report_phase_number)).setText(context.getText(R.string.retinol_phase_two));
            ((TextView) headerLayout.findViewById(R.id.report_phase_weeks_days)).setText(context.getText(R.string.retinol_report_phase_two_header));
        } else if(phase.equals("Phase Three")) {
            ((TextView) headerLayout.findViewById(R.id.report_phase_number)).setText(context.getText(R.string.retinol_phase_three));
            ((TextView) headerLayout.findViewById(R.id.report_phase_weeks_days)).setText(context.getText(R.string.retinol_report_phase_three_header));
        } else if(phase.equals("Phase Four")) {
            ((TextView) headerLayout.findViewById(R.id.report_phase_number)).setText(context.getText(R.string.retinol_phase_four));
            ((TextView) headerLayout.findViewById(R.id.report_phase_weeks_days)).setText(context.getText(R.string.retinol_report_phase_four_header));
        }

        // Same consultant-line logic as fillReportHeader, so a change to that format must be made
        // in both places.
        TextView consultantTextView = (TextView) headerLayout.findViewById(R.id.report_consultant_info);
        UserProfile user = getRepository().getCurrentUser();
        if (user != null) {
            StringBuilder consultantBuilder = new StringBuilder();
            if (user.isAuthenticated() && !TextUtils.isEmpty(user.getUnit())) {
                consultantBuilder.append(user.getUnit()).append("/");
            }
            consultantBuilder.append(user.getLocale());
            if (user.getAddress() != null) {
                consultantBuilder.append("\n").append(user.getAddress().getFullAddress());
            }
            consultantTextView.setText(consultantBuilder.toString());
        }
    }

    /**
     * Writes the finished document to the reports folder and closes it, so the document can't be
     * used after this call; the returned Uri is built from the same file.
     */
    @RequiresApi(api = 19)
    private Uri savePdfFile(String reportTitle, PdfDocument document) {
        String fileName = buildFileName(reportTitle);
        OutputStream fileOutputStream;
        Uri uri;
        try {
            // Clears earlier exports of any kind before writing; delete and mkdirs results are not
            // checked.
            File reportDirectory = new File(getContext().getFilesDir(), "reports");
            if (reportDirectory.exists()) {
                String[] children = reportDirectory.list();
                for (int i = 0; i < children.length; i++)
                    new File(reportDirectory, children[i]).delete();
            } else {
                reportDirectory.mkdirs();
            }
            File reportFile = new File(reportDirectory, fileName + ".pdf");
            // getUriForFile throws IllegalArgumentException unless the authority string names a
            // FileProvider whose configured paths cover this folder; the Uri only encodes the
            // path, so it can be made before the file is written.
            uri = FileProvider.getUriForFile(getContext(), getContext().getString(R.string.reports_file_provider_authority), reportFile);

            fileOutputStream = new FileOutputStream(reportFile);
            // writeTo has to come before close, since PdfDocument rejects writes once it is
            // closed.
            document.writeTo(fileOutputStream);
            document.close();
            fileOutputStream.close();

            return uri;
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers see a RuntimeException instead of an
            // IOException.
            throw new RuntimeException("Error generating file", e);
        }
    }

    /**
     * Writes a flat CSV: metric names as the first line, one line of quoted items per filter, a
     * blank line, then the disclaimer. Returns the content Uri once the writer is closed.
     */
    public Uri exportCsv(ReportResult reportResult) {
        String reportTitle = getReportTitle(getContext(), reportResult.getReportType());
        String fileName = buildFileName(reportTitle);

        Writer fileWriter;
        Uri uri;
        try {

            File reportDirectory = new File(getContext().getFilesDir(), "reports");
            if (reportDirectory.exists()) {
                String[] children = reportDirectory.list();
                for (int i = 0; i < children.length; i++)
                    new File(reportDirectory, children[i]).delete();
            } else {
                reportDirectory.mkdirs();
            }
            File reportFile = new File(reportDirectory, fileName + ".csv");

            // The ISO-8859-1 writer replaces characters outside Latin-1 with the encoder's
            // substitute instead of failing.
            fileWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(reportFile), "ISO-8859-1"));
            for (ReportMetric metric : reportResult.getMetrics()) {
                fileWriter.append(metric.getName());
                fileWriter.append(',');
            }
            fileWriter.append('\n');
            // With zero or one filter no data rows are written, leaving just the header, a blank
            // line and the disclaimer.
            if (reportResult.getFilters().size() > 1) {
                for (ReportFilter filter : reportResult.getFilters()) {
                    for (String s : filter.getItems()) {
                        fileWriter.append("\"");
                        fileWriter.append(s.replace("\"", "\"\""));
                        fileWriter.append("\"");
                        fileWriter.append(',');
                    }
                    fileWriter.append('\n');
                }
            }
            fileWriter.append('\n');
            String disclaimer = getContext().getString(R.string.reports_legal_disclaimer_spreadsheet_2);
            //Split legal disclaimer string by % character and output the resulting lines
            for (String disclaimerLine : disclaimer.split("%")) {
                fileWriter.append('"');
                fileWriter.append(disclaimerLine);
                fileWriter.append('"');
                fileWriter.append(',');
                fileWriter.append('\n');
            }
            // Closing flushes the buffered writer, so the file is complete before its Uri is
            // handed back.
            fileWriter.close();
            uri = FileProvider.getUriForFile(getContext(), getContext().getString(R.string.reports_file_provider_authority), reportFile);
        } catch (IOException e) {
            throw new RuntimeException("Error generating file", e);
        }

        return uri;

    }

    /**
     * Lays out the whole report as views, paginates them, then draws each page into a PDF and
     * saves it. Only the first page carries the report header; later pages hold only a table.
     */
    public Uri exportPdf(ReportResult reportResult) {
        Uri reportUri;
        PrintAttributes printAttributes = createPrintAttributes();
        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(getContext(), printAttributes);
        // The content rect's width is the exact width every page is measured at, and its height is
        // the limit a page's natural height must stay under.
        Rect rect = pdfDocument.getPageContentRect();

        int dividerWidth = getContext().getResources().getDimensionPixelSize(R.dimen.pdf_report_table_divider_width_px);
        int pageIndex = 0;
        List<FrameLayout> pages = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Each page is a separate instance of the same template, so views are looked up per page
        // rather than once for the whole report.
        FrameLayout reportFrame = (FrameLayout) inflater.inflate(R.layout.pdf_report_template_layout, null);

        pages.add(reportFrame);

        LinearLayout headerLayout = (LinearLayout) inflater.inflate(R.layout.pdf_report_table_header, null);
        fillReportHeader(reportResult, headerLayout);

        TableLayout tableLayout = (TableLayout) inflater.inflate(R.layout.pdf_report_table_layout, null, false);
        // Each page's table gets this same id so pages.get(i).findViewById finds that page's own
        // table; the lookup is scoped to one page.
        tableLayout.setId(R.id.report_table_layout);

        ((LinearLayout) pages.get(0).findViewById(R.id.pdf_page_content)).addView(headerLayout);
        ((LinearLayout) pages.get(0).findViewById(R.id.pdf_page_content)).addView(tableLayout);

        // Rows are built only when there are two or more filters; otherwise the first page shows
        // its no-data view.
        if (reportResult.getFilters().size() > 1) {
            ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).addView(buildHeaderRow(getContext(), reportResult,
                    dividerWidth, inflater));
            int rowInc = 0;
            for (ReportFilter filter : reportResult.getFilters()) {
                TableRow tableRow = (TableRow) inflater.inflate(R.layout.pdf_report_table_row, null);
                // Rows are tagged with boxed Integers 0, 1, 2 and so on; findViewWithTag compares
                // with equals, so the last row can later be found by value.
                tableRow.setTag(rowInc++);
                int itemIndex = 0;
                for (String item : filter.getItems()) {
                    TextView textView = (TextView) inflater.inflate(R.layout.pdf_report_table_cell, null);
                    // Each item takes the weight of the metric at the same position, so a filter
                    // with more items than there are metrics throws IndexOutOfBoundsException.
                    TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,
                            reportResult.getMetrics().get(itemIndex).getValue());
                    tableLayoutParams.setMargins(0, 0, dividerWidth, 0);
                    textView.setLayoutParams(tableLayoutParams);
                    textView.setText(item);
                    tableRow.addView(textView);
                    itemIndex++;
                }
                ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).addView(tableRow);
                // Measuring starts once the table holds 20 children, counting the column-title row
                // (header plus 19 data rows), or after the final filter row. A page that still
                // fits is checked again after every later row, since its count stays at 20 or
                // more.
                if (((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).getChildCount() >= 20
                        || rowInc == reportResult.getFilters().size()) {

                    // The exact width with unspecified height makes getMeasuredHeight return the
                    // page's natural content height, which is compared with the printable height.
                    pages.get(pageIndex).measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    if (pages.get(pageIndex).getMeasuredHeight() >= rect.height()) {
                        // Move trailing rows onto the next page until this page fits
                        while (pages.get(pageIndex).getMeasuredHeight() >= rect.height()) {
                            // The next page is created only on the first overflow; later moves
                            // reuse it, and inserting at index 0 keeps the moved rows in their
                            // original order.
                            if (pages.size() == pageIndex + 1) {
                                pages.add((FrameLayout) inflater.inflate(R.layout.pdf_report_template_layout, null));
                                TableLayout newTableLayout = (TableLayout) inflater.inflate(R.layout.pdf_report_table_layout, null);
                                newTableLayout.setId(R.id.report_table_layout);
                                ((LinearLayout) pages.get(pageIndex + 1).findViewById(R.id.pdf_page_content)).addView(newTableLayout);
                            }

                            // Takes the current page's last table child, whether a data row or the
                            // column-title row, moves it, then re-measures until the page fits.
                            View rowToMove = ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout))
                                    .getChildAt(((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).getChildCount() - 1);
                            ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).removeViewAt(((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).getChildCount() - 1);
                            ((LinearLayout) pages.get(pageIndex + 1).findViewById(R.id.report_table_layout)).addView(rowToMove, 0);
                            pages.get(pageIndex).measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                        }

                        ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout))
                                .getChildAt(((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).getChildCount() - 1)
                                .setPadding(1, 1, 0, 1);
                        // Re-measures after the last row that stayed on this page is given a
                        // 1-pixel padding, then lays the page out using its table's measured size
                        // as bounds.
                        pages.get(pageIndex).measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        pages.get(pageIndex).layout(0, 0, pages.get(pageIndex).findViewById(R.id.report_table_layout).getMeasuredWidth(), pages.get(pageIndex).findViewById(R.id.report_table_layout).getMeasuredHeight());
                        // Later rows go to the next page, which may already hold the rows just
                        // moved there.
                        pageIndex++;
                    }
                }

            }

            // The final data row is looked up by its tag on the current page and given
            // dividerWidth padding on every side but the right.
            if (rowInc > 0) {
                pages.get(pageIndex).findViewById(R.id.report_table_layout).findViewWithTag(rowInc - 1).setPadding(dividerWidth, dividerWidth, 0, dividerWidth);
            }
        } else {
            // For report type 2 the no-data view shows an inventory-specific message; other types
            // keep the text from the layout.
            pages.get(pageIndex).findViewById(R.id.pdf_no_data_view).setVisibility(View.VISIBLE);
            if (reportResult.getReportType() == 2) {
                ((TextView) pages.get(pageIndex).findViewById(R.id.pdf_no_data_view))
                        .setText(getContext().getString(R.string.reports_no_data_message_inventory));
            }
        }

        // The last page is measured and laid out here, which also covers a one-page or no-data
        // report that never reached the overflow code.
        pages.get(pageIndex).measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        pages.get(pageIndex).layout(0, 0, pages.get(pageIndex).findViewById(R.id.report_table_layout).getMeasuredWidth(), pages.get(pageIndex).findViewById(R.id.report_table_layout).getMeasuredHeight());

        // Numbering waits until all pages exist so the total in "page n of total" is known. Each
        // page is measured and laid out again because setting that text can change its size.
        int pageNumber = 1;
        for (FrameLayout page : pages) {
            ((TextView) page.findViewById(R.id.pdf_template_page_number))
                    .setText(getContext().getString(R.string.reports_page_number, Integer.toString(pageNumber), Integer.toString(pages.size())));
            page.measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            page.layout(0, 0, page.findViewById(R.id.report_table_layout).getMeasuredWidth(),
                    page.findViewById(R.id.report_table_layout).getMeasuredHeight());

            // Pages are drawn in list order and numbered from 1 in steps of 1.
            PdfDocument.Page pdfDocumentPage = pdfDocument.startPage(pageNumber);
            page.draw(pdfDocumentPage.getCanvas());
            pdfDocument.finishPage(pdfDocumentPage);
            pageNumber++;
        }

        // savePdfFile also closes the document.
        reportUri = savePdfFile(getReportTitle(getContext(), reportResult.getReportType()), pdfDocument);

        return reportUri;
    }

    /**
     * Writes the same header and disclaimer as exportCsv, but the body is four phase blocks in
     * fixed order, each followed by a blank line. Filters whose title matches none of the four
     * phase strings are left out.
     */
    public Uri exportRetinolCsv(ReportResult reportResult) {
        String reportTitle = getReportTitle(getContext(), reportResult.getReportType());
        String fileName = buildFileName(reportTitle);

        Writer fileWriter;
        Uri uri;
        try {

            File reportDirectory = new File(getContext().getFilesDir(), "reports");
            if (reportDirectory.exists()) {
                String[] children = reportDirectory.list();
                for (int i = 0; i < children.length; i++)
                    new File(reportDirectory, children[i]).delete();
            } else {
                reportDirectory.mkdirs();
            }
            File reportFile = new File(reportDirectory, fileName + ".csv");

            fileWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(reportFile), "ISO-8859-1"));
            for (ReportMetric metric : reportResult.getMetrics()) {
                fileWriter.append(metric.getName());
                fileWriter.append(',');
            }
            fileWriter.append('\n');

            writePhaseSection(fileWriter,reportResult, "Phase One");
            fileWriter.append('\n');
            writePhaseSection(fileWriter,reportResult, "Phase Two");
            fileWriter.append('\n');
            writePhaseSection(fileWriter,reportResult, "Phase Three");
            fileWriter.append('\n');
            writePhaseSection(fileWriter,reportResult, "Phase Four");
            fileWriter.append('\n');

            // Same '%'-split disclaimer output as exportCsv.
            String disclaimer = getContext().getString(R.string.reports_legal_disclaimer_spreadsheet_2);
            //Split legal disclaimer string by % character and output the resulting lines
            for (String disclaimerLine : disclaimer.split("%")) {
                fileWriter.append('"');
                fileWriter.append(disclaimerLine);
                fileWriter.append('"');
                fileWriter.append(',');
                fileWriter.append('\n');
            }
            fileWriter.close();
            uri = FileProvider.getUriForFile(getContext(), getContext().getString(R.string.reports_file_provider_authority), reportFile);



        } catch (IOException e) {
            throw new RuntimeException("Error generating file", e);
        }

        return uri;

    }

    /**
     * Builds pages for each of the four phases separately, sums their page counts into one total,
     * then draws all of them in phase order with continuous numbering. The passed context supplies
     * the phase header and notes texts; everything else uses getContext().
     */
    public Uri exportRetinolPdf(ReportResult reportResult, Context mContext) {
        Uri reportUri;
        PrintAttributes printAttributes = createPrintAttributes();
        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(getContext(), printAttributes);
        Rect rect = pdfDocument.getPageContentRect();
        int count = 0;
        // Raw Pair types, so first and second are cast back to their real types where they are
        // read.
        List<Pair> phases = new ArrayList<Pair>();
        Pair<List<FrameLayout>, Integer> phaseResult = buildRetinolPages(reportResult, mContext, rect, "Phase One");
        count += phaseResult.first.size();
        phases.add(phaseResult);
        phaseResult = buildRetinolPages(reportResult, mContext, rect, "Phase Two");
        count += phaseResult.first.size();
        phases.add(phaseResult);
        phaseResult = buildRetinolPages(reportResult, mContext, rect, "Phase Three");
        count += phaseResult.first.size();
        phases.add(phaseResult);
        phaseResult = buildRetinolPages(reportResult, mContext, rect, "Phase Four");
        count += phaseResult.first.size();
        phases.add(phaseResult);
        int pageNumber = 1;
        // Phase One pages come first and Phase Four last, numbered without a break and each
        // labelled against the combined count.
        for (Pair pair : phases){
            int pageIndex = (int)pair.second;
            List<FrameLayout> pages = (List<FrameLayout>)pair.first;
            for (FrameLayout page : pages) {
                ((TextView) page.findViewById(R.id.pdf_template_page_number))
                        .setText(getContext().getString(R.string.reports_page_number, Integer.toString(pageNumber), Integer.toString(count)));
                page.measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                page.layout(0, 0, page.findViewById(R.id.report_table_layout).getMeasuredWidth(),
                        page.findViewById(R.id.report_table_layout).getMeasuredHeight());

                PdfDocument.Page pdfDocumentPage = pdfDocument.startPage(pageNumber);
                page.draw(pdfDocumentPage.getCanvas());
                pdfDocument.finishPage(pdfDocumentPage);
                pageNumber++;
            }
        }
        reportUri = savePdfFile(getReportTitle(getContext(), reportResult.getReportType()), pdfDocument);
        return reportUri;
    }

    /**
     * Lays out one phase: a header page, then for each filter titled with this phase an item row
     * followed by a full-width notes row, paginated the same way as exportPdf. Returns the page
     * list and the index of the last page. A phase with no matching filters still yields one page
     * containing the header and, when there are two or more filters, the column-title row.
     */
    public Pair<List<FrameLayout>, Integer> buildRetinolPages(ReportResult reportResult, Context mContext, Rect rect, String phase) {
        int dividerWidth = getContext().getResources().getDimensionPixelSize(R.dimen.pdf_report_table_divider_width_px);
        int pageIndex = 0;
        List<FrameLayout> pages = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        FrameLayout reportFrame = (FrameLayout) inflater.inflate(R.layout.pdf_report_template_layout, null);
        pages.add(reportFrame);

        LinearLayout headerLayout = (LinearLayout) inflater.inflate(R.layout.retinol_pdf_report_table_header, null);
        fillRetinolHeader(headerLayout, phase, mContext);

        TableLayout tableLayout = (TableLayout) inflater.inflate(R.layout.pdf_report_table_layout, null, false);
        tableLayout.setId(R.id.report_table_layout);

        ((LinearLayout) pages.get(0).findViewById(R.id.pdf_page_content)).addView(headerLayout);
        ((LinearLayout) pages.get(0).findViewById(R.id.pdf_page_content)).addView(tableLayout);

        if (reportResult.getFilters().size() > 1) {
            ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).addView(buildHeaderRow(getContext(), reportResult, dividerWidth, inflater));
            int rowInd = 0;
            // Counts matching filters first so the final-row check below can fire on the last row
            // of this phase and not of the whole result.
            int phaseRowCount = 0;
            for (ReportFilter filter : reportResult.getFilters()) {
                if (filter.getTitle().equals(phase)) {
                    phaseRowCount++;
                }
            }
            for (ReportFilter filter : reportResult.getFilters()) {
                if (filter.getTitle().equals(phase)) {

                    TableRow tableRow = (TableRow) inflater.inflate(R.layout.pdf_report_table_row, null);
                    // Only item rows are tagged, with indexes counted within this phase; notes
                    // rows carry no tag.
                    tableRow.setTag(rowInd++);

                    int itemIndex = 0;
                    for (String item : filter.getItems()) {
                        TextView textView = (TextView) inflater.inflate(R.layout.pdf_report_table_cell, null);
                        TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,
                                reportResult.getMetrics().get(itemIndex).getValue());
                        tableLayoutParams.setMargins(0, 0, dividerWidth, 0);
                        textView.setLayoutParams(tableLayoutParams);
                        textView.setText(item);
                        tableRow.addView(textView);
                        itemIndex++;
                    }
                    ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).addView(tableRow);

                    //notes row
                    View rowView = inflater.inflate(R.layout.pdf_retinol_report_notes_row, null);
                    // The notes view is the row's only cell, and with weight 1.0 it spans the full
                    // table width.
                    TableRow notesRow = (TableRow) inflater.inflate(R.layout.pdf_report_table_row, null);
                    TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,
                            1.0f);
                    tableLayoutParams.setMargins(0, 0, dividerWidth, 0);
                    rowView.setLayoutParams(tableLayoutParams);
                    ((TextView) rowView.findViewById(R.id.retinol_report_notes_row)).setText(mContext.getString(R.string.retinol_report_row_notes));
                    notesRow.addView(rowView);
                    ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).addView(notesRow);

                    // Each filter adds two children, so with the column-title row the 20-child
                    // check first passes after the tenth filter (1 + 2 × 10 = 21). Since rows move
                    // one child at a time, an item row and its notes row can end up on different
                    // pages.
                    if (((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).getChildCount() >= 20 || rowInd == phaseRowCount) {

                        pages.get(pageIndex).measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        if (pages.get(pageIndex).getMeasuredHeight() >= rect.height()) {
                            // Move trailing rows onto the next page until this page fits
                            while (pages.get(pageIndex).getMeasuredHeight() >= rect.height()) {
                                if (pages.size() == pageIndex + 1) {
                                    pages.add((FrameLayout) inflater.inflate(R.layout.pdf_report_template_layout, null));
                                    TableLayout newTableLayout = (TableLayout) inflater.inflate(R.layout.pdf_report_table_layout, null);
                                    newTableLayout.setId(R.id.report_table_layout);
                                    ((LinearLayout) pages.get(pageIndex + 1).findViewById(R.id.pdf_page_content)).addView(newTableLayout);
                                }

                                View rowToMove = ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout))
                                        .getChildAt(((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).getChildCount() - 1);
                                ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).removeViewAt(((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).getChildCount() - 1);
                                ((LinearLayout) pages.get(pageIndex + 1).findViewById(R.id.report_table_layout)).addView(rowToMove, 0);
                                pages.get(pageIndex).measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                            }

                            ((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout))
                                    .getChildAt(((LinearLayout) pages.get(pageIndex).findViewById(R.id.report_table_layout)).getChildCount() - 1)
                                    .setPadding(1, 1, 0, 1);
                            pages.get(pageIndex).measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            pages.get(pageIndex).layout(0, 0, pages.get(pageIndex).findViewById(R.id.report_table_layout).getMeasuredWidth(), pages.get(pageIndex).findViewById(R.id.report_table_layout).getMeasuredHeight());
                            pageIndex++;
                        }
                    }
                }

            }

            // The last item row is usually on the final page, but when only its notes row was
            // pushed to a new page, the item row stays behind and is found on the page before.
            if (rowInd > 0) {
                View lastItemRow = pages.get(pageIndex).findViewById(R.id.report_table_layout).findViewWithTag(rowInd - 1);
                if (lastItemRow == null) {
                    lastItemRow = pages.get(pageIndex - 1).findViewById(R.id.report_table_layout).findViewWithTag(rowInd - 1);
                }
                lastItemRow.setPadding(dividerWidth, dividerWidth, 0, dividerWidth);
            }
        }

        pages.get(pageIndex).measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        pages.get(pageIndex).layout(0, 0, pages.get(pageIndex).findViewById(R.id.report_table_layout).getMeasuredWidth(), pages.get(pageIndex).findViewById(R.id.report_table_layout).getMeasuredHeight());

        // The returned index is that of the phase's last page, the one measured and laid out just
        // above.
        Pair<List<FrameLayout>, Integer> to_return = new Pair<>(pages, pageIndex);
        return to_return;
    }
}
