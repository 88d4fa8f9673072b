package com.zalmerio.cloud.common;

/**
 * Collects the logs of one cloud log source into files of a folder.
 */
public interface CloudLogAdapter {

	/**
	 * Writes the records the filter accepts into files under targetDirectory.
	 */
	public void collect(String targetDirectory, CloudLogFilter filter) throws CloudException;
}
