/*
 * Converts Unix epoch seconds to a Date by multiplying by 1000 to get milliseconds.
 */
package com.crashlytics.api;

import java.util.Date;

public class ApiUtils {

    public static Date dateFromEpochSeconds(long epochSeconds) {
        return new Date(epochSeconds * 1000);
    }
}
