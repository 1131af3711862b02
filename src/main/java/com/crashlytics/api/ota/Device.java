/*
 * Holds the eight string attributes of a device, which are either read from a json-simple object
 * or passed in one by one. The JSON constructor looks up each key named by a JSON_ constant and
 * hands the values, in the same order, to the field-by-field constructor.
 */
package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

public class Device {
    public static String JSON_IDENTIFIER="identifier";
    public static String JSON_MANUFACTURER="manufacturer";
    public static String JSON_MODEL="model";
    public static String JSON_MODEL_NAME="model_name";
    public static String JSON_NAME="name";
    public static String JSON_OS_VERSION="os_version";
    public static String JSON_STATUS="status";
    public static String JSON_UI_IDIOM="ui_idiom";

    public final String identifier;
    public final String manufacturer;
    public final String model;
    public final String modelName;
    public final String name;
    public final String osVersion;
    public final String status;
    public final String uiIdiom;

    public Device(JSONObject json) {
        // A key that is absent gives a null field, and a value that is not a string makes its cast
        // throw ClassCastException.
        this(
                (String)json.get(JSON_IDENTIFIER),
                (String)json.get(JSON_MANUFACTURER),
                (String)json.get(JSON_MODEL),
                (String)json.get(JSON_MODEL_NAME),
                (String)json.get(JSON_NAME),
                (String)json.get(JSON_OS_VERSION),
                (String)json.get(JSON_STATUS),
                (String)json.get(JSON_UI_IDIOM)
         );
    }

    /**
     * Stores the values as given without checking them, so any field may be null.
     */
    public Device(
            String identifier,
            String manufacturer,
            String model,
            String modelName,
            String name,
            String osVersion,
            String status,
            String uiIdiom) {
        this.identifier = identifier;
        this.manufacturer = manufacturer;
        this.model = model;
        this.modelName = modelName;
        this.name = name;
        this.osVersion = osVersion;
        this.status = status;
        this.uiIdiom = uiIdiom;
    }
}
