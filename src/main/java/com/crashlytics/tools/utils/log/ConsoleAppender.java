/*
 * Names log4j's console appender in this package, with unchanged behavior.
 */
package com.crashlytics.tools.utils.log;

public class ConsoleAppender extends org.apache.log4j.ConsoleAppender {

}
