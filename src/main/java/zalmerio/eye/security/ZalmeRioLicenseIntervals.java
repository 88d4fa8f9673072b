/*
 * Supplies named license-related time intervals. One instance is built when the class is
 * initialized: its constructor fills a table of defaults, then overlays values read from an XML
 * file under the configuration root, parsed through XMLUtil. getInterval prefers a loaded value
 * and falls back to the default. It returns -1 when neither exists or the key is null. The file is
 * read only once.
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
	/**
	 * Built eagerly, so the file is read when the class is first initialized.
	 */
	private static ZalmeRioLicenseIntervals current = new ZalmeRioLicenseIntervals();
	/**
	 * Instance field initializers run before the constructor body, so this path is set by the time
	 * loadIntervals uses it.
	 */
	private final String LICENSE_INTERVALS_ENCRYPTED_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/intervals.xplgdataenc";
	public final static String INTERVAL_LIMITED_LICENSE_VALIDATION = "INTERVAL_LIMITED_LICENSE_VALIDATION";
	public final static String INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST = "INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST";
	public final static String INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST = "INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST";
	public final static String INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST = "INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST";
	public final static String INTERVAL_INVALID_LIMITED_LICENSE_FILES = "INTERVAL_INVALID_LIMITED_LICENSE_FILES";
	public final static String INTERVAL_INVALID_SERVER_KEY = "INTERVAL_INVALID_SERVER_KEY";
	public final static String INTERVAL_INVALID_MACHINE_NAME_UID = "INTERVAL_INVALID_MACHINE_NAME_UID";
	public final static String INTERVAL_OLD_SERVER_KEY_FILES = "INTERVAL_OLD_SERVER_KEY_FILES";
	/**
	 * Values loaded from the file, held as Long objects keyed by name.
	 */
	private Properties intervals = new Properties();
	/**
	 * Fallback values; the -1 for INTERVAL_INVALID_LIMITED_LICENSE_FILES equals what getInterval
	 * returns for an unknown key.
	 */
	private HashMap defaultIntervals = new HashMap();
	private ZalmeRioLicenseIntervals(){
		defaultIntervals.put(INTERVAL_LIMITED_LICENSE_VALIDATION, new Long(300000));//5 minutes
		defaultIntervals.put(INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST, new Long(259200000));//3 days
		defaultIntervals.put(INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST, new Long(86400000));//1 day
		defaultIntervals.put(INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST, new Long(10800000));//3 hours
		defaultIntervals.put(INTERVAL_INVALID_LIMITED_LICENSE_FILES, new Long(-1l));
		defaultIntervals.put(INTERVAL_INVALID_SERVER_KEY, new Long(259200000));//3 days
		defaultIntervals.put(INTERVAL_INVALID_MACHINE_NAME_UID, new Long(259200000));//3 days
		defaultIntervals.put(INTERVAL_OLD_SERVER_KEY_FILES, new Long(604800000));//7 days
		loadIntervals();
	}
	
	/**
	 * A missing file, or a parse that yields no document, leaves only the defaults in use.
	 */
	private void loadIntervals(){
		File intervalsEncryptedFile = new File(LICENSE_INTERVALS_ENCRYPTED_FILE_PATH);
		Document doc = null;
		if (intervalsEncryptedFile.exists()){
			doc = XMLUtil.parseXML(LICENSE_INTERVALS_ENCRYPTED_FILE_PATH, true);
		}
		
		if (doc == null){
			return;
		}
		
		Element documentElement = doc.getDocumentElement();
		if (documentElement != null){
			Properties intervals = XMLUtil.getPropertiesFromElement(documentElement);
			if (intervals != null && intervals.size() > 0){
				Iterator it = intervals.entrySet().iterator();
				Map.Entry entry = null;
				String key = null;
				String value = null;
				while (it.hasNext()){
					entry = (Map.Entry)it.next();
					key = (String)entry.getKey();
					value = (String)entry.getValue();
					// A value that does not parse as a number is skipped, and its default stays in
					// force.
					try{
						this.intervals.put(key, new Long(value));
					}
					catch(Exception e){
						//ignore
					}
				}
			}
		}
				
	}
	
	/**
	 * The instance already exists, so the lock only guards a read of the field.
	 */
	public synchronized static ZalmeRioLicenseIntervals getInstance(){
		return current;
	}
	
	/**
	 * Example: with no file, getInterval(INTERVAL_OLD_SERVER_KEY_FILES) finds nothing loaded and
	 * returns the default 604800000; an unknown name returns -1.
	 */
	public long getInterval(String key){
		if (key == null){
			return -1l;
		}
		
		Long interval = (Long)this.intervals.get(key);
		if (interval == null){
			Long defaultInterval = (Long)this.defaultIntervals.get(key);
			if (defaultInterval == null){
				return -1l;
			}
			
			return defaultInterval.longValue();
		}
		
		return interval.longValue();
	}
	
	/**
	 * Shows only values loaded from the file, so a key still on its default prints as null. The
	 * server-key value appears under the label INTERVAL_INVALID_SERVER_KEY_IP_ADDRESS, and
	 * INTERVAL_INVALID_MACHINE_NAME_UID is not listed.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		
		buffer.append(INTERVAL_LIMITED_LICENSE_VALIDATION);
		buffer.append("=");
		buffer.append(this.intervals.get(INTERVAL_LIMITED_LICENSE_VALIDATION));
		buffer.append(", ");
		
		buffer.append(INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST);
		buffer.append("=");
		buffer.append(this.intervals.get(INTERVAL_LIMITED_LICENSE_FILES_CREATED_TIME_OFFEST));
		buffer.append(", ");
		
		buffer.append(INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST);
		buffer.append("=");
		buffer.append(this.intervals.get(INTERVAL_LIMITED_LICENSE_FILES_KEEP_ALIVE_OFFEST));
		buffer.append(", ");
		
		buffer.append(INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST);
		buffer.append("=");
		buffer.append(this.intervals.get(INTERVAL_LIMITED_LICENSE_FILES_TIMESTAMP_OFFEST));
		buffer.append(", ");
		
		buffer.append(INTERVAL_INVALID_LIMITED_LICENSE_FILES);
		buffer.append("=");
		buffer.append(this.intervals.get(INTERVAL_INVALID_LIMITED_LICENSE_FILES));
		buffer.append(", ");
		
		buffer.append("INTERVAL_INVALID_SERVER_KEY_IP_ADDRESS");
		buffer.append("=");
		buffer.append(this.intervals.get(INTERVAL_INVALID_SERVER_KEY));
		buffer.append(", ");
		
		buffer.append(INTERVAL_OLD_SERVER_KEY_FILES);
		buffer.append("=");
		buffer.append(this.intervals.get(INTERVAL_OLD_SERVER_KEY_FILES));
		
		buffer.append("]");
		return buffer.toString();
	}
}
