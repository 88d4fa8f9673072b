/*
 * Holds syslogd settings that are loaded once from an XML file under the root path, when the eager
 * singleton is built at class initialization. Both the parsed properties and the file's
 * modification time are kept. If the file is missing or loading throws, the properties stay null
 * and lastUpdate stays 0, because neither setter is reached.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SyslogdConfigurationManager {

	protected static final Logger log = Logger.getLogger(SyslogdConfigurationManager.class);
	
	public static final String SYSLOGD_PROPERTIES_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH + 
			"collection/conf/general/syslog/syslogd.xml";
	
	/**
	 * Built at class initialization, so loadConfiguration runs exactly once, before any call to
	 * getInstance.
	 */
	private static SyslogdConfigurationManager current = new SyslogdConfigurationManager();

	protected SyslogConfigurationProperties syslogdProperites;

	protected long lastUpdate;
	
	private SyslogdConfigurationManager() {
		super();
		loadConfiguration(SYSLOGD_PROPERTIES_FILE_NAME);
	}

	public static synchronized SyslogdConfigurationManager getInstance() {
		return current;
	}

	/**
	 * 
	 * @param path
	 */
	private void loadConfiguration(String path) {
		File f = new File(path);
		// A missing file returns quietly and leaves both fields unset.
		if (!f.exists()) return;
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(path);
			Document doc = XMLUtil.parseXML(fi);
			if (doc != null) {
				// The document's first child is taken as the root element and cast to Element.
				Element e = (Element) doc.getFirstChild();
				SyslogConfigurationProperties conf = new SyslogConfigurationProperties();
				conf.setConfiguration(e);
				setSyslogdProperites(conf);
				// Records the file's last-modified time in milliseconds, only after a successful
				// parse.
				setLastUpdate(f.lastModified());
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so the singleton is still created with null
			// properties.
			log.error("Failed to load kiwi configuration", e);
		} finally {
			try {
				if (fi != null) {
					// Errors while closing the stream are ignored.
					fi.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @return the syslogdProperites
	 */
	public SyslogConfigurationProperties getSyslogdProperites() {
		return syslogdProperites;
	}

	/**
	 * @param syslogdProperites the syslogdProperites to set
	 */
	public void setSyslogdProperites(SyslogConfigurationProperties syslogdProperites) {
		this.syslogdProperites = syslogdProperites;
	}

	/**
	 * @return the lastUpdate
	 */
	public long getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * @param lastUpdate the lastUpdate to set
	 */
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

}
