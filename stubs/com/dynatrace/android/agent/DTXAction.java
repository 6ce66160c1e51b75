package com.dynatrace.android.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Dynatrace user action: keeps the values reported on it, sends nothing.
 */
public class DTXAction {

    private final String name;
    private final String tag = UUID.randomUUID().toString();
    private final List<String> values = new ArrayList<>();
    private boolean left;

    DTXAction(String name) {
        this.name = name;
    }

    public void reportValue(String key, String value) {
        values.add(key + value);
    }

    public String getRequestTag() {
        return tag;
    }

    public void leaveAction() {
        left = true;
    }
}
