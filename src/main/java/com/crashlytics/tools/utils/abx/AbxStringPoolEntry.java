package com.crashlytics.tools.utils.abx;

/**
 * The value of a string resource, as read from the resource table's string pool; null when the
 * resource does not hold a string.
 */
public class AbxStringPoolEntry {

    private final String _value;

    public AbxStringPoolEntry(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public String toString() {
        // Returns null, not text, when the resource holds no string.
        return _value;
    }
}
