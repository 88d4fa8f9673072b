/*
 * Manages collection units stored as one XML file per unit id in COLLECTION_UNITS_CONF_DIR: it
 * reads, writes and deletes them and keeps their scheduled operations registered. Lookups try an
 * optional in-memory map first and fall back to parsing the file. The map is filled only when the
 * logcollection.loadCollectionUnits property is true. Saving applies an admin request to the unit,
 * checks system configuration health, can move collected data, writes the XML, and then refreshes
 * the cache, the scheduler and, in a cluster, a cluster activity record. On a cluster master,
 * checkForChanged replays those records to bring schedulers back in sync.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.CollectionUnitAdminStatus;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.cluster.ClusterUtil;

public class CollectionUnitsManager {
	
	public static final String COLLECTION_UNITS_CONF_DIR = Configuration.LOG_COLLECTION_ROOT_PATH + "conf/collectionUnits";
	
	protected static final Logger log = Logger.getLogger(CollectionUnitsManager.class);
	
	/**
	 * Read once per instance; while false, the collectionUnits map stays null and every lookup
	 * goes to disk.
	 */
	protected boolean cacheUnits = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logcollection.loadCollectionUnits" , false);
	
	/**
	 * Maps unit id to CollectionUnit; it stays null until a cached load, so every reader checks
	 * for null first.
	 */
	protected HashMap collectionUnits;
	
	/**
	 * Loads every unit up front; any exception is logged rather than thrown, so the owning
	 * LogCollectionManager still gets its units manager.
	 */
	protected CollectionUnitsManager(LogCollectionManager mgr)
	{
		try {
			loadAll(mgr);
		}catch(Exception e)
		{
			log.error("Failed to load all collection units" , e);
		}
	}
	
	/**
	 * Returns the cached unit if present, otherwise parses <id>.xml; a unit read from file here is
	 * not added to the cache. Returns null when neither the cache nor a file has the id.
	 */
	public CollectionUnit getCollectionUnit(String id)
	{
		CollectionUnit cu = null;
		if(collectionUnits != null)
		{
			//first try to get from map
			cu = (CollectionUnit) collectionUnits.get(id);
		}
		if(cu == null)
		{
			//didnt find cached, try to load from file
			cu = loadCollectionUnit(id);
			
		}
		return cu;
	}
	
	
	
	/**
	 * Runs a fresh disk scan, which also replaces the cache when caching is on. It considers only
	 * units visible to userContext and returns the first case-insensitive name match in directory
	 * listing order.
	 */
	public CollectionUnit getCollectionUnitByName(String name , UserContext userContext)
	{
		CollectionUnit [] cu = getAllCollectionUnits(userContext);
		if(cu != null)
		{
			for(int i = 0; i < cu.length;i++ )
			{
				CollectionUnit collectionUnit = cu[i];
				if(collectionUnit.getName().equalsIgnoreCase(name))
				{
					return collectionUnit;
				}
			}
		}
		return null;
	}
	
	public List getCollectionUnitsByLogCollectionPolicy(String logCollectionPolicyId , UserContext userContext)
	{
		return new ArrayList();
	}
	
	/**
	 * Scans only names ending in .xml; a missing directory leaves the cache untouched. Units that
	 * fail to parse are skipped. With caching on, entries are added or overwritten by id, but ids
	 * whose files are gone are not removed here.
	 */
	public void loadAll(final LogCollectionManager mgr)
	{
		File dir = new File(COLLECTION_UNITS_CONF_DIR);
		if(!dir.exists())
		{
			//return empty set
			return;
		}
		File [] files = dir.listFiles( new FilenameFilter() {
		    public boolean accept(File  dir, String name) {
		        return name.endsWith(".xml");
		    }
		} );
			
		if(files != null)
		{
			for(int i = 0; i < files.length;i++)
			{
				CollectionUnit cu = loadCollectionUnit(files[i]);
				if(cu != null)
				{
					if(cacheUnits)
					{
						if(collectionUnits == null)
						{
							collectionUnits = new HashMap();
						}
						collectionUnits.put(cu.getId(), cu);
					}
					if(cu.getSchedOp() != null)
					{
					}
				}
			}
		}
	}

	/**
	 * Flattens the unit's operation: a MultiScheduledOperation contributes its inner list, any
	 * other operation goes in alone, and no operation gives an empty list.
	 */
	protected void updateCollectionUnitScheduler(CollectionUnit cu)
	{
		if(cu == null)
			return;
		
		List scheduledOpsList = new ArrayList();
		if(cu.getSchedOp() != null)
		{
			XpoScheduledOperation op = cu.getSchedOp();
			if(op instanceof MultiScheduledOperation)
			{
				MultiScheduledOperation multi = (MultiScheduledOperation) op;
				List schedOps = multi.getSchedOps();
				if(schedOps != null)
				{
					scheduledOpsList.addAll(schedOps);
				}
				
			}else
			{
				scheduledOpsList.add(op);
			}
		}
		
		updateCollectionUnitScheduler(cu.getId() , scheduledOpsList );
	}
	
	protected void removeCollectionUnitScheduler(String cuId)
	{
		updateCollectionUnitScheduler(cuId , new ArrayList());
	}
	
	/**
	 * Scheduler entries are keyed by "CollectionUnit-" plus the unit id, so id 42 becomes
	 * "CollectionUnit-42"; removeCollectionUnitScheduler passes an empty list under the same key.
	 */
	protected void updateCollectionUnitScheduler(String cuId , List scheduledOpsList)
	{
		String id = "CollectionUnit-" + cuId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id , scheduledOpsList);
	}
	
	/**
	 * Resolves the id to a file name, so id unit7 becomes unit7.xml in the collection units config
	 * directory; returns null for a null or empty id or an absent file.
	 */
	public CollectionUnit loadCollectionUnit(String id )
	{
		if(id == null || id.length() == 0)
			return null;
		
		String fileName = id + ".xml";
		File file = new File(COLLECTION_UNITS_CONF_DIR , fileName);
		if(!file.exists())
		{
			return null;
		}
		return loadCollectionUnit(file);
	}
	
	/**
	 * Builds a fresh CollectionUnit from the file's CollectionUnit element; returns null if the
	 * file can't be parsed or lacks that element.
	 */
	public CollectionUnit loadCollectionUnit(File file 	)
	{
		CollectionUnit collectionUnit = null;
		Element cuElem = getCollectionUnitElementFromFile(file);
		if(cuElem  != null)
		{
			collectionUnit = new CollectionUnit();
			collectionUnit.setConfiguration(cuElem);
		}
		return collectionUnit;
	}
	
	
	/**
	 * Saves to <id>.xml with a default CollectionUnitAdminRequest(1), the same request the
	 * File-only overload builds.
	 */
	public boolean saveCollectionUnit(CollectionUnit cu )
	{
		if(cu == null)
			return false;
		
		String id = cu.getId();
		
		String fileName = id + ".xml";
		File file = new File(COLLECTION_UNITS_CONF_DIR , fileName);
		CollectionUnitAdminRequest request = new CollectionUnitAdminRequest(1);
		return saveCollectionUnit(cu , file , request);
	}
	
	
	public boolean saveCollectionUnit(CollectionUnit cu, CollectionUnitAdminRequest request )
	{
		if(cu == null)
			return false;
		
		String id = cu.getId();
		
		String fileName = id + ".xml";
		File file = new File(COLLECTION_UNITS_CONF_DIR , fileName);
		return saveCollectionUnit(cu , file , request);
	}
	
	
	public boolean saveCollectionUnit(CollectionUnit cu  , File f)
	{
		CollectionUnitAdminRequest request = new CollectionUnitAdminRequest(1);
		return saveCollectionUnit(cu ,f , request);
	}
	
	/**
	 * Returns true only once the XML is written. The request is applied to the unit first, and a
	 * request error or a configuration health problem stops the save before anything touches disk.
	 */
	public boolean saveCollectionUnit(CollectionUnit cu  , File f , CollectionUnitAdminRequest request)
	{
		boolean result = true;
		if(cu == null || f == null)
			return false;
		
		//update collection unit
		cu.update(request);
		CollectionUnitAdminStatus requestStatus = request != null ? request.getStatus() : null;
		if(requestStatus != null && requestStatus.isError())
		{
			return false;
		}
		ErrorModel errorModel = new ErrorModel();
		// On a configuration problem, the request status is set to 2 and each error text from the
		// ErrorModel is copied into it as a message.
		if(ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError(errorModel))
		{
			//do nothing - problems with configuration
			if(requestStatus != null)
			{
				requestStatus.setStatus(2);
				String [] errors = errorModel.getErrors();
				for(int i = 0; i < errors.length;i++)
				{
					String err = errors[i];
					requestStatus.addMessage(err);
				}
			}
			return false;
			
		}
		// Looked up before the new file is written, so when the unit comes from disk, moveData
		// sees the previous writer location as its source.
		CollectionUnit orgCu = getCollectionUnit(cu.getId()); 
		if(request != null && request.isMoveCollectedData() )
		{
			moveData(orgCu , cu);
		}
		
		// Creates the config directory on first save; if it can't be created, the method returns
		// false.
		File parent = f.getParentFile();
		if(!parent.exists())
		{
			boolean mkDirsOk = parent.mkdirs();
			if(!mkDirsOk)
			{
				return false;
			}
		}
		
		
		// result turns true again only once the XML file is written, so build or write failures
		// are logged and the method returns false without rescheduling.
		if(result)
		{
			result = false;
			Document doc = null;
			try {doc=XMLUtil.buildXml();}catch(Exception e){log.error("Failed to build xml for " + cu.getName() ,e);}
			if(doc != null)
			{
				try {
					// Wraps the unit element in the root element from createZalmerioElement,
					// matching how getCollectionUnitElementFromFile reads the first child and then
					// its CollectionUnit element.
					Element colElem =XMLUtil.createZalmerioElement(doc);
					Element elem = cu.getConfiguration(doc);
					if(elem != null)
					{
						colElem.appendChild(elem);
						doc.appendChild(colElem);
						try {XMLUtil.saveXml(doc , f);result = true;}catch(Exception e){log.error("Failed to save xml for " + cu.getName() ,e);}
					}
				}catch(Exception e)
				{
					log.error("Failed to create collection element for collection unit " + cu.getName() , e);
				}
			}
		}
		// Runs only after a successful write: it updates the cache if one exists, re-registers
		// schedules from the new operation, and in a cluster records the id so the master's
		// checkForChanged picks it up.
		if(result)
		{
			if(collectionUnits != null)
			{
				collectionUnits.put(cu.getId(), cu);
			}
			//reset collection unit scheduler
			updateCollectionUnitScheduler(cu);
			if(Configuration.getInstance().isCluster())
			{
				ClusterUtil.saveClsuterActivity("CollectionUnit" , cu.getId());
			}
		}
		return result;
	}
	

	
	/**
	 * Expects a root element that wraps a CollectionUnit element; parse or cast errors are logged
	 * and yield null instead of propagating.
	 */
	protected Element getCollectionUnitElementFromFile(File file )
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
				return XMLUtil.getFirstElementByTagName(e, "CollectionUnit");
			}catch(Exception e)
			{
				log.error("Failed to load collection unit from file " + file.getName() , e);
			}
		}
		return null;
	}
	
	
	
	public CollectionUnit [] getAllCollectionUnits()
	{
		return getAllCollectionUnits(null);
	}
	
	/**
	 * Rescans the directory on every call. With caching on, the cache is replaced by exactly the
	 * units this call kept, which are only those visible to userContext. Array order follows
	 * listFiles.
	 */
	public CollectionUnit [] getAllCollectionUnits(UserContext userContext )
	{
		HashMap map = new HashMap();
		List list = new LinkedList();
		File dir = new File(COLLECTION_UNITS_CONF_DIR);
		if(dir.exists() && dir.isDirectory())
		{
			File [] cuFiles = dir.listFiles( new FilenameFilter() {
			    public boolean accept(File  dir, String name) {
			        return name.endsWith(".xml");
			    }
			} );
			if(cuFiles != null)
			{
				CollectionUnit cu = null;
				for(int i = 0; i < cuFiles.length;i++)
				{
					cu = loadCollectionUnit(cuFiles[i]);
					if(cu != null)
					{
						if(userContext == null || userContext.isCollectionUnitVisible(cu))
						{
							map.put(cu.getId() , cu);
							list.add(cu);
						}
						
					}
				}
			}
		}
		if(cacheUnits)
		{
			this.collectionUnits = map;
		}
		return (CollectionUnit [])list.toArray(new CollectionUnit[list.size()]);
	}
	
	public void removeCollectionUnit(String id)
	{
		CollectionUnitAdminRequest request = new CollectionUnitAdminRequest(2);
		removeCollectionUnit(id , request);
	}
	
	/**
	 * Removes the unit and, recursively, its children using the same request; a null request
	 * defaults to type 2, as in the one-argument overload. The cache entry and file are removed
	 * even when no unit loads for the id.
	 */
	public void removeCollectionUnit(String id , CollectionUnitAdminRequest request)
	{
		if(id == null || id.length() == 0)
			return;
		if(request == null)
		{
			request = new CollectionUnitAdminRequest(2);
		}
		CollectionUnit cu = getCollectionUnit(id);
		if(cu != null)
		{
			//remove collection unit
			cu.update(request);
			// Drops the unit's handler from the shared CollectionHandlersManager before its
			// children are processed.
			CollectionHandler ch = cu.getCollectionHandler();
			if(ch != null)
			{
				LogCollectionManager.getInstance().getCollectionHandlersMgr().removeCollectionHandler(ch.getId());
			}
			//check if has children
			List children = cu.getChildrenIds();
			if(children != null && children.size() > 0)
			{
				for(int i = 0; i < children.size();i++)
				{
					removeCollectionUnit( (String) children.get(i) , request);
				}
			}
			// Clears this unit's schedules, then records cluster activity so the master re-checks
			// the id, finds no unit once the file is deleted, and clears its schedules there too.
			removeCollectionUnitScheduler(cu.getId());
			if(Configuration.getInstance().isCluster())
			{
				ClusterUtil.saveClsuterActivity("CollectionUnit" , cu.getId());
			}
		}
		
		
		String fileName = id + ".xml";
		File file = new File(COLLECTION_UNITS_CONF_DIR , fileName);
		if(collectionUnits != null)
		{
			collectionUnits.remove(id);
		}
		if(!file.exists())
		{
			return;
		}else
		{
			try {
				FileUtil.deleteFile(file);
			} catch (IOException e) {
				log.error("Failed to delete collection unit " + id ,e);
			}
		}
	}
	
	public void addCollectionUnitToParent(CollectionUnit cu , CollectionUnit parent)
	{
		addCollectionUnitToParent(cu , parent , false);
	}
	
	/**
	 * Links both sides in memory: the parent gains the child id and the child gets the parent id.
	 * With save true, each is written through saveCollectionUnit, parent first; their boolean
	 * results are not checked.
	 */
	public void addCollectionUnitToParent(CollectionUnit cu , CollectionUnit parent , boolean save)
	{
		if(cu == null || parent == null)
			return;
		parent.addChildId(cu.getId());
		if(save)
		{
			//save parent
			saveCollectionUnit(parent);
		
		}
		cu.setParentId(parent.getId());
		if(save)
		{
			saveCollectionUnit(cu);
		}
	}
	
	public void removeCollectionUnitFromParent(CollectionUnit cu , CollectionUnit parent)
	{
		removeCollectionUnitFromParent(cu , parent , false);
	}
	
	/**
	 * Mirror of addCollectionUnitToParent: drops the child id from the parent and clears the
	 * child's parent id, saving the parent first when save is true.
	 */
	public void removeCollectionUnitFromParent(CollectionUnit cu , CollectionUnit parent  , boolean save)
	{
		if(cu == null || parent == null)
			return;
		parent.removeChildId(cu.getId());
		if(save)
		{
			//save parent
			saveCollectionUnit(parent);
		
		}
		cu.setParentId(null);
		if(save)
		{
			saveCollectionUnit(cu);
		}
	}
	
	
	
	/**
	 * Acts only when both writer locations are file-based. The directory named after the source
	 * unit's id is moved between the two paths, so for id u1 it goes from <sourcePath>/u1 to
	 * <targetPath>/u1; init is called on each info before its path is read.
	 */
	public void moveData(CollectionUnit source , CollectionUnit target)
	{
		if(source == null || target == null)
			return;
		LocationInfo sourceInfo = LogCollectionHelper.getWritersLocationInfoFromCollectionUnit(source);
		LocationInfo targetInfo = LogCollectionHelper.getWritersLocationInfoFromCollectionUnit(target);
		if(sourceInfo instanceof FileLocationInfo && targetInfo instanceof FileLocationInfo)
		{
			FileLocationInfo sourceFli = (FileLocationInfo) sourceInfo;
			sourceFli.init();
			String sourcePath = sourceFli.getPath();
			File sourceDir = new File(new File(sourcePath) , source.getId());
			
			FileLocationInfo targetFli = (FileLocationInfo) targetInfo;
			targetFli.init();
			String targetPath = targetFli.getPath();
			File targetDir = new File(new File(targetPath) , source.getId());
			try {
				FileUtil.moveDir(sourceDir , targetDir);
			} catch (IOException e) {
				log.error("Failed to move " + sourceDir.getPath() + " to " + targetDir.getPath());
			}
		}
	}
	/**
	 * Acts only on a cluster master. Each recorded unit id has its schedules rebuilt, or cleared
	 * if the unit no longer exists, and the activity record is then removed so each id is handled
	 * once per recording.
	 */
	public void checkForChanged()
	{
		if(Configuration.getInstance().isCluster() && Configuration.getInstance().isMaster())
		{
			String [] clusterActivities = ClusterUtil.getClusterActivities("CollectionUnit");
			if(clusterActivities != null && clusterActivities.length > 0)
			{
				CollectionUnit cu = null;
				String cuId = null;
				for(int i = 0; i < clusterActivities.length;i++)
				{
					cuId = clusterActivities[i];
					cu = getCollectionUnit(cuId);
					if(cu != null)
					{
						updateCollectionUnitScheduler(cu);
					}else
					{
						//remove schedulers
						removeCollectionUnitScheduler(cuId);
					}
					ClusterUtil.removeClusterActivity("CollectionUnit" , cuId);
				}
			}
		}
	}
}
