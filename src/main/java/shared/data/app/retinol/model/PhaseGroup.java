/*
 * Holds one retinol phase section: its key, numeric id, expanded flag, a settable position and a
 * growing list of PhaseEntry rows that callers fill through addEntry.
 */
package shared.data.app.retinol.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One retinol phase section: its customers and whether the section is expanded.
 */
public class PhaseGroup {

    private final String phaseKey;
    private final int id;
    private boolean expanded;
    /**
     * Changed only through setPosition; it is 0 until then.
     */
    private int position;
    private final List<PhaseEntry> entries = new ArrayList<>();

    public PhaseGroup(String phaseKey, int id, boolean expanded) {
        this.phaseKey = phaseKey;
        this.id = id;
        this.expanded = expanded;
    }

    /**
     * Returns the live list, so callers that change it change the group.
     */
    public List<PhaseEntry> getEntries() {
        return entries;
    }

    public void addEntry(PhaseEntry entry) {
        entries.add(entry);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPhaseKey() {
        return phaseKey;
    }
}
