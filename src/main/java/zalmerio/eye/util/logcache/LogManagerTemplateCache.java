package zalmerio.eye.util.logcache;

import java.io.Serializable;

import zalmerio.eye.LogBrowsingManager;

/**
 * A template entry of LogsManagerCache: the browsing manager built for the
 * first log (the owner) of a key; the other logs of that key are cloned from it.
 */
public class LogManagerTemplateCache implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * the template key, shared with the LogManagerInfoCache entries of the logs
	 */
	protected String key = null;

	/**
	 * id of the log that owns this template
	 */
	protected String logId = null;

	protected LogBrowsingManager lbm = null;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}
}
