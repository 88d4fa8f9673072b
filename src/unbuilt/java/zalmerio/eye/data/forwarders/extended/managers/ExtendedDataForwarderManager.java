/*
 * Keeps an in-memory registry of data forwarders parsed from XML files in a system and a user
 * configuration directory, indexed by forwarder id, by log id to forwarder ids, and by forwarder
 * id to log ids. The singleton loads both directories when built; later calls to checkForChanged
 * re-register only changed user files when the watcher reports a change, and reload the whole user
 * directory when module members changed or needToUpdate was set. Every load or save re-indexes the
 * forwarder under its inputs' log ids and hands its scheduled operations to the scheduling
 * manager. Disabling a forwarder creates a shared marker file; on the master, loading a disabled
 * forwarder whose marker exists starts a background task that drops delete markers in each log's
 * forwarding directory, then removes the marker.
 */
package zalmerio.eye.data.forwarders.extended.managers;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.ModuleMemberManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;
import zalmerio.eye.data.forwarders.extended.SchedulerWrapper;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderManager {
	/**
	 * Read only during the initial full load and by the incremental pass; saves and deletes always
	 * target the user directory.
	 */
	public static final String EXTENDED_DATA_FORWARDERS_CONF_DIR_SYSTEM = Configuration.ZALMERIO_ROOT_PATH + "conf/forwarders/system";
	public static final String EXTENDED_DATA_FORWARDERS_CONF_DIR_USER = Configuration.ZALMERIO_ROOT_PATH + "conf/forwarders/user";

	/**
	 * Matches on the absolute path's suffix, case-sensitively.
	 */
	public static final FileFilter ONLY_XML_FILE_FILTER = pathname -> pathname.getAbsolutePath().endsWith(".xml");

	private static ExtendedDataForwarderManager instance;
	protected static final Object globalLock = new Object();

	protected Logger log = Logger.getLogger(getClass());
	/**
	 * Forwarder ids with a disable task in progress; every access synchronizes on the set itself.
	 */
	protected Set disableForwardingRunning = new HashSet();
	// forwarder id -> forwarder
	protected Map<String, ExtendedDataForwarder> forwarderIdToForwarder = new ConcurrentHashMap<String, ExtendedDataForwarder>();
	// log id -> forwarder ids
	protected Map<String, Collection<String>> logIdToForwarderIds = new ConcurrentHashMap<String, Collection<String>>();
	// forwarder id -> log ids
	protected Map<String, Collection<String>> forwarderIdToLogsIds = new ConcurrentHashMap<String, Collection<String>>();
	protected FileWatcher userFileWatcher = null;
	/**
	 * Baseline passed to the modified-file filter; set to the current time at init and to the
	 * watcher's last change time after each incremental pass or removal.
	 */
	protected long lastChangedTimestamp = 0;
	/**
	 * Starts at -1, so the first member-modified value above -1 triggers a full user reload.
	 */
	protected long lastMemberModified = -1;
	/**
	 * Set externally or by the member check; loadAllForwarders clears it.
	 */
	private boolean needToUpdate = false; 

	/**
	 * Get a forwarder by its id.
	 */
	public ExtendedDataForwarder getExtendedForwarderById(String extendedDataForwarderId) {
		return forwarderIdToForwarder.get(extendedDataForwarderId);
	}

	public List<ExtendedDataForwarder> getAllExtendedForwarders() {
		// A new list on each call, so adding to or removing from it does not touch the registry.
		ArrayList<ExtendedDataForwarder> extendedDataForwarders = new ArrayList<ExtendedDataForwarder>();
		if (forwarderIdToForwarder != null) {
			extendedDataForwarders.addAll(forwarderIdToForwarder.values());
		}
		return extendedDataForwarders;
	}
	
	/**
	 * Get the forwarders configured for a given log.
	 */
	public Collection<ExtendedDataForwarder> getExtendedForwardersByLogId(String logId) {
		Collection<ExtendedDataForwarder> result = new HashSet<ExtendedDataForwarder>();
		
		// An unknown log gives an empty set; ids whose forwarder is no longer in the id map are
		// skipped.
		Collection<String> forwarderIds = logIdToForwarderIds.get(logId);
		if (forwarderIds == null) {
			return result;
		}
		
		for (String forwarderId : forwarderIds) {
			ExtendedDataForwarder extendedDataForwarder = forwarderIdToForwarder.get(forwarderId);
			if (extendedDataForwarder != null) {
				result.add(extendedDataForwarder);
			}
		}
		
		return result;
	}
	
	/**
	 * Get the forwarders configured for a given log which are used in real time.
	 */
	public Collection<ExtendedDataForwarder> getExtendedForwardersByLogIdASAP(String logId) {
		Collection<ExtendedDataForwarder> result = new HashSet<ExtendedDataForwarder>();
		
		Collection<String> forwarderIds = logIdToForwarderIds.get(logId);
		if (forwarderIds == null) {
			return result;
		}
		
		for (String forwarderId : forwarderIds) {
			ExtendedDataForwarder extendedDataForwarder = forwarderIdToForwarder.get(forwarderId);
			if (extendedDataForwarder != null) {
				SchedulerWrapper schedulerWrapper = extendedDataForwarder.getSchedulerWrapper();
				// A forwarder with no scheduler wrapper is always kept; one with a wrapper is kept
				// only when it is ASAP and ENABLED. For example, an ENABLED forwarder whose
				// wrapper is not ASAP is skipped, since the scheduler runs it instead.
				if(schedulerWrapper != null && (!schedulerWrapper.isUseASAP() || extendedDataForwarder.getState() != ExtendedForwarderState.ENABLED)) {
					continue;
				}
				
				result.add(extendedDataForwarder);
			}
		}
		
		return result;
	}
	
	public Collection<String> getLogIdsByExtendedForwarderId(String extendedDataForwarderId) {
		// Returns the index's own set, not a copy, or null for an unknown forwarder.
		return forwarderIdToLogsIds.get(extendedDataForwarderId);	
	}
	
	/**
	 * Only adds links; stale links from an earlier configuration are removed beforehand by
	 * addForwarderToMap. Repeated calls are harmless because both index collections are sets.
	 */
	public void addExtendedForwarderToLogId(ExtendedDataForwarder extendedDataForwarder, String logId) {
		if(extendedDataForwarder == null || logId == null) {
			log.error("Could not add forwarder= " + extendedDataForwarder +  ", logId= " + logId);
			return;
		}
		
		String forwarderId = extendedDataForwarder.getId();
		
		Collection<String> forwarderIdsForLogId = logIdToForwarderIds.get(logId);				
		if (forwarderIdsForLogId == null) {
			// A concurrent key set, so per-log sets can change while other threads iterate them.
			forwarderIdsForLogId = ConcurrentHashMap.newKeySet();
			logIdToForwarderIds.put(logId, forwarderIdsForLogId);
		}	
		forwarderIdsForLogId.add(forwarderId);
		
		Collection<String> logIdsForForwarderId = forwarderIdToLogsIds.get(forwarderId);		
		if (logIdsForForwarderId == null) {
			logIdsForForwarderId = ConcurrentHashMap.newKeySet();
			forwarderIdToLogsIds.put(forwarderId, logIdsForForwarderId);
		}
		logIdsForForwarderId.add(logId);

		forwarderIdToForwarder.put(forwarderId, extendedDataForwarder);
	}

	/**
	 * Private and calls init, so the first getInstance call performs the full load of both
	 * directories.
	 */
	private ExtendedDataForwarderManager() {
		init();
	}

	public void checkForChanged() {
		// The incremental pass runs first; the member check runs only when no full reload is
		// already pending.
		if (userFileWatcher.isFileChanged(true)) {
			// update only the changed files
			updateOnlyChangedForwardersFiles();
		}

		if (!needToUpdate) {
			ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
			moduleMemberChecker.update();

			long lastMemberModified = moduleMemberChecker.getLastMemberModified();
			// For example, a stored -1 and a reported 500 set needToUpdate and store 500; a later
			// report of 500 is not greater, so no reload follows.
			if (lastMemberModified > this.lastMemberModified) {
				needToUpdate = true;
				this.lastMemberModified = lastMemberModified;
			}
		}

		if (needToUpdate) {
			// Passes false, so only the user directory is reread; system forwarders keep their
			// registrations from init.
			loadAllForwarders(false);
		}
	}

	private void loadAllForwarders(boolean loadSystem) {
		long start = System.currentTimeMillis();
		
		// load system
		if (loadSystem) {
			loadForwarders(EXTENDED_DATA_FORWARDERS_CONF_DIR_SYSTEM);
		}			
		// load user
		loadForwarders(EXTENDED_DATA_FORWARDERS_CONF_DIR_USER);
		needToUpdate = false;
		
		long diff = System.currentTimeMillis() - start;
		// Audits the load duration in milliseconds.
		AuditManager.getInstance().write(new SystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "CHANGE", 
				"load forwarders configuration", "FORWARDERS", "Extended data forward manager load all forwarders in " + diff + " ms"));
	}

	/**
	 * Update only changed forwarders based on files
	 */
	private void updateOnlyChangedForwardersFiles() {
		// Defaults to 600000 ms (ten minutes); together with lastChangedTimestamp it decides which
		// user files count as newly modified.
		long grace = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("extendedForwarder.loadDirGraceInMillis",
				60 * 10 * 1000);
		FileFilter fileFilter = new ModuleMemberManager.NewlyModifiedFileFilter(ONLY_XML_FILE_FILTER, lastChangedTimestamp, grace);

		// load user
		File[] forwardersFiles = new File(EXTENDED_DATA_FORWARDERS_CONF_DIR_USER).listFiles(ONLY_XML_FILE_FILTER);

		Set<String> forwarderIdFromFiles = new HashSet<String>();
		// System files are parsed only to collect their ids, so their forwarders survive the
		// removal step below; they are not re-registered here.
		File[] systemForwardersFiles = new File(EXTENDED_DATA_FORWARDERS_CONF_DIR_SYSTEM).listFiles(ONLY_XML_FILE_FILTER);
		if (systemForwardersFiles != null) {
			for (File systemForwarderFile : systemForwardersFiles) {
				ExtendedDataForwarder systemForwarder = loadOneForwarder(systemForwarderFile);
				if (systemForwarder != null) {
					forwarderIdFromFiles.add(systemForwarder.getId());
				}
			}
		}
		if (forwardersFiles != null) {
			for (File forwarderFile : forwardersFiles) {
				ExtendedDataForwarder extendedDataForwarder = loadOneForwarder(forwarderFile);
				if (extendedDataForwarder != null) {
					forwarderIdFromFiles.add(extendedDataForwarder.getId());
					// Every user file is parsed, but only files the filter accepts are re-indexed
					// and rescheduled.
					if (fileFilter.accept(forwarderFile)) { // was modified
						addForwarderToMap(extendedDataForwarder);
						updateExtendedDataForwarderScheduler(extendedDataForwarder);
					}
				} else {
					// An unparseable file still protects its forwarder from removal: its id is
					// taken from the file name, e.g. "fw1.xml" gives "fw1", matching
					// getForwarderFileFromId.
					String fileName = forwarderFile.getName();
					forwarderIdFromFiles.add(fileName.substring(0, fileName.length() - ".xml".length()));
				}
			}
		}

		// remove forwarders inside the map not from file system
		if (forwarderIdToForwarder != null) {
			// Any forwarder in memory whose file is gone is removed. Forwarders from the system
			// directory are kept, because their ids are collected above.
			Set<String> forwarderIdsToRemove = new HashSet<String>(forwarderIdToForwarder.keySet());
			forwarderIdsToRemove.removeAll(forwarderIdFromFiles);
			for (String forwarderId : forwarderIdsToRemove) {
				// Also clears the forwarder's schedule and tries to delete its file, which only
				// logs a warning when the file is already gone.
				removeExtendedDataForwarder(forwarderId);
			}
		}

		lastChangedTimestamp = userFileWatcher.getLastFilesChanged();
	}

	private void init() {
		userFileWatcher = new FileWatcher(EXTENDED_DATA_FORWARDERS_CONF_DIR_USER);
		// The watcher also reports directory modification, so deleting a file counts as a change.
		userFileWatcher.setIncludeDirectoryModified(true); // delete dir use
		loadAllForwarders(true);

		// Set after the full load, so the first incremental pass measures modifications from this
		// moment.
		lastChangedTimestamp = System.currentTimeMillis();
	}

	private void loadForwarders(String path) {
		File forwardersFolder = new File(path);
		File[] forwardersFiles = forwardersFolder.listFiles(ONLY_XML_FILE_FILTER);

		if (forwardersFiles != null) {
			for (File forwarderFile : forwardersFiles) {
				// A file that fails to parse yields null, and both calls below ignore null;
				// forwarders already in memory are never removed by this method.
				ExtendedDataForwarder extendedDataForwarder = loadOneForwarder(forwarderFile);
				addForwarderToMap(extendedDataForwarder);
				updateExtendedDataForwarderScheduler(extendedDataForwarder);
			}
		}
	}

	private ExtendedDataForwarder loadOneForwarder(File forwarderFile) {
		ExtendedDataForwarder extendedDataForwarder = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(forwarderFile);
			Document doc = XMLUtil.parseXML(fileInputStream, forwarderFile.getAbsolutePath());
			if (doc != null) {
				// Only the first ExtendedDataForwarder element is read. Any exception is logged
				// and null is returned, so one bad file does not stop a directory load.
				Element forwarderElement = (Element) doc.getElementsByTagName("ExtendedDataForwarder").item(0);
				extendedDataForwarder = new ExtendedDataForwarder();
				extendedDataForwarder.setConfiguration(forwarderElement);
			}
		} catch (Exception e) {
			log.error("Could not load one forwarder, path = " + ((forwarderFile != null) ? forwarderFile.getAbsolutePath() : ""), e);
		}
		return extendedDataForwarder;
	}

	private void addForwarderToMap(ExtendedDataForwarder extendedDataForwarder) {
		
		if (extendedDataForwarder == null) {
			return;
		}

		List<ExtendedDataForwarderInput> inputs = extendedDataForwarder.getInputs();
		Set<String> logIdsAll = new HashSet<String>();
		if(inputs != null) {
			for (ExtendedDataForwarderInput forwarderInput : inputs) {
				Collection<String> logIds = forwarderInput.getLogIds();
				if (logIds != null) {
					logIdsAll.addAll(logIds);
				}
			}
		}
		
		// Old links are dropped before re-adding, so log ids no longer in the inputs stop pointing
		// at this forwarder.
		removeForwarderFromManager(extendedDataForwarder.getId());
		if (logIdsAll.isEmpty()) {
			// A forwarder with no log ids is still stored by id, but no log lookup reaches it.
			forwarderIdToForwarder.put(extendedDataForwarder.getId(), extendedDataForwarder);
		}
		else {
			for (String logId : logIdsAll) {
				if (logId != null) {
					addExtendedForwarderToLogId(extendedDataForwarder, logId);		
				}
			}
		}
		
		// Only the master acts, and only when the shared marker exists; passing false only builds
		// the path and does not create the marker.
		if(extendedDataForwarder.getState() == ExtendedForwarderState.DISABLED && Configuration.getInstance().isMaster()) {
			// disable forwarding only when the shared disable marker file exists
			File f = getPathToSharedForwarderDisable(extendedDataForwarder.getId(), false);
			if (f != null && f.exists()) {
				disableExtendedForwarder(extendedDataForwarder.getId(), logIdsAll);
			}
		}
	}

	protected void disableExtendedForwarder(String forwarderId, Set<String> logIdsAll) {
		
		// The early check avoids queueing duplicate tasks; the check repeats inside the task
		// because two callers can both pass it before either task starts.
		synchronized(disableForwardingRunning) {
			if(disableForwardingRunning.contains(forwarderId)) {
				// already running
				return;
			}
		}
		
		Configuration.admimistrationCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				synchronized(disableForwardingRunning) {
					if(disableForwardingRunning.contains(forwarderId)) {
						// already running
						return;
					}
					disableForwardingRunning.add(forwarderId);
				}
				try {
					for (String logId : logIdsAll) {
						if (logId != null) {
							File zalmerioLogDataForwardingDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(logId, forwarderId);
							if (zalmerioLogDataForwardingDirectory != null && zalmerioLogDataForwardingDirectory.exists()) {
								// mark the log's forwarding directory for deletion
								File f = new File(zalmerioLogDataForwardingDirectory, "delete");
								// createNewFile leaves an existing marker as it is.
								f.createNewFile();
							}
						}
					}
					File f = getPathToSharedForwarderDisable(forwarderId, false);
					// The shared marker is removed only after every log's delete marker is
					// written, so a later load does not resubmit the task.
					f.delete();
				}
				catch(Exception e) {
				}
				finally {
					// Releases the id even after a failure, so a later load can retry.
					synchronized(disableForwardingRunning) {
						disableForwardingRunning.remove(forwarderId);
					}
				}
			}
		});
	}

	public void saveExtendedDataForwarder(ExtendedDataForwarder extendedDataForwarder) {
		try {
			Document doc = XMLUtil.buildXml();			
			Element extendedDataForwarderElem = extendedDataForwarder.getConfiguration(doc);
			doc.appendChild(extendedDataForwarderElem);			

			String forwarderId = extendedDataForwarder.getId();
			// Checked after the XML is built but before any file is written.
			if (StringUtil.isEmpty(forwarderId)) {
				throw new Exception("ExtendedDataForwarder's id to save is null or empty:" + forwarderId);
			}
			
			File file = getForwarderFileFromId(forwarderId);
			// Always writes to the user directory, so saving a system forwarder puts a copy there.
			// Indexes and scheduler are updated only after a successful write; on failure the
			// stack trace is printed and they are left as they were.
			XMLUtil.saveXml(doc, file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		addForwarderToMap(extendedDataForwarder);
		updateExtendedDataForwarderScheduler(extendedDataForwarder);
	}

	public void removeExtendedDataForwarder(String forwarderId) {
		// The schedule is cleared first, then the indexes, then the file is deleted; the baseline
		// then moves to the watcher's latest change time.
		removeExtendedDataForwarderScheduler(forwarderId);
		removeForwarderFromManager(forwarderId);
		deleteForwarderFile(forwarderId);
		lastChangedTimestamp = userFileWatcher.getLastFilesChanged();
	}
	
	public void changeStateInDataForwarder(String forwarderId, ExtendedForwarderState state) {
		ExtendedDataForwarder extendedDataForwarder = forwarderIdToForwarder.get(forwarderId);
		if(extendedDataForwarder != null){
			if(state == ExtendedForwarderState.DISABLED) {
				// create the shared disable marker file
				getPathToSharedForwarderDisable(forwarderId, true); 
			}
			extendedDataForwarder.setState(state);

			// save forwarder and update scheduled operations
			saveExtendedDataForwarder(extendedDataForwarder);
		}
	}
	
	protected File getPathToSharedForwarderDisable(String forwarderId, boolean doCreate) {
		// The full path is <root>/platform/dataForwarders/<id>/states/disabled; with doCreate
		// false nothing on disk changes.
		File dir = new File(getPathToSharedForwarder(forwarderId), "states");
		if (doCreate && !dir.exists()) {
			dir.mkdirs();
		}
		File f = new File(dir, "disabled");
		if (doCreate) {
			try {
				f.createNewFile();
			}
			catch (IOException e) {
				log.error("Failed to create disable file for data forwarder " + forwarderId + " with file " + f);	
			}
		}
		return f;
	}
	
	public File getPathToSharedForwarder(String forwarderId) {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/dataForwarders/" + forwarderId).getAbsoluteFile();
		return f;
	}
	
	private void removeForwarderFromManager(String extendedDataForwarderId) {
		try {
			if (forwarderIdToForwarder != null) {
				forwarderIdToForwarder.remove(extendedDataForwarderId);
			}

			// MapUtils.isEmpty is true for a null or empty map; by this point the forwarder is
			// already out of the id map.
			if (MapUtils.isEmpty(forwarderIdToLogsIds)) {
				return;
			}

			Collection<String> logIdsToRemove = forwarderIdToLogsIds.get(extendedDataForwarderId);
			if (logIdsToRemove != null && logIdToForwarderIds != null) {
				for (String logIdToRemove : logIdsToRemove) {
					Collection<String> forwarderIdsToRemoveFrom = logIdToForwarderIds.get(logIdToRemove);

					if (forwarderIdsToRemoveFrom != null) {
						forwarderIdsToRemoveFrom.remove(extendedDataForwarderId);
						// Empty per-log sets are removed, so logIdToForwarderIds only holds logs
						// that still have forwarders.
						if (forwarderIdsToRemoveFrom.isEmpty()) {
							logIdToForwarderIds.remove(logIdToRemove);
						}
					}
				}
				forwarderIdToLogsIds.remove(extendedDataForwarderId);
			}
		} catch (Exception e) {
			log.error("Could not delete extended forwarder with id = " + extendedDataForwarderId, e);
		}
	}

	private void deleteForwarderFile(String extendedForwarderId) {
		try {
			File f = getForwarderFileFromId(extendedForwarderId);
			if (f.exists()) {
				FileUtil.deleteFile(f);
			} else {
				log.warn("Failed to remove not existent file " + extendedForwarderId);
			}
		} catch (Exception e) {
			log.error("Could not delete forwarder with id = " + extendedForwarderId, e);
		}
	}

	private File getForwarderFileFromId(String extendedForwarderId) {
		// For example, id "fw1" maps to conf/forwarders/user/fw1.xml under the root path.
		return new File(EXTENDED_DATA_FORWARDERS_CONF_DIR_USER, extendedForwarderId + ".xml");
	}

	public void setNeedToUpdate(boolean needToUpdate) {
		this.needToUpdate = needToUpdate;
	}

	protected void updateExtendedDataForwarderScheduler(ExtendedDataForwarder extendedDataForwarder){
		if(extendedDataForwarder == null) {
			return;
		}
		List scheduledOpsList = new ArrayList();
		//if extendedDataForwarder is disabled - remove from sch manager
		if(extendedDataForwarder.getSchedulerWrapper() != null
				&& !extendedDataForwarder.getSchedulerWrapper().isUseASAP() && extendedDataForwarder.getState() == ExtendedForwarderState.ENABLED){
			XpoScheduledOperation op = extendedDataForwarder.getSchedulerWrapper().getSchedOp();
			if (op != null){
				// A multi-operation is flattened into its member operations.
				if (op instanceof MultiScheduledOperation){
					MultiScheduledOperation multi = (MultiScheduledOperation)op;
					List schedOps = multi.getSchedOps();
					if (schedOps != null){
						scheduledOpsList.addAll(schedOps);
					}					
				}else{
					scheduledOpsList.add(op);
				}
			}
		}
		updateExtendedDataForwarderScheduler(extendedDataForwarder.getId(), scheduledOpsList);
	}
	
	protected void removeExtendedDataForwarderScheduler(String extendedDataForwarderId){
		updateExtendedDataForwarderScheduler(extendedDataForwarderId, new ArrayList());
	}
	
	protected void updateExtendedDataForwarderScheduler(String extendedDataForwarderId, List scheduledOpsList){
		//do not set scheduler for agent mode
		if(Configuration.getInstance().isAgentMode() || SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()) {
			return;
		}
		// Each forwarder's operations are keyed by this prefix plus its id, and
		// removeExtendedDataForwarderScheduler passes an empty list under the same key.
		String id = "ExtendedDataForwarder-" + extendedDataForwarderId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	}

	public static ExtendedDataForwarderManager getInstance() {
		// Created lazily; the class lock ensures only one construction, and therefore one full
		// load, even under concurrent first calls.
		if (instance == null) {
			synchronized (ExtendedDataForwarderManager.class) {
				if (instance == null) {
					instance = new ExtendedDataForwarderManager();
				}
			}
		}

		return instance;
	}
}
