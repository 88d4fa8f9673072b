package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import java.util.List;

/**
 * The import monitors form: the uploaded archive path (relative to the product root), the
 * application the monitors are attached to and which monitors are, the emails to notify and the
 * data source to run them on.
 */
public class MonitorImportInfo {

	private String filePath;
	private String appName;
	private List<String> toEmail;
	private String[] monitorsAttachedToApp;
	private String dataSource;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public List<String> getToEmail() {
		return toEmail;
	}

	public void setToEmail(List<String> toEmail) {
		this.toEmail = toEmail;
	}

	public String[] getMonitorsAttachedToApp() {
		return monitorsAttachedToApp;
	}

	public void setMonitorsAttachedToApp(String[] monitorsAttachedToApp) {
		this.monitorsAttachedToApp = monitorsAttachedToApp;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
}
