/*
 * Checked exception with a message, thrown when a message template cannot be parsed.
 */
package com.dorratra.field.custom.alertaction;

public class ConsoleMetricReadingException extends Exception  {
	public ConsoleMetricReadingException(String s) {
		super(s);
	}
}
