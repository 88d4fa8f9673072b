package com.zalmerio.cloud.common;

/**
 * Turns one log line as a cloud gives it into the line that is written to the collected file.
 */
public interface CloudLogLineFormatter {

	public String formatLine(String line);
}
