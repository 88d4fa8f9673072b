// Stand-in for the Google App Engine log download: that service no longer exists, so collect fails
// with a CloudException that says so. getTimeByLatestFile does its real, local work.
package com.zalmerio.cloud.appengine.logs;

import com.zalmerio.cloud.appengine.driver.AppEngineCloudExpoClient;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudLogAdapter;
import com.zalmerio.cloud.common.CloudLogFilter;
import com.zalmerio.cloud.common.CloudLogLineFormatter;

import java.io.File;
import java.util.Properties;

/**
 * The log logId of an App Engine application, with the properties it was asked with ("startTime"
 * ...) and the formatter of its lines.
 */
public class AppEngineLogAdapter implements CloudLogAdapter {

	protected String logId;
	protected Properties properties;
	protected CloudLogLineFormatter formatter;

	public AppEngineLogAdapter(String logId, Properties properties, CloudLogLineFormatter formatter) {
		this.logId = logId;
		this.properties = properties == null ? new Properties() : properties;
		this.formatter = formatter;
	}

	/**
	 * The last-modified time of the newest file under the folder and its subfolders; 0 when the
	 * folder holds no file or does not exist.
	 */
	public static long getTimeByLatestFile(File directory) {
		long latest = 0;
		File[] files = directory == null ? null : directory.listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			long time = file.isDirectory() ? getTimeByLatestFile(file) : file.lastModified();
			if (time > latest) {
				latest = time;
			}
		}
		return latest;
	}

	/**
	 * Always fails: App Engine sign-in by e-mail and password is not available.
	 */
	public void collect(String targetDirectory, CloudLogFilter filter) throws CloudException {
		throw new CloudException(AppEngineCloudExpoClient.NOT_AVAILABLE_MESSAGE + ": cannot collect log " + logId);
	}
}
