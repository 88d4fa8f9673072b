/*
 * Loads a syslog XML settings file into one shared instance, built when the class is initialised.
 * The constructor parses the file and passes the document's first child, cast to an element, to
 * SyslogConfigurationProperties. On success it also records the file's modification time. If the
 * file is absent, the document is null or any step throws, syslogProperties stays null and
 * lastUpdate stays 0.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SyslogConfigurationManager {
	
	
	public final static Logger log = Logger.getLogger(SyslogConfigurationManager.class);
	
	public static final String SYSLOG_PROPERTIES_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH + "collection/conf/general/syslog/syslog.xml";
	
	/**
	 * Created eagerly at class load, so getInstance only hands back this object and the file is
	 * read once.
	 */
	private static SyslogConfigurationManager current = new SyslogConfigurationManager();
	
	protected SyslogConfigurationProperties syslogProperties;
	protected long lastUpdate;
	
	
	private SyslogConfigurationManager() 
	{
		loadConfiguration(SYSLOG_PROPERTIES_FILE_NAME);
	}
	
	
	
	public static synchronized SyslogConfigurationManager getInstance() 
	{
		return current;
	}
	
	private void loadConfiguration(String path) 
	{
		File f = new File(path);
		// A missing file returns quietly, leaving getSyslogProperties returning null.
		if (!f.exists()) 
		{
			return;
		}
		FileInputStream fi = null;
		
		try {
			fi = new FileInputStream(path);
			Document doc = XMLUtil.parseXML(fi);
			if (doc != null) 
			{
				Element e = (Element)doc.getFirstChild();
				SyslogConfigurationProperties syslogProperties = new SyslogConfigurationProperties();
				syslogProperties.setConfiguration(e);
				setSyslogProperties(syslogProperties);
				// Set only after the properties were built, so lastUpdate reflects the file
				// actually applied.
				setLastUpdate(f.lastModified());
				
			}
			
		}
		catch (Exception e) 
		{
			log.error("Failed to load kiwi configuration", e);
		}
		finally {
			// Runs on success and failure alike; errors from close are ignored.
			try {
				if (fi != null) fi.close();
			}
			catch (Exception exi) {}
		}
	}
	
	
	public SyslogConfigurationProperties getSyslogProperties() 
	{
		return syslogProperties;
	}
	
	public void setSyslogProperties(SyslogConfigurationProperties syslogProperties) {
		this.syslogProperties = syslogProperties;
	}
	
	public long getLastUpdate() 
	{
		return lastUpdate;
	}
	
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	
	
	
}
