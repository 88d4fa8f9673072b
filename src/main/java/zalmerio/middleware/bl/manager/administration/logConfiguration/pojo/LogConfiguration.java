package zalmerio.middleware.bl.manager.administration.logConfiguration.pojo;

import zalmerio.middleware.bl.commons.PlainModelType;

/**
 * The configuration of one log as the log configuration reports show it: its folder path, app
 * tags, collection policy, patterns, file paths, account, char set, time zone and data filter.
 */
public class LogConfiguration extends PlainModelType {

	private static final long serialVersionUID = 8174519364021337485L;

	private String path;
	private String appTags;
	private String collectionPolicy;
	private String patterns;
	private String filePaths;
	private String accountName;
	private String charSet;
	private String timeZone;
	private String dataFilterQuery;

	public LogConfiguration() {
		super();
	}

	public LogConfiguration(String id, String name, String description, String type) {
		super(id, name, description, type);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAppTags() {
		return appTags;
	}

	public void setAppTags(String appTags) {
		this.appTags = appTags;
	}

	public String getCollectionPolicy() {
		return collectionPolicy;
	}

	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}

	public String getPatterns() {
		return patterns;
	}

	public void setPatterns(String patterns) {
		this.patterns = patterns;
	}

	public String getFilePaths() {
		return filePaths;
	}

	public void setFilePaths(String filePaths) {
		this.filePaths = filePaths;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getDataFilterQuery() {
		return dataFilterQuery;
	}

	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}
}
