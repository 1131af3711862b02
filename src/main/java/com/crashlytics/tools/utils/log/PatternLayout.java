/*
 * Names log4j's pattern layout in this package, with unchanged behavior.
 */
package com.crashlytics.tools.utils.log;

public class PatternLayout extends org.apache.log4j.PatternLayout {

}
