package com.torderio.marykayandroid.core.ui;

/*
 * This is a utility class for having an enum with a localizable label, rather than displaying to the user
 * the enum value straight up.
 */
public class LabeledEnum<T extends Enum<T>> {
    T value;
    String label;

    public LabeledEnum(T value, String label) {
        this.value = value;
        this.label = label;
    }

    public T getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the label, so adapters that display toString, such as ArrayAdapter, show it instead
     * of the enum name.
     */
    @Override
    public String toString() {
        return label;
    }
}
