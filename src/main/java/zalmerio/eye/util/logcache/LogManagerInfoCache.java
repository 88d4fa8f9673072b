/*
 * Per-log cache record that LogsManagerCache stores by log id. It holds a key shared with a
 * template, the basic info, builder and data-source parts, a supported flag and a last-update
 * time.
 */
package zalmerio.eye.util.logcache;

import java.io.Serializable;

public class LogManagerInfoCache  implements Serializable {

	private static final long serialVersionUID = 8125174173727689388L;
	
	/**
	 * LogsManagerCache looks up its template manager in templatesMap by this key; with a null key
	 * the cache path is skipped and the manager is built through SiteManagment.
	 */
	protected String key = null;
	protected LogBasicInfoCache basicLogInfo = null;
	/**
	 * builderInfo has no getter or setter here, so it stays null unless assigned from this package
	 * or a subclass.
	 */
	protected LogBuilderInfoCache builderInfo = null;
	protected LogDataSourceInfoCache dataSourceInfo = null;
	protected boolean isSupported = true;

	/**
	 * Holds -1 until setLastUpdate is called.
	 */
	protected long lastUpdate = -1;
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LogBasicInfoCache getBasicLogInfo() {
		return basicLogInfo;
	}

	public void setBasicLogInfo(LogBasicInfoCache basicLogInfo) {
		this.basicLogInfo = basicLogInfo;
	}

	public boolean isSupported() {
		return isSupported;
	}

	public void setSupported(boolean isSupported) {
		this.isSupported = isSupported;
	}

	public LogDataSourceInfoCache getDataSourceInfo() {
		return dataSourceInfo;
	}

	public void setDataSourceInfo(LogDataSourceInfoCache dataSourceInfo) {
		this.dataSourceInfo = dataSourceInfo;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
}
