// Stand-in for the Google App Engine client (sign-in by e-mail and password, application list and
// log download): that service no longer exists, so connect, getCloudApplications and the log
// adapter's collect fail with a CloudException that says so.
package com.zalmerio.cloud.appengine.driver;

import com.zalmerio.cloud.appengine.logs.AppEngineLogAdapter;
import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudLogAdapter;
import com.zalmerio.cloud.common.CloudLogLineFormatter;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Client of the App Engine applications of one account. connect takes the properties "email",
 * "password", "connectName", "tmpDirectory" and "rootDirectory"; App Engine sign-in by e-mail and
 * password is not available, so it never connects.
 */
public class AppEngineCloudExpoClient {
	protected static final Logger log = Logger.getLogger(AppEngineCloudExpoClient.class);

	public static final String EMAIL_PROPERTY = "email";
	public static final String NOT_AVAILABLE_MESSAGE = "App Engine sign-in by e-mail and password is not available";

	protected CloudLogLineFormatter formatter;
	protected boolean connected = false;

	public AppEngineCloudExpoClient(CloudLogLineFormatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * Always fails: App Engine sign-in by e-mail and password is not available.
	 */
	public void connect(Properties props) throws CloudException {
		close();
		String email = props == null ? null : props.getProperty(EMAIL_PROPERTY);
		log.warn(NOT_AVAILABLE_MESSAGE + (email == null ? "" : " (account " + email + ")"));
		throw new CloudException(NOT_AVAILABLE_MESSAGE);
	}

	public boolean isConnected() {
		return connected;
	}

	public void close() {
		connected = false;
	}

	/**
	 * The adapter of the log logId; its collect fails as connect does.
	 */
	public CloudLogAdapter getLogAdapter(String logId, Properties props) {
		return new AppEngineLogAdapter(logId, props, formatter);
	}

	/**
	 * Always fails: App Engine sign-in by e-mail and password is not available.
	 */
	public CloudApplication[] getCloudApplications(boolean includeEmpty) throws CloudException {
		throw new CloudException(NOT_AVAILABLE_MESSAGE);
	}
}
