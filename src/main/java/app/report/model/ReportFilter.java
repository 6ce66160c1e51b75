/*
 * Holds a titled list of strings for a report, creating the list on first use.
 */
package app.report.model;

import java.util.ArrayList;
import java.util.List;

public class ReportFilter {

    private String title;
    private List<String> items;

    public void addItem(String item) {
        if (items == null) {
            items = new ArrayList<String>();
        }
        items.add(item);
    }

    /**
     * Never returns null; it hands out the live list, so the caller's changes alter this filter.
     */
    public List<String> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
