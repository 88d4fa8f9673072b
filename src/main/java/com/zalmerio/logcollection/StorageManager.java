/*
 * Finds storage handlers by id from three sources in order: an in-memory map, the system manager's
 * handlers, then an <id>.xml file under STORAGE_HANDLERS_CONF_DIR. A file is parsed as a root
 * element whose first StorageHandler element configures a new StorageHandler. Parse failures are
 * logged and yield null. Handlers read from files are not added to the map.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.storage.StorageHandler;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class StorageManager {

	public static final String STORAGE_HANDLERS_CONF_DIR = Configuration.LOG_COLLECTION_ROOT_PATH + "conf/storageHandlers";
	
	protected static final Logger log = Logger.getLogger(StorageManager.class);
	
	protected HashMap storageHandlers;
	/**
	 * While this stays false, addStorageHandler stores nothing.
	 */
	protected boolean useCache = false;
	
	/**
	 * Returns null only if the map, the system manager and the file all miss.
	 */
	public StorageHandler getStorageHandlerById(String id)
	{
		StorageHandler sh = null;
		if(storageHandlers != null)
		{
			sh = (StorageHandler) storageHandlers.get(id);
		}
		if(sh == null)
		{
			sh = LogCollectionManager.getInstance().getSystemMgr().getStorageHandler(id);
		}
		if(sh == null)
		{
			sh = loadStorageHandler(id);
		}
		return sh;
	}
	
	/**
	 * Null or empty ids and absent files return null without any parsing.
	 */
	public StorageHandler loadStorageHandler(String id)
	{
		if(id == null || id.length() == 0)
			return null;
		
		String fileName = id + ".xml";
		File file = new File(STORAGE_HANDLERS_CONF_DIR , fileName);
		if(!file.exists())
		{
			return null;
		}
		return loadStorageHandler(file);
	}
	
	public StorageHandler loadStorageHandler(File file)
	{
		StorageHandler storageHandler = null;
		Element chElem = getStorageHandlerElementFromFile(file);
		if(chElem  != null)
		{
			storageHandler = new StorageHandler();
			storageHandler.setConfiguration(chElem);
		}
		return storageHandler;
	}

	/**
	 * Expects the same wrapper layout as collection unit files: a root element with a
	 * StorageHandler element inside it.
	 */
	protected Element getStorageHandlerElementFromFile(File file)
	{
		if(file != null && file.exists())
		{
			try {
				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
				if(doc == null)
					return null;
				Element  e = (Element ) doc.getFirstChild();
				if(e == null)
					return null;
				return XMLUtil.getFirstElementByTagName(e, "StorageHandler");
			}catch(Exception e)
			{
				log.error("Failed to load collection handler from file " + file.getName() , e);
			}
		}
		return null;
	}
	
	public void addStorageHandler(StorageHandler sh)
	{
		if(sh != null)
		{
			if(useCache)
			{
				storageHandlers.put(sh.getId() , sh);
			}
		}
	}
}
