/*
 * Holds the log collection system settings read from and written back to the system.xml
 * configuration file: packet writers, storage handlers, a default cron trigger, a checksum
 * location, a source policy, mail recipients and a security manager. setConfiguration builds these
 * objects from an XML element, and getConfiguration together with save turns the current state
 * back into XML. Separately, checkForUpdate starts a background thread that measures the default
 * writer's directory with getCapacity, derives a storage status from its configured maximum size,
 * and emails a storage alert through SystemAlertsManager at most once a day per status while the
 * status is not OK.
 */
package com.zalmerio.logcollection.system;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.SourcePolicy;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoConstraints;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.security.LogCollectionSecurityManager;
import com.zalmerio.logcollection.storage.StorageHandler;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class PrevLogCollectionSystemManager 
{
	
	public final static String LOG_COLLECTION_SYSTEM_MGR_TAG = "LogCollectionSystemMgr";
	public final static String COLLECTION_TAG = "Collection";
	public final static String STORAGE_TAG = "Storage";
	public final static String DEFAULT_WRITER_ID_ATT = "defaultWriterId";
	public final static String DEFAULT_STORAGE_HANDLER_ID_ATT = "defaultStorageHandlerId";
	public final static String STORAGE_HANDLER_JOB_ID_ATT = "storageHandlerJobId";
	public final static String DEFAULT_MAIL_RECIPIENTS_ATT = "mailRecipients";
	public final static String DEFAULT_SCHEDULER_TAG = "DefaultScheduler";
	public final static String DEFAULT_CHECKSUM_LOCATION_INFO_TAG = "DefaultChecksumLocationInfo";
	public final static String DEFAULT_SYSLOG_ID = "defaultSyslogDaemon"; 
	public final static String DEFAULT_SYSLOG_NAME = "Internal Syslog Daemon";
	
	public final static String DEFAULT_ARCHIVE_FILE_PREFIX = "all";
	protected static final Logger log = Logger.getLogger(PrevLogCollectionSystemManager.class);
	protected String archiveFileName = DEFAULT_ARCHIVE_FILE_PREFIX;
	/**
	 * Writers keyed by their id; adding a writer whose id is already present replaces the earlier
	 * entry.
	 */
	protected HashMap writers = new HashMap();
	/**
	 * May name an id with no entry in writers, in which case getDefaultPacketWriter returns null.
	 */
	protected String defaultWriterId; 
	
	protected HashMap storageHandlers = new HashMap();
	protected String defaultStorageHandlerId; 
	
	protected String storageHandlerJobId;
	
	protected FileLocationInfo defaultChecksumLocationInfo = null;
	
	protected XpoCronTrigger trigger;
	
	protected LogCollectionSecurityManager securityManager;
	
	/**
	 * Watches the same system.xml path that save writes to.
	 */
	protected FileWatcher fileWatcher = new FileWatcher(Configuration.LOG_COLLECTION_ROOT_PATH + "conf/system/system.xml");
	
	protected SourcePolicy sourcePolicy;
	
	protected String mailRecipients;
	
	/**
	 * Maximum size in bytes of the default writer's location as last measured; -1 until the first
	 * measurement, and 0 when no maximum is configured.
	 */
	protected long maxStorageVolume = -1;
	
	/**
	 * Bytes used by the default writer's directory as last measured; -1 until the first
	 * measurement.
	 */
	protected long currentStorageVolume = -1;
	
	/**
	 * Time in milliseconds of the last capacity measurement; -1 means none has run yet, which
	 * forces the next check to measure.
	 */
	protected long lastStorageVolumeCheck = -1;
	
	/**
	 * Time the last near-max alert was sent; -1 means none since the status was last OK, so the
	 * next near-max status alerts at once.
	 */
	protected long lastStorageVolumeAlert = -1;
	
	/**
	 * Time the last volume-exceeded alert was sent, reset to -1 the same way as
	 * lastStorageVolumeAlert.
	 */
	protected long lastCollectionStopAlert = -1;
	
	/**
	 * One of the STORAGE_STATUS_* constants; only updateStorageStatus0 changes it.
	 */
	protected int storageStatus = STORAGE_STATUS_OK;
	
	/**
	 * Set while updateStorageStatus0 runs so that checkForUpdate does not start another check
	 * thread.
	 */
	protected boolean storageCheckRunning = false;
	
	
	public final static int STORAGE_STATUS_OK = 0;
	public final static int STORAGE_STATUS_VOLUME_NEAR_MAX = 1;
	public final static int STORAGE_STATUS_VOLUME_EXCEEDED = 2;
	
	
	public PrevLogCollectionSystemManager()
	{
		
	}
	
	/**
	 * Reads the LogCollectionSystemMgr child of elem. The four attributes are read first, so an
	 * explicit default writer or handler id is already set before any writer or handler is added.
	 * Collection then yields the packet writers, the default trigger, the checksum location and
	 * the source policy. Storage yields the storage handlers, and SecurityManager configures the
	 * security manager. Each object comes from Configurator.createInstance, except the storage
	 * handlers, which are created directly.
	 */
	public void setConfiguration(Element elem)
	{
		
		Element logCollectionSystemElem =  XMLUtil.getFirstElementByTagName(elem, LOG_COLLECTION_SYSTEM_MGR_TAG);
		this.defaultWriterId = XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_WRITER_ID_ATT, null);
		this.defaultStorageHandlerId = XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_STORAGE_HANDLER_ID_ATT, null);
		this.storageHandlerJobId = XMLUtil.getAttribute(logCollectionSystemElem, STORAGE_HANDLER_JOB_ID_ATT, null);
		this.mailRecipients = XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_MAIL_RECIPIENTS_ATT, null);
		if (logCollectionSystemElem != null)
		{
			Element collectionElement = XMLUtil.getFirstElementByTagName(logCollectionSystemElem, COLLECTION_TAG);
			if (collectionElement != null)
			{
				List list = XMLUtil.getChildsElementsByTagName(collectionElement, "PacketWriter");
				if (list != null)
				{
					for (int i = 0; i < list.size(); i ++)
					{
						Element e = (Element)list.get(i);
						// A PacketWriter becomes the default only when no defaultWriterId
						// attribute is set; then the last writer in the file is the default.
						PacketWriter pw = (PacketWriter)Configurator.createInstance(e);
						if (pw != null)
						{
							pw.setConfiguration(e);
							addWriter(pw, XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_WRITER_ID_ATT, null) == null);
						}
					}
				}
				
				
				// Only the first Trigger child of DefaultScheduler is used, and createTrigger
				// returns null when it is absent.
				Element e = XMLUtil.getFirstElementByTagName(collectionElement, DEFAULT_SCHEDULER_TAG);
				if (e != null)
				{
					Element triggerElem = XMLUtil.getFirstElementByTagName(e, "Trigger");
					trigger = createTrigger(triggerElem);
				}
				
				e = XMLUtil.getFirstElementByTagName(collectionElement, DEFAULT_CHECKSUM_LOCATION_INFO_TAG);
				if (e != null)
				{
					Element locationInfoElem = XMLUtil.getFirstElementByTagName(e, "LocationInfo");
					if (locationInfoElem != null)
					{
						LocationInfo info = (LocationInfo)Configurator.createInstance(locationInfoElem);
						if (info != null)
						{
							info.setConfiguration(locationInfoElem);
						}
						
						// Only a FileLocationInfo is kept; a LocationInfo of any other type is
						// read and then discarded.
						if (info instanceof FileLocationInfo)
						{
							setDefaultChecksumLocationInfo((FileLocationInfo)info);
						}
					}
				}
				
				e = XMLUtil.getFirstElementByTagName(collectionElement, "SourcePolicy");
				if (e != null)
				{
					Object o = null;
					o = Configurator.createInstance(e);
					// Anything that Configurator builds from the SourcePolicy element that is not
					// a SourcePolicy is ignored, and the previous policy stays in place.
					if (o instanceof SourcePolicy)
					{
						SourcePolicy sp = (SourcePolicy)o;
						sp.setConfiguration(e);
						setSourcePolicy(sp);
					}
					
				}
			}
			
			Element storageElement = XMLUtil.getFirstElementByTagName(logCollectionSystemElem, STORAGE_TAG);
			if (storageElement != null)
			{
				List list = XMLUtil.getChildsElementsByTagName(storageElement, "StorageHandler");
				if (list != null)
				{
					for (int i = 0; i < list.size(); i ++)
					{
						Element e = (Element)list.get(i);
						// Handlers become the default as they are added only when no
						// defaultStorageHandlerId attribute is set; then the last
						// StorageHandler in the file is the default.
						StorageHandler sh = new StorageHandler();
						sh.setConfiguration(e);
						sh.setSystem(true);
						addStorageHandler(sh, XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_STORAGE_HANDLER_ID_ATT, null) == null);
					}
				}
			}
			
			// A new security manager replaces the old one whenever the LogCollectionSystemMgr
			// element exists, even when it has no SecurityManager child, so it then runs with its
			// own defaults.
			this.securityManager = new LogCollectionSecurityManager();
			Element securityMgrElement = XMLUtil.getFirstElementByTagName(logCollectionSystemElem, "SecurityManager");
			if (securityMgrElement != null)
			{
				this.securityManager.setConfiguration(securityMgrElement);
			}
		}
		
	}
	
	/**
	 * Each writer added through this overload becomes the default.
	 */
	public void addWriter(PacketWriter writer)
	{
		addWriter(writer, true);
	}
	
	/**
	 * Stores writer under its id, ignoring null. With isDefault true the writer's id overwrites
	 * defaultWriterId, so with repeated calls the last default writer wins.
	 */
	public void addWriter(PacketWriter writer, boolean isDefault)
	{
		if (writer != null)
		{
			writers.put(writer.getId(), writer);
			if (isDefault)
			{
				this.defaultWriterId = writer.getId();
			}
		}
	}
	
	public String getDefaultWriterId()
	{
		return this.defaultWriterId;
	}
	
	public HashMap getWriters()
	{
		return writers;
	}
	public PacketWriter getPacketWriter(String id)
	{
		return (PacketWriter)writers.get(id);
	}
	
	/**
	 * Looks up the writer named by defaultWriterId and returns a clone of it, not the stored
	 * instance. The result is null when no default id is set or no writer has that id.
	 */
	public PacketWriter getDefaultPacketWriter()
	{
		PacketWriter pw = null;
		if (this.defaultWriterId != null)
		{
			pw = (PacketWriter)writers.get(defaultWriterId);
			if (pw != null)
			{
				pw = (PacketWriter)pw.clone();
			}
		}
		return pw;
	}
	
	
	/**
	 * Each handler added through this overload becomes the default.
	 */
	public void addStorageHandler(StorageHandler storageHandler)
	{
		addStorageHandler(storageHandler, true);
	}
	
	/**
	 * Same rules as addWriter: null is ignored, the id is the key, and with isDefault true the
	 * handler becomes the default.
	 */
	public void addStorageHandler(StorageHandler storageHandler, boolean isDefault)
	{
		if (storageHandler != null)
		{
			storageHandlers.put(storageHandler.getId(), storageHandler);
			if (isDefault)
			{
				this.defaultStorageHandlerId = storageHandler.getId();
			}
		}
	}
	
	public StorageHandler getStorageHandler(String id)
	{
		return (StorageHandler)storageHandlers.get(id);
	}
	
	public String getDefaultStorageHandlerId()
	{
		return this.defaultStorageHandlerId;
	}
	
	/**
	 * Unlike getDefaultPacketWriter, this returns the stored handler itself, not a clone.
	 */
	public StorageHandler getDefaultStorageHandler()
	{
		StorageHandler sh = null;
		if (this.defaultStorageHandlerId != null)
		{
			sh = (StorageHandler)storageHandlers.get(defaultStorageHandlerId);
		}
		return sh;
	}
	
	/**
	 * Rebuilds the whole document from the current state and writes it over system.xml. Failures
	 * are logged, not thrown, so callers cannot tell whether the file changed.
	 */
	public void save()
	{
		File f = new File(Configuration.LOG_COLLECTION_ROOT_PATH + "conf/system/system.xml");
		Document doc = null;
		try
		{
			doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			if (elem == null)
			{
				return;
			}
			doc.appendChild(elem);
			
			XMLUtil.saveXml(doc, f);
		}
		catch (Exception e)
		{
			log.error("Failed to save log collection system manager to "+f.getAbsolutePath(), e);
		}
			
	}
	
	/**
	 * Builds the XML mirror of setConfiguration: attributes for the non-null ids and recipients,
	 * then Collection (writers, DefaultScheduler, DefaultChecksumLocationInfo, SourcePolicy),
	 * Storage and SecurityManager. Items whose own getConfiguration returns null are left out.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = null;
		try
		{
			elem = XMLUtil.createZalmerioElement(doc);
			Element logCollectionSystemElem = doc.createElement(LOG_COLLECTION_SYSTEM_MGR_TAG);
			
			
			if (defaultWriterId != null)
			{
				logCollectionSystemElem.setAttribute(DEFAULT_WRITER_ID_ATT, defaultWriterId);
			}
			
			if (defaultStorageHandlerId != null)
			{
				logCollectionSystemElem.setAttribute(DEFAULT_STORAGE_HANDLER_ID_ATT, defaultStorageHandlerId);
			}
			
			if (storageHandlerJobId != null)
			{
				logCollectionSystemElem.setAttribute(STORAGE_HANDLER_JOB_ID_ATT, storageHandlerJobId);
			}
			
			if (mailRecipients != null)
			{
				logCollectionSystemElem.setAttribute(DEFAULT_MAIL_RECIPIENTS_ATT, mailRecipients);
			}
			
			Element collectionElement = doc.createElement(COLLECTION_TAG);
			
			if (writers != null)
			{
				PacketWriter pw;
				Element e;
				
				// HashMap iteration order is unspecified, so writers may be saved in any order.
				// The default survives a reload because the defaultWriterId attribute is written
				// and then stops setConfiguration from marking writers as default.
				for(Iterator it= writers.values().iterator(); it.hasNext();)
				{
					 pw = (PacketWriter)it.next();
					 e = pw.getConfiguration(doc);
					 if (e != null)
					 {
						 collectionElement.appendChild(e); 
					 }
				}
			}
			
			logCollectionSystemElem.appendChild(collectionElement);
			
			// collectionElement is already attached to its parent, and DOM nodes are live, so
			// children appended here still end up in the output. A trigger that yields no element
			// leaves out the whole DefaultScheduler wrapper.
			if (trigger != null)
			{
				Element defaultSchedulerElem = doc.createElement(DEFAULT_SCHEDULER_TAG);
				Element triggerElem = trigger.getConfiguration(doc);
				if (triggerElem != null)
				{
					defaultSchedulerElem.appendChild(triggerElem);
					collectionElement.appendChild(defaultSchedulerElem);
				}
			}
			
			LocationInfo info = getDefaultChecksumLocationInfo();
			if (info != null)
			{
				Element defaultChecksumLocationInfoElem = doc.createElement(DEFAULT_CHECKSUM_LOCATION_INFO_TAG);
				Element locationInfoElem = info.getConfiguration(doc);
				if (locationInfoElem != null)
				{
					defaultChecksumLocationInfoElem.appendChild(locationInfoElem);
					collectionElement.appendChild(defaultChecksumLocationInfoElem);
				}
			}
			
			if (sourcePolicy != null)
			{
				Element sourcePolicyElem = sourcePolicy.getConfiguration(doc);
				if (sourcePolicyElem != null)
				{
					collectionElement.appendChild(sourcePolicyElem);
				}
			}
			
			
			elem.appendChild(logCollectionSystemElem);
			
			Element storageElement = doc.createElement(STORAGE_TAG);
			
			if (storageHandlers != null)
			{
				StorageHandler sh;
				Element e;
				
				for(Iterator it= storageHandlers.values().iterator(); it.hasNext();)
				{
					 sh = (StorageHandler)it.next();
					 e = sh.getConfiguration(doc);
					 if (e != null)
					 {
						 storageElement.appendChild(e); 
					 }
				}
			}
			
			logCollectionSystemElem.appendChild(storageElement);
			
			if (securityManager != null)
			{
				Element securityMgrElement = securityManager.getConfiguration(doc);
				if (securityMgrElement != null)
				{
					logCollectionSystemElem.appendChild(securityMgrElement);
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to get log collection system manager configuration", e);
			elem = null;
		}
		// On an exception null is returned, and save then leaves the file as it was.
		return elem;
		
	}
	
	/**
	 * Returns null for a null element or when Configurator cannot create an instance. The instance
	 * is cast to XpoCronTrigger, so the element must describe that type.
	 */
	protected XpoCronTrigger createTrigger(Element triggerElem)
	{
		XpoCronTrigger trigger = null;
		if (triggerElem != null)
		{
			trigger = (XpoCronTrigger)Configurator.createInstance(triggerElem);
			
			if (trigger != null)
			{
				trigger.setConfiguration(triggerElem);
			}
		}
		
		return trigger;
	}
	
	
	/**
	 * Builds a scheduled operation with the fixed id "defaultStroageScheduler", used as its name,
	 * description, job id and action id. It carries the default trigger when one is configured and
	 * an empty trigger list otherwise.
	 */
	public XpoScheduledOperation getDefaultSchedOp()
	{
		XpoScheduledOperation op = new XpoScheduledOperation();
		XpoJobDetails det = new XpoJobDetails();
		det.setPresName("defaultStroageScheduler");
		det.setDescription("defaultStroageScheduler");
		 String id = "defaultStroageScheduler";
		 det.setId(id);
		 
		 ActionJob job = new ActionJob();
		 job.setActionrId(id);
		 det.setXpoJob(job); 
         det.setType("op");    
         op.setDetails(det);
	    
	    ArrayList triggers = new ArrayList();
	    // getTrigger returns a clone, so the name and group changes below leave the stored trigger
	    // untouched.
	    XpoCronTrigger t = getTrigger();
	    
	    if (t != null)
	    {
	    	 t.setName(id);
	 		    
	 		 t.setJobName(id);
	 		 t.setJobGroup("DEFAULT");
	 		 t.setGroup("DEFAULT");
	 		 
	         triggers.add(t);  
	    }
	    
	    op.setTriggers(triggers);
	    
	    return op;
	}

	
	public long[] getCapacity()
	{
		return getCapacity(false);
	}
	
	/**
	 * 
	 * @param ignoreNoTotal true == If there is no set max value to the target dir then its current size is not calculated
	 * @return [current size, total capacity]
	 */
	public long[] getCapacity(boolean ignoreNoTotal)
	{
		long current = 0;
		long total = 0; 
		// The default writer is cast to FilePacketWriter, so this method expects the default
		// writer to be of that type or absent. With no default writer both values stay 0.
		FilePacketWriter pw = (FilePacketWriter)getDefaultPacketWriter();
		FileLocationInfo writerLocationInfo = (pw != null) ? pw.getFileLocationInfo() : null;
		if (writerLocationInfo != null)
		{
			LocationInfoConstraints constraints = writerLocationInfo.getConstraints();
			if (constraints != null)
			{
				total = constraints.getMaxSizeInBytes();
			}
			
			// With ignoreNoTotal true and no maximum set (total 0), the directory is not scanned
			// and {0, 0} is returned. With false, the size is measured regardless, for example
			// {5000, 0}.
			if (!ignoreNoTotal || total > 0)
			{
				
				String path = writerLocationInfo.getPath();
				File dir = new File(path);
				current = FileUtil.getFileSize(dir); 
			}
		}
		
		return new long[]{current, total};
	}
	
	
	public String getArchiveFileName() 
	{
		return this.archiveFileName;
	}
	
	public void setArchiveFileName(String archiveFileName) 
	{
		this.archiveFileName = archiveFileName;
	}
	
	public String getStorageHandlerJobId() 
	{
		return storageHandlerJobId;
	}

	public void setStorageHandlerJobId(String storageHandlerJobId) 
	{
		this.storageHandlerJobId = storageHandlerJobId;
	}
	
	
	@SneakyThrows
	public XpoCronTrigger getTrigger() 
	{
		if (trigger != null)
		{
			return (XpoCronTrigger)trigger.clone();
		}
		else
		{
			return null;
		}
	}

	public void setTrigger(XpoCronTrigger trigger) 
	{
		this.trigger = trigger;
	}
	
	public FileLocationInfo getDefaultChecksumLocationInfo() 
	{
		return defaultChecksumLocationInfo;
	}

	public void setDefaultChecksumLocationInfo(FileLocationInfo defaultChecksumLocationInfo) 
	{
		
		FileLocationInfo previousChecksumLocationInfo = getDefaultChecksumLocationInfo();
		this.defaultChecksumLocationInfo = defaultChecksumLocationInfo;
		
		if (previousChecksumLocationInfo == defaultChecksumLocationInfo)
		{
			return;
		}
		
		if (previousChecksumLocationInfo == null)
		{
			String dir = LogCollectionHelper.getCollectionInfosDirectory();
			if (dir != null)
			{
				previousChecksumLocationInfo = new FileLocationInfo();
				previousChecksumLocationInfo.setPath(dir);
			}
			
		}
		
	}
	
	public String getCollectionSecurityJobId()
	{
		if (securityManager != null)
		{
			return securityManager.getCollectionSecurityJobId();
		}
		
		return null;
	}
	
	
	public LogCollectionSecurityManager getSecurityManager()
	{
		return securityManager;
	}
	
	public void setLastFileUpdateTime(long lastFileUpdateTime)
	{
		if (this.securityManager != null)
		{
			this.securityManager.setLastFileUpdateTime(lastFileUpdateTime);
		}
	}
	
	/**
	 * Returns -1 when there is no security manager, matching the no-value sentinel used elsewhere
	 * in this class.
	 */
	public long getLastFileUpdateTime()
	{
		if (securityManager != null)
		{
			return securityManager.getLastFileUpdateTime();
		}
		
		return -1;
	}
	
	public int getStorageStatus()
	{
		return storageStatus;
	}
	
	/**
	 * Only the master instance checks storage. The check runs on a new thread so the caller is not
	 * blocked by the directory scan. The flag test skips starting a thread while a check is
	 * already running.
	 */
	public void checkForUpdate()
	{
		if (!Configuration.getInstance().isMaster())
		{
			return;
		}
		
		if (storageCheckRunning)
		{
			return;
		}
		
		Thread th = new Thread()
		{
			public void run()
			{
				updateStorageStatus0();
			}
		};
		th.start();
	}
	
	/**
	 * Synchronized, so checks and alerts do not interleave. The flag is set inside the try and
	 * cleared in finally, so it is reset even when the check throws. When either volume is unknown
	 * or no maximum is set, the status is OK.
	 */
	public synchronized void updateStorageStatus0()
	{
		try 
		{
			storageCheckRunning = true;
			updateStorageVolume();
			int status = STORAGE_STATUS_OK;
			if (currentStorageVolume >=0 && maxStorageVolume > 0)
			{
				if (currentStorageVolume >= maxStorageVolume)
				{
					status = STORAGE_STATUS_VOLUME_EXCEEDED;
				}
				else
				{
					// The threshold is a percentage, 90 by default. For example, 950 of 1000 bytes
					// is 95.0, which is at least 90 and gives VOLUME_NEAR_MAX, while 1000 of 1000
					// bytes already gives VOLUME_EXCEEDED above.
					int STORAGE_CAPACITY_ALERT_THRESHOLD = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("collection.storageCapacityAlertThreshold" ,90);
					
					double usage = (double)currentStorageVolume/(double)maxStorageVolume * 100.0d;
					if (usage >= STORAGE_CAPACITY_ALERT_THRESHOLD)
					{
						status = STORAGE_STATUS_VOLUME_NEAR_MAX;
					}
				}
				
			}
				
			
			storageStatus = status;
			
			// Returning to OK clears both alert timestamps, so the next crossing into near-max or
			// exceeded alerts immediately instead of waiting out the daily limit.
			if (storageStatus != STORAGE_STATUS_OK)
			{
				sendAlert(storageStatus);
			}
			else
			{
				lastStorageVolumeAlert = -1;
				lastCollectionStopAlert = -1;
			}
		} 
		catch (Exception e) 
		{
			log.error("Failed to updateStorageStatus0", e);
		}
		finally
		{
			storageCheckRunning = false;
		}
	}
	
	/**
	 * Sends nothing without recipients. Otherwise each bad status is throttled on its own
	 * timestamp (86400000 ms is 24 hours), builds the text, queues a SystemAlert carrying the
	 * subject, body and address list, and then records the send time.
	 */
	public synchronized void sendAlert(int storageStatus)
	{
		String subject = null;
		String msg = null;
		
		List emailAddresses = null;
		// Recipients are a semicolon-separated list; two addresses separated by one semicolon
		// become two list entries.
		String[] addressesArr = (this.mailRecipients != null) ? this.mailRecipients.split(";") : null;
		if (addressesArr != null && addressesArr.length > 0)
		{
			emailAddresses = new ArrayList();
			for (int i = 0; i < addressesArr.length; i ++)
			{
				emailAddresses.add(addressesArr[i]);
			}
		}
		else
		{
			return;
		}
		if (storageStatus == STORAGE_STATUS_VOLUME_NEAR_MAX)
		{
			//check for sending only at most once a day
			if (lastStorageVolumeAlert != -1 && (System.currentTimeMillis() - lastStorageVolumeAlert) < 86400000L)
			{
				return;
			}
			
			String[] mailText = getMailSubjectAndBody(storageStatus);
			
			if (mailText != null && mailText.length ==2)
			{
				subject = mailText[0];
				msg = mailText[1];
			}
		}
		else if  (storageStatus == STORAGE_STATUS_VOLUME_EXCEEDED)
		{
			//check for sending only at most once a day
			if (lastCollectionStopAlert != -1 && (System.currentTimeMillis() - lastCollectionStopAlert) < 86400000L)
			{
				return;
			}
			
			String[] mailText = getMailSubjectAndBody(storageStatus);
			
			if (mailText != null && mailText.length ==2)
			{
				subject = mailText[0];
				msg = mailText[1];
			}
		}
		else
		{
			return;
		}
		
		
		// When getMailSubjectAndBody returns null, no alert is queued and the timestamp is not
		// updated, so the next check tries again.
		if (subject != null && msg != null)
		{
			
			SystemAlert alert = new SystemAlert(2, "storageCapacity", "defaultSystemAlertsPolicy", "DefaultSystemAlertsTemplate", 2, "LOG_COLLECTION", msg);
			
			HashMap extraData = new HashMap();
			extraData.put("ALERT_SUBJECT", subject);
			extraData.put("ALERT_CONTENT", msg);
			
			if (emailAddresses != null && emailAddresses.size() > 0)
			{
				extraData.put("ALERT_EMAIL_ADDRESSES", emailAddresses);
			}
			
			alert.setExtraData(extraData);
			SystemAlertsManager.getInstance().addAlert(alert);
			
			if (storageStatus == STORAGE_STATUS_VOLUME_NEAR_MAX)
			{
				lastStorageVolumeAlert = System.currentTimeMillis();
			}
			else if (storageStatus == STORAGE_STATUS_VOLUME_EXCEEDED)
			{
				lastCollectionStopAlert = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Returns {subject, body} for the two bad statuses, built from the last measured volumes. It
	 * returns null for STORAGE_STATUS_OK or when either volume is unknown or no maximum is set.
	 * The near-max body shows the usage rounded to at most two decimals, such as 95.5, with the
	 * maximum formatted by ZalmerioUtil.formatSize.
	 */
	protected String[] getMailSubjectAndBody(int storageStatus)
	{
		String subject = "";
		String body = "";
		
		if (currentStorageVolume >=0 && maxStorageVolume > 0)
		{
			double usage = (double)currentStorageVolume/(double)maxStorageVolume * 100.0d;
			
			if (storageStatus == STORAGE_STATUS_VOLUME_NEAR_MAX)
			{
				NumberFormat format = NumberFormat.getInstance();
				format.setMaximumFractionDigits(2);
				String usageStr = format.format(usage);
				subject = "ZalmeRio Notifcation - collection storage usage is high";
				body = "The volume of the default storage location has reached " + usageStr + "% of the max disk space set for "+ZalmerioUtil.formatSize(maxStorageVolume);
				
				body +="\nPlease take actions to free disk space.";
				
				body +="\nWhen the maximum storage capacity will be reached collection will stop.";
			}
			else if (storageStatus == STORAGE_STATUS_VOLUME_EXCEEDED)
			{
				subject = "ZalmeRio Error - collection max storage volume exceeded";
				
				body = "The current volume of the default storage location has reached its maximum size." ;
				
				body += "\nCollection will not run until disk space has been freed or the 'Max Disk Space' in the collection setting is set to a higher value.";
			}
			else
			{
				return null;
			}
			
			return new String[] {subject, body};
		}
		else
		{
			return null;
		}
		
	}

	/**
	 * Measures only when the interval has elapsed, so frequent calls reuse the cached volumes.
	 * Both intervals default to 300000 ms (5 minutes). While the status is VOLUME_EXCEEDED, the
	 * separate checkExceededStorageInterval property applies instead.
	 */
	protected void updateStorageVolume()
	{
		long checkStorageInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.checkStorageInterval", 5 * 60 * 1000);
		
		if (storageStatus == STORAGE_STATUS_VOLUME_EXCEEDED)
		{
			checkStorageInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.checkExceededStorageInterval", 5 * 60 * 1000);
		}
		
		// The check time is recorded before the scan, so a slow or failing scan still counts as a
		// check. For example, with the 300000 ms default, a call 200000 ms after the last check
		// keeps the old values.
		if (lastStorageVolumeCheck == -1 || System.currentTimeMillis() - lastStorageVolumeCheck >checkStorageInterval)
		{
			lastStorageVolumeCheck = System.currentTimeMillis();
			// Passing true skips the directory scan when no maximum is configured, leaving
			// maxStorageVolume 0 and so the status OK.
			long capacity[] = getCapacity(true);
			
			if (capacity != null && capacity.length == 2)
			{
				currentStorageVolume = capacity[0];
				maxStorageVolume = capacity[1];
			}
		}
	}
	
	public SourcePolicy getSourcePolicy() 
	{
		return sourcePolicy;
	}

	public void setSourcePolicy(SourcePolicy sourcePolicy) 
	{
		this.sourcePolicy = sourcePolicy;
	}
	
	public String getMailRecipients()
	{
		return mailRecipients;
	}
	
	public void setMailRecipients(String mailRecipients)
	{
		this.mailRecipients = mailRecipients;
	}
	

}
