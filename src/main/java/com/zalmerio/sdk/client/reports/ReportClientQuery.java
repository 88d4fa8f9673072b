/*
 * Keeps report settings as string key/value pairs in one Properties object. Each setter writes a
 * fixed key, and updateProperties copies in another set, overwriting equal keys. getReportProp
 * hands out that same object, so later setter calls show through it.
 */
package com.zalmerio.sdk.client.reports;

import java.util.Iterator;
import java.util.Properties;

public class ReportClientQuery {

	protected Properties reportProp;

	public ReportClientQuery() {

		reportProp = new Properties();
	}

	public void updateProperties(Properties prop) {

		Iterator iterator = prop.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			reportProp.setProperty(key, prop.getProperty(key));
		}

	}

	public void setReportName(String name) {

		reportProp.setProperty("reportName", name);
	}

	public void setLocalLocation(String dir) {

		// The stored value carries a "dir=" prefix, so the directory /tmp is stored as dir=/tmp.
		reportProp.setProperty("location", "dir=" + dir);
	}

	public void setMailTo(String mailTo) {

		reportProp.setProperty("mailTo", mailTo);
	}

	public void setMailSubject(String mailSubject) {

		reportProp.setProperty("mailSubject", mailSubject);
	}

	public void setSessionKey(String sessionKey) {

		reportProp.setProperty("sessionKey", sessionKey);
	}

	public Properties getReportProp() {
		return reportProp;
	}

	public void setReportProp(Properties reportProp) {
		this.reportProp = reportProp;
	}

	public void setRunInBackGround(boolean runInBackGround) {

		reportProp.setProperty("runInBackGround",
				String.valueOf(runInBackGround));
	}
}
