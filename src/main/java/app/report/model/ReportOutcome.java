/*
 * Carries the end result of report generation: either the Uri of the exported file, or a type code
 * with a message when generation failed.
 */
package app.report.model;

import android.net.Uri;

public class ReportOutcome {

    public static int TYPE_ERROR_MESSAGE = 1;
    public static int TYPE_EXCEPTION = 2;

    private int resultType;
    private String message;
    private Uri uri;


    /**
     * Leaves resultType at 0, which differs from both type constants, and message null.
     */
    public ReportOutcome(Uri uri) {
        this.uri = uri;
    }

    public String getMessage() {
        return message;
    }

    public int getResultType() {
        return resultType;
    }

    public Uri getUri() {
        return uri;
    }

    public ReportOutcome(int type, String message) {
        this.resultType = type;
        this.message = message;
    }
}
