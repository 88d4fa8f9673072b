/*
 * Supplies license-check time intervals in milliseconds by string key. One instance is built when
 * the class loads: its constructor fills a map of defaults, then reads overrides from an XML file
 * under ZALMERIO_ROOT_PATH into a separate Properties, but only if that file exists. getInterval
 * prefers an override, then a default, and otherwise returns -1. Nothing is reloaded after
 * construction.
 */
package zalmerio.eye.security;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioLicenseIntervals {
	private static final ZalmeRioLicenseIntervals current = new ZalmeRioLicenseIntervals();
	
	/**
	 * An instance field, yet fixed once ZALMERIO_ROOT_PATH is known, because the single instance is
	 * created at class load.
	 */
	private final String LICENSE_INTERVALS_ENCRYPTED_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/intervals.xplgdataenc";
	
	/**
	 * These strings are both the default map keys and the property names read from the file, so a
	 * file entry takes effect only if its name matches a constant exactly.
	 */
	public static final String INTERVAL_LIMITED_LICENSE_VALIDATION = "INTERVAL_LIMITED_LICENSE_VALIDATION";
	public static final String INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST = "INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST";
	public static final String INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST = "INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST";
	public static final String INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST = "INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST";
	
	public static final String INTERVAL_INVALID_LIMITED_LICENSE_FILES = "INTERVAL_INVALID_LIMITED_LICENSE_FILES";
	public static final String INTERVAL_INVALID_SERVER_KEY = "INTERVAL_INVALID_SERVER_KEY";
	public static final String INTERVAL_INVALID_MACHINE_NAME_UID = "INTERVAL_INVALID_MACHINE_NAME_UID";
	public static final String INTERVAL_OLD_SERVER_KEY_FILES = "INTERVAL_OLD_SERVER_KEY_FILES"; 
	
	
	/**
	 * Overrides from the file, stored as Long objects, which is why getInterval can cast entries
	 * to Long.
	 */
	private final Properties intervals = new Properties();
	private final Map<String , Long> defaultIntervals = new HashMap<String , Long>();
	
	private ZalmeRioLicenseIntervals() {
		// Five minutes: 60000 ms times 5 is 300000 ms.
		defaultIntervals.put(INTERVAL_LIMITED_LICENSE_VALIDATION, new Long(60000L * 5));
		// 86400000 ms is one day, so this is 3 days, 259200000 ms; the server key and machine name
		// intervals below use the same value.
		defaultIntervals.put(INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST, new Long((86400000L * 3)));
		defaultIntervals.put(INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST, new Long(86400000L));
		// 3600000 ms is one hour, so this is 3 hours, 10800000 ms.
		defaultIntervals.put(INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST, new Long(3600000L * 3));
		
		//files created after expiration date. -1 means infinity
		defaultIntervals.put(INTERVAL_INVALID_LIMITED_LICENSE_FILES, new Long(-1));
		
		defaultIntervals.put(INTERVAL_INVALID_SERVER_KEY, new Long((86400000L * 3)));
		defaultIntervals.put(INTERVAL_INVALID_MACHINE_NAME_UID, new Long((86400000L * 3)));
		// Seven days, 604800000 ms.
		defaultIntervals.put(INTERVAL_OLD_SERVER_KEY_FILES, new Long((86400000L * 7)));
		
		
		// Overrides go into their own Properties, so loading never replaces a default; getInterval
		// chooses between the two maps.
		loadIntervals();
	}
	
	private void loadIntervals() {
		File intervalsEncryptedFile = new File(LICENSE_INTERVALS_ENCRYPTED_FILE_PATH);
		
		Document doc = null;
		if(intervalsEncryptedFile.exists()){
			doc = XMLUtil.parseXML(LICENSE_INTERVALS_ENCRYPTED_FILE_PATH, true);
		}
		
		// A missing file or a null parse result leaves intervals empty, so every lookup falls back
		// to the defaults.
		if(doc == null)
			return;
		
		Element documentElement = doc.getDocumentElement();
		
		if(documentElement != null) {
			Properties intervals = XMLUtil.getPropertiesFromElement(documentElement);
			
			if(intervals != null && intervals.size() > 0) {
				Iterator it = intervals.entrySet().iterator();
				Map.Entry entry = null;
				
				String key = null;
				String value = null;
				
				while(it.hasNext()) {
					entry = (Map.Entry)it.next();
					key = (String)entry.getKey();
					value = (String)entry.getValue();
					
					// A value that new Long cannot parse, such as 5m, is dropped silently and its
					// key keeps the default.
					try {
						this.intervals.put(key, new Long(value));
					}catch(Exception e) {}
				}
			}
		}
	}
	
	/**
	 * @return the current
	 */
	synchronized public static ZalmeRioLicenseIntervals getInstance() {
		// Synchronization only guards this read, since the instance already exists from class
		// initialization.
		return current;
	}
	
	/**
	 * 
	 * @param key
	 * @return <= 0 invalid key, -1 infinity interval, >0 specific internval
	 */
	public long getInterval(String key) {
		// A null key, an unknown key and the infinite default all yield -1. Example:
		// INTERVAL_OLD_SERVER_KEY_FILES with no override returns 604800000.
		if(key == null)
			return -1;
		
		Long interval = (Long)intervals.get(key);
		
		if(interval == null) {
			Long defaultInterval = (Long)this.defaultIntervals.get(key);
			if(defaultInterval == null) {
				return -1;
			}else{
				return defaultInterval.longValue();
			}
		}else{
			return interval.longValue();
		}
	}
	
	/**
	 * Prints only loaded overrides, so a key with no file entry shows null rather than its
	 * default. The server key appears under the literal label
	 * INTERVAL_INVALID_SERVER_KEY_IP_ADDRESS, and INTERVAL_INVALID_MACHINE_NAME_UID is not printed
	 * at all.
	 */
	@Override
	public String toString() {
		return "[" + 
		
			INTERVAL_LIMITED_LICENSE_VALIDATION + "=" + this.intervals.get(INTERVAL_LIMITED_LICENSE_VALIDATION) + ", " +
			INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST + "=" +
				this.intervals.get(INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST)  + ", " +
			INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST + "=" + 
				this.intervals.get(INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST) + ", " +
			INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST + "=" + 
				this.intervals.get(INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST) + ", " +
			
			INTERVAL_INVALID_LIMITED_LICENSE_FILES + "=" + 
				this.intervals.get(INTERVAL_INVALID_LIMITED_LICENSE_FILES) + ", " +
				
			"INTERVAL_INVALID_SERVER_KEY_IP_ADDRESS" + "=" + 
				this.intervals.get(INTERVAL_INVALID_SERVER_KEY) + ", " +
				
			INTERVAL_OLD_SERVER_KEY_FILES + "=" + 
				this.intervals.get(INTERVAL_OLD_SERVER_KEY_FILES) +
			
		"]";
	}

}
