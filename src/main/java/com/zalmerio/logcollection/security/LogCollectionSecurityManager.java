/*
 * Keeps the log collection security settings: a list of XpoTask objects and a last file update
 * time. setConfiguration reads the time from an XML attribute, lets a non-empty value in
 * security.prop under the log collection root override it, and then rebuilds the task list from
 * child elements. getConfiguration writes the time and each task's own element back into a
 * SecurityManager element. The static moveWritersMetaDatas walks every collection unit and moves
 * checksum metadata for file writers when the checksum location changes. A map of checksum ids to
 * ignore is kept alongside.
 */
package com.zalmerio.logcollection.security;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class LogCollectionSecurityManager
{
	public static final String SECURITY_MANAGER_TAG = "SecurityManager";
	
	public static final String COLLECTION_SECURITY_JOB_ID = "collectionSecurity";
	protected String collectionSecurityJobId = COLLECTION_SECURITY_JOB_ID;
	
	protected static final String LAST_FILE_UPDATE_TIME_ATT = "lastFileUpdateTime";
	protected static final String LAST_FILE_UPDATE_TIME_PROP = "lastFileUpdateTime";

	public static final int SECURITY_STATUS_NA = 0;
	public static final int SECURITY_STATUS_ALERT_SENT = 1;
	
	protected static final Logger log = Logger.getLogger(LogCollectionSecurityManager.class);
	
	protected List tasks = new ArrayList();
	/**
	 * -1 stands for no known time; it is also the default for both the XML attribute and an absent
	 * property.
	 */
	protected long lastFileUpdateTime = -1;
	
	/**
	 * Used as a set: each key maps to itself, so adding the same id twice keeps a single entry.
	 */
	protected HashMap checksumStatuses = new HashMap();

	
	public void setConfiguration(Element elem)
	{
		setLastFileUpdateTime(XMLUtil.getAttribute(elem, LAST_FILE_UPDATE_TIME_ATT, (long)-1));
		// Runs after the XML value is set, so a non-empty value in security.prop takes precedence;
		// if the file or property is absent, the XML value stays.
		loadLastFileUpdateTime();
		
		setTasksConfiguration(elem);
	}

	protected void setTasksConfiguration(Element elem)
	{
		// A new list is assigned rather than clearing the old one, so a list handed out earlier by
		// getTasks keeps its contents.
		tasks = new ArrayList();

		List list = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");
		if( list != null)
		{
			for( int i = 0; i < list.size(); i++)
			{
				Element e = (Element) list.get(i);
				try
				{
					String id = XMLUtil.getAttribute(e, "id", null);
					XpoTask task = null;
					// A task whose id is already registered with XpoTaskManager is reused;
					// otherwise a new instance is built from the element and configured from it.
					if( id != null && id.length() > 0)
						task = XpoTaskManager.getInstance().getXpoTaskById(id);
					if( task == null)
					{
						task = (XpoTask)Configurator.createInstance(e);
						if(task != null)
							task.setConfiguration(e);
					}
					if(task != null)
						tasks.add(task);
				}
				catch( Exception e1)
				{
					// A failure on one element is logged and the loop goes on with the next, so
					// the list holds only the tasks that loaded.
					log.error("Failed to load task of security manager", e1);
				}
			}
		}
	}

	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SECURITY_MANAGER_TAG);
		elem.setAttribute(LAST_FILE_UPDATE_TIME_ATT, String.valueOf(lastFileUpdateTime));
		
		updateTasksConfiguration(doc, elem);

		return elem;
	}
	
	public void updateTasksConfiguration(Document doc, Element elem)
	{
		if( tasks != null)
		{
			for( int i = 0; i < tasks.size(); i++)
			{
				XpoTask task = (XpoTask)tasks.get(i);
				// Child elements are appended in list order, which is the order
				// setTasksConfiguration later reads them back.
				Element e = task.getConfiguration(doc);
				elem.appendChild(e);
			}
		}
	}
	
	public static void moveWritersMetaDatas(
			LogCollectionPolicy logCollectionPolicy,
			FileLocationInfo previousChecksumLocationInfo,
			FileLocationInfo newChecksumLocationInfo)
	{
		// Nothing moves when both sides are the same object or have equal non-null paths; if
		// either side or either path is null, the move still runs.
		if( previousChecksumLocationInfo == newChecksumLocationInfo)
			return;
		
		if( previousChecksumLocationInfo != null && newChecksumLocationInfo != null)
		{
			String prevPath = previousChecksumLocationInfo.getPath();
			String newPath = newChecksumLocationInfo.getPath();
			if( prevPath != null && newPath != null)
			{
				if( prevPath.equals(newPath))
					return;
			}
		}
		
		CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
		CollectionUnit[] cus = cuMgr.getAllCollectionUnits();
		
		if(cus != null)
		{
			for( int i = 0; i < cus.length; i++)
			{
				CollectionAdapter ca = LogCollectionHelper.getAdapterFromCollectionUnit(cus[i]);
				// The cast requires each unit's adapter to be a ReaderAdapter.
				ReaderAdapter ra = (ReaderAdapter)ca;
				
				List writers = ra.getWriters();
				if(writers == null || writers.size() <= 0)
					continue;
				for( int j = 0; j < writers.size(); j++)
				{
					PacketWriter pw = (PacketWriter)writers.get(j);
					if( !( pw instanceof FilePacketWriter))
						continue;
					// only writers using the default checksum location are moved
					FileLocationInfo csLocationInfo = pw.getChecksumLocationInfo();
					if( csLocationInfo != null)
						continue;
					String checkSumAlgorithm = pw.getCheckSumAlgorithm();
					// A writer with no checksum algorithm has no checksum metadata to move.
					if( checkSumAlgorithm == null)
						continue;
					// Called once per qualifying writer with the unit and adapter ids, so two such
					// writers in one adapter trigger two calls with the same arguments.
					LogCollectionHelper.moveWritersMetaData(previousChecksumLocationInfo, newChecksumLocationInfo, cus[i].getId(), ca.getId());
				}
			}
		}		
	}
	
	
	public void loadLastFileUpdateTime()
	{
		File f = new File (Configuration.LOG_COLLECTION_ROOT_PATH+"conf/system/security.prop");
		if(!f.exists())
			return;
		
		FileInputStream fis = null;
		Properties prop = new Properties(); 
		try
		{
			fis = new FileInputStream(f);
			prop.load(fis);
			String lastFileUpdateTimeStr = prop.getProperty(LAST_FILE_UPDATE_TIME_PROP);
			if( lastFileUpdateTimeStr != null && lastFileUpdateTimeStr.length() > 0)
			{
				// A non-numeric value throws NumberFormatException, which the catch below logs,
				// leaving the previous time in place.
				lastFileUpdateTime = Long.parseLong(lastFileUpdateTimeStr);
			}
		}
		catch( Exception e)
		{
			log.error("Failed to load properties from file " + f, e);
		}
		finally
		{
			if( fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException e)
				{
					log.error("Failed to close properties file " + f, e);
				}
			}
		}
	}
	
	
	public void saveLastFileUpdateTime()
	{
		File f = new File (Configuration.LOG_COLLECTION_ROOT_PATH+"conf/system/security.prop");
		
		FileOutputStream fos = null;
		Properties prop = new Properties();
		// store rewrites the whole file with only this property, so any other entries in
		// security.prop are dropped.
		prop.setProperty(LAST_FILE_UPDATE_TIME_PROP, String.valueOf(lastFileUpdateTime));
		try
		{
			fos = new FileOutputStream(f);
			prop.store(fos, "Log Collection Security Manager");
			String lastFileUpdateTimeStr = prop.getProperty(LAST_FILE_UPDATE_TIME_PROP);
			if( lastFileUpdateTimeStr != null && lastFileUpdateTimeStr.length() > 0)
			{
				// Parses back the value just written, so the field ends unchanged.
				lastFileUpdateTime = Long.parseLong(lastFileUpdateTimeStr);
			}
		}
		catch( Exception e)
		{
			log.error("Failed to load properties from file " + f, e);
		}
		finally
		{
			if( fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException e)
				{
					log.error("Failed to close properties file " + f, e);
				}
			}
		}
	}

	
	public void addChecksumToIgnore(String csId)
	{
		checksumStatuses.put(csId, csId);
	}
	
	public String removeCuChecksumToIgnore(String csId)
	{
		// Returns the id if it was registered, otherwise null.
		return (String)checksumStatuses.remove(csId);
	}
	
	public List getTasks()
	{
		return tasks;
	}

	public void setTasks(List newTasks)
	{
		// The reference is kept as given; a null list is tolerated by updateTasksConfiguration,
		// which then writes no task elements.
		tasks = newTasks;
	}

	
	public String getCollectionSecurityJobId()
	{
		return collectionSecurityJobId;
	}

	
	public long getLastFileUpdateTime()
	{
		return lastFileUpdateTime;
	}

	
	public void setLastFileUpdateTime(long lastFileUpdateTime)
	{
		this.lastFileUpdateTime = lastFileUpdateTime;
	}

	
}
