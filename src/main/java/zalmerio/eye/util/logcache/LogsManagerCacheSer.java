/*
 * Serializable envelope that LogsManagerCache writes to and reads from the cache file. It holds
 * the log-id-to-info map plus the timestamp against which loading compares each log file's
 * modification time.
 */
package zalmerio.eye.util.logcache;

import java.io.Serializable;
import java.util.HashMap;

public class LogsManagerCacheSer implements Serializable {

	private static final long serialVersionUID = -5494704957427455366L;

	protected HashMap<String,LogManagerInfoCache> logsToInfo = new HashMap<String,LogManagerInfoCache>();
	/**
	 * Holds -1 until set; a value left at -1 after loading is turned into 0 by LogsManagerCache.
	 */
	protected long lastModified = -1;
	
	public HashMap<String,LogManagerInfoCache> getLogsToInfo() {
		return logsToInfo;
	}

	public void setLogsToInfo(HashMap<String,LogManagerInfoCache> logsToInfo) {
		this.logsToInfo = logsToInfo;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	
}
