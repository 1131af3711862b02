package com.crashlytics.tools.utils.abx;

/**
 * An attribute of a binary XML element: its name without namespace prefix and its value as text.
 */
public class AbxAttribute {

    public final String name;
    public final String value;

    /**
     * value is null when the attribute names no pool string.
     */
    public AbxAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        // A null value prints as "name=null".
        return name + "=" + value;
    }
}
