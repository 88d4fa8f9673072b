/*
 * Serializable envelope that pairs a String-keyed map of LogManagerTemplateCache entries, shaped
 * like LogsManagerCache.templatesMap, with a last-modified time.
 */
package zalmerio.eye.util.logcache;

import java.io.Serializable;
import java.util.HashMap;

public class LogsManagerTemplatesCacheSer implements Serializable{
	
	private static final long serialVersionUID = 6465246771719469586L;
	
	protected HashMap<String,LogManagerTemplateCache> templatesMap = new HashMap<String,LogManagerTemplateCache>();
	/**
	 * Starts at -1, the same default as in LogsManagerCacheSer, and is stored and returned with no
	 * checks.
	 */
	protected long lastModified = -1;
	
	public HashMap<String,LogManagerTemplateCache> getTemplatesMap() {
		return templatesMap;
	}
	public void setTemplatesMap(HashMap<String,LogManagerTemplateCache> templatesMap) {
		this.templatesMap = templatesMap;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
}
