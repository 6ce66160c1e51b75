/*
 * Pairs a metric name with a float value; a null name is stored as an empty string, so getName
 * never returns null.
 */
package app.report.model;

public class ReportMetric {

    private String name;
    private float value;

    public ReportMetric(String name, float value) {
        this.name = name == null ? "" : name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public float getValue() {
        return value;
    }
}
