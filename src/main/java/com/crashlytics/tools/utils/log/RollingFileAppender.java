/*
 * Names log4j's rolling file appender here, with unchanged behavior.
 */
package com.crashlytics.tools.utils.log;

public class RollingFileAppender extends org.apache.log4j.RollingFileAppender {

}
