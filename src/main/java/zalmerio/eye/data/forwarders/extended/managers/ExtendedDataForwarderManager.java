/*
 * Keeps an in-memory registry of forwarders built from XML files in a system and a user
 * configuration directory, with two mirrored indexes between forwarder ids and the log ids their
 * inputs read. The constructor, reached through getInstance, loads both directories, and
 * checkForChanged later reloads the user directory when the file watcher or module membership
 * reports a change. Every registration goes through addForwarderToMap and then updates the
 * scheduler, and every removal clears the scheduler entry and both indexes. Saving writes the user
 * XML file, re-registers the forwarder, and may start a forwarding run locally or on the cluster
 * master. Disabling is carried across nodes by a shared marker file under the platform directory.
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.NewlyModifiedFileFilter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.data.forwarders.DataForwardersHelper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;
import zalmerio.eye.data.forwarders.extended.SaveExtendedDataForwarderRequest;
import zalmerio.eye.data.forwarders.extended.SchedulerWrapper;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.forwarders.extended.managers.status.ExtendedDataForwarderStatusManager;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.CommonForwardingStatusWrapper;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.ForwarderStatusWrapper;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.ForwardersStatusSummary;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.enums.ForwardingStatus;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.messaging.producers.data.forwarding.ZalmerioExtendedDataForwarderProducerHandler;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;

public class ExtendedDataForwarderManager {

	/**
	 * Read-only directory of built-in forwarder files; it is loaded only at startup and is never
	 * written or watched here.
	 */
	public static final String EXTENDED_DATA_FORWARDERS_CONF_DIR_SYSTEM = Configuration.ZALMERIO_ROOT_PATH + "conf/forwarders/system";
	/**
	 * Writable directory that holds one file per forwarder, named after the forwarder id plus
	 * ".xml"; saves, deletes and change detection all work on this directory.
	 */
	public static final String EXTENDED_DATA_FORWARDERS_CONF_DIR_USER = Configuration.ZALMERIO_ROOT_PATH + "conf/forwarders/user";

	/**
	 * Matches on the path suffix with endsWith, so the match is case-sensitive and a file named
	 * "a.XML" is skipped.
	 */
	public static final FileFilter ONLY_XML_FILE_FILTER = pathname -> pathname.getAbsolutePath().endsWith(".xml");

	/**
	 * Created lazily by getInstance; building it loads every forwarder file, so the first call
	 * does disk IO.
	 */
	private static ExtendedDataForwarderManager instance;

	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Ids of forwarders whose disable job is queued or running; it is only read or changed while
	 * synchronized on the set itself, which keeps at most one disable job per id at a time.
	 */
	protected Set<String> disableForwardingRunning = new HashSet<>();

	/**
	 * Holds every registered forwarder, including those with no log ids; the two index maps below
	 * hold only ids and must be kept in step with it.
	 */
	protected Map<String, ExtendedDataForwarder> forwarderIdToForwarder = new ConcurrentHashMap<>();
	// map log id to multiple forwarders
	protected Map<String, Collection<String>> logIdToForwarderIds = new ConcurrentHashMap<>();
	// map forwarder id to multiple logs
	protected Map<String, Collection<String>> forwarderIdToLogsIds = new ConcurrentHashMap<>();

	/**
	 * Watches the user directory, including changes to the directory entry itself, so added or
	 * deleted files are also noticed.
	 */
	protected FileWatcher userFileWatcher = null;

	/**
	 * Watcher time of the last handled change; it feeds NewlyModifiedFileFilter so that only
	 * recently changed user files are rescheduled.
	 */
	protected long lastChangedTimestamp = 0;

	/**
	 * Starts at -1 so that the first membership check with any real timestamp forces a full user
	 * reload.
	 */
	protected long lastMemberModified = -1;

	/**
	 * Set by setNeedToUpdate or by a newer membership timestamp, and cleared only at the end of
	 * loadAllForwarders.
	 */
	private boolean needToUpdate = false;

	public ExtendedDataForwarder getExtendedForwarderById(String extendedDataForwarderId) {
		return forwarderIdToForwarder.get(extendedDataForwarderId);
	}

	/**
	 * Returns a fresh copy of the values, so callers may change the list without touching the
	 * registry.
	 */
	public List<ExtendedDataForwarder> getAllExtendedForwarders() {
		ArrayList<ExtendedDataForwarder> extendedDataForwarders = new ArrayList<>();
		if (forwarderIdToForwarder != null) {
			extendedDataForwarders.addAll(forwarderIdToForwarder.values());
		}
		return extendedDataForwarders;
	}

	public List<ExtendedDataForwarder> getAllAdHocExtendedForwarders() {
		return getAllAdHocChildrenOfExtendedForwarders(null);
	}

	/**
	 * A null forwarderId returns every ad hoc forwarder; otherwise only ad hoc forwarders whose
	 * template id equals it, for example children of template "t1".
	 */
	public List<ExtendedDataForwarder> getAllAdHocChildrenOfExtendedForwarders(String forwarderId) {
		if (forwarderIdToForwarder != null) {
			List<ExtendedDataForwarder> list = new ArrayList<>();
			for (ExtendedDataForwarder f : forwarderIdToForwarder.values()) {
				if (f.isAdHoc() && (forwarderId == null || forwarderId.equals(f.getTemplateId()))) {
					list.add(f);
				}
			}
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Return all XML defined forwarders for the given log id.
	 * if skipAdHoc is true then skip ADHOC forwarders
	 *
	 * @param logId
	 * @param skipAdHoc
	 *
	 * @return the forwarders
	 */
	public Collection<ExtendedDataForwarder> getExtendedForwardersByLogId(String logId, boolean skipAdHoc) {
		// Null is returned both for a null logId and for a log with no forwarders, while an empty
		// set is returned when every match is filtered out, so callers must handle both.
		if (logId == null) {
			return null;
		}

		Collection<String> forwarderIds = logIdToForwarderIds.get(logId);
		if (CollectionUtils.isEmpty(forwarderIds)) {
			return null;
		}

		Collection<ExtendedDataForwarder> result = new HashSet<>();
		for (String forwarderId : forwarderIds) {
			ExtendedDataForwarder extendedDataForwarder = forwarderIdToForwarder.get(forwarderId);
			// Ids can be present in the log index without a registered forwarder; such ids are
			// skipped rather than added as null.
			if (extendedDataForwarder == null || (skipAdHoc && extendedDataForwarder.isAdHoc())) {
				continue;
			}

			result.add(extendedDataForwarder);
		} // end of for

		return result;
	} // -------------------------------------------------------------------

	/**
	 * Never returns null. A forwarder with no scheduler wrapper is included whatever its state or
	 * ad hoc flag; one with a wrapper must be ASAP, ENABLED and not ad hoc.
	 */
	public Collection<ExtendedDataForwarder> getExtendedForwardersByLogIdASAP(String logId) {
		Collection<ExtendedDataForwarder> result = new HashSet<>();

		Collection<String> forwarderIds = logIdToForwarderIds.get(logId);
		if (forwarderIds == null) {
			return result;
		}

		for (String forwarderId : forwarderIds) {
			ExtendedDataForwarder extendedDataForwarder = forwarderIdToForwarder.get(forwarderId);
			if (extendedDataForwarder != null) {
				SchedulerWrapper schedulerWrapper = extendedDataForwarder.getSchedulerWrapper();
				if (schedulerWrapper == null
						|| (schedulerWrapper.isUseASAP() && extendedDataForwarder.getState() == ExtendedForwarderState.ENABLED && !extendedDataForwarder.isAdHoc())) {
					result.add(extendedDataForwarder);
				}
			}
		} // end of for

		return result;
	}

	public Collection<String> getLogIdsByExtendedForwarderId(String extendedDataForwarderId) {
		return forwarderIdToLogsIds.get(extendedDataForwarderId);
	}

	/**
	 * Adds the pair to both indexes so that each can answer in its direction, and also registers
	 * the forwarder object, so one call is enough to make it visible to every lookup.
	 */
	public void addExtendedForwarderToLogId(ExtendedDataForwarder extendedDataForwarder, String logId) {
		if (extendedDataForwarder == null || logId == null) {
			log.error("Could not add forwarder= " + extendedDataForwarder + ", logId= " + logId);
			return;
		}

		String forwarderId = extendedDataForwarder.getId();

		// add the forwarder to log
		Collection<String> forwarderIdsForLogId = logIdToForwarderIds.get(logId);

		if (forwarderIdsForLogId == null) {
			// Concurrent key sets are used so that readers iterating a bucket are not broken by a
			// concurrent add or remove.
			forwarderIdsForLogId = ConcurrentHashMap.newKeySet();
			logIdToForwarderIds.put(logId, forwarderIdsForLogId);
		}

		forwarderIdsForLogId.add(forwarderId);

		// add the log to forwarder
		Collection<String> logIdsForForwarderId = forwarderIdToLogsIds.get(forwarderId);
		if (logIdsForForwarderId == null) {
			logIdsForForwarderId = ConcurrentHashMap.newKeySet();
			forwarderIdToLogsIds.put(forwarderId, logIdsForForwarderId);
		}

		logIdsForForwarderId.add(logId);

		forwarderIdToForwarder.put(forwarderId, extendedDataForwarder);
	} // -------------------------------------------------------------------

	/**
	 * Private so that only getInstance builds the manager; init must run here because the watcher
	 * it creates is used by checkForChanged and removal.
	 */
	private ExtendedDataForwarderManager() {
		init();
	} // ---------------------------------------------------------------------------------

	public void checkForChanged() {
		checkForChanged(false);
	} // ---------------------------------------------------------------------------------

	/**
	 * Synchronized so that overlapping calls cannot reload the maps at the same time. A snapshot
	 * of the indexed log ids is taken before reloading and compared afterwards: with {a,b} before
	 * and {a,b,c} after, a forwarding job is added only for c.
	 */
	public synchronized void checkForChanged(boolean force) {

		boolean shouldAddForwardingForNewLogs = Configuration.getInstance().isMaster()
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.checkForChanged.addForwardingForNewLogs", true);
		// The snapshot is taken only on the master and when the property allows it; otherwise both
		// snapshots stay null and no jobs are added.
		Set<String> prevLogIds = shouldAddForwardingForNewLogs && logIdToForwarderIds != null ? new HashSet<>(logIdToForwarderIds.keySet()) : null;

		// Passing true to the watcher is taken to acknowledge the change, so the same edit is not
		// handled twice.
		if (userFileWatcher.isFileChanged(true)) {
			updateOnlyChangedForwardersFiles(force);
		}

		if (!needToUpdate) {
			ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
			moduleMemberChecker.update();
			// This local shadows the field of the same name; the comparison and the assignment
			// below use this.lastMemberModified explicitly.
			long lastMemberModified = moduleMemberChecker.getLastMemberModified();
			if (lastMemberModified > this.lastMemberModified) {
				needToUpdate = true;
				this.lastMemberModified = lastMemberModified;
			}
		}

		if (needToUpdate) {
			// false reloads only the user directory; system forwarders stay registered from
			// startup.
			loadAllForwarders(false);
		}

		Set<String> currLogIds = shouldAddForwardingForNewLogs && logIdToForwarderIds != null ? new HashSet<>(logIdToForwarderIds.keySet()) : null;

		if (CollectionUtils.isNotEmpty(currLogIds)) {
			// When the previous snapshot is empty, every current log id counts as new and gets a
			// job.
			currLogIds.stream().filter(logId -> CollectionUtils.isEmpty(prevLogIds) || !prevLogIds.contains(logId))
					.forEach(logId -> DataForwardersHelper.addDataForwardingJob(null, logId, null, -1, -1));
		}

		// Expired ad hoc forwarders are purged only on the master, which also deletes their files.
		if (Configuration.getInstance().isMaster()) {
			checkIfThereAreAdhocThatReachedEOL();
		}
	} // -------------------------------------------------------------------

	private void checkIfThereAreAdhocThatReachedEOL() {
		List<ExtendedDataForwarder> adHocForwarders = getAllAdHocExtendedForwarders();
		if (CollectionUtils.isNotEmpty(adHocForwarders)) {
			for (ExtendedDataForwarder adHocForwarder : adHocForwarders) {
				boolean isReachedEOL = isReachedEOL(adHocForwarder);
				if (isReachedEOL) {
					removeExtendedDataForwarder(adHocForwarder.getId());
				}
			} // end of for
		}
	} // -------------------------------------------------------------------

	/**
	 * True only when the status is DONE and more time has passed since its last update than the
	 * grace period. A period of -1 takes the property value, 86,400,000 ms (one day) by default;
	 * -2 means never; a positive value is used as is. For example, last update at 1,000 and now
	 * 90,000,000 gives 89,999,000, which exceeds one day, so the forwarder is removed.
	 */
	private boolean isReachedEOL(ExtendedDataForwarder adHocForwarder) {
		CommonForwardingStatusWrapper statusForForwarder = ExtendedDataForwarderStatusManager.getInstance().getStatusForForwarder(adHocForwarder.getId());
		if (statusForForwarder != null && statusForForwarder.getStatus() == ForwardingStatus.DONE) {
			long lastUpdateTime = statusForForwarder.getLastUpdateTime();
			long currentTime = System.currentTimeMillis();
			long graceTime = -1;
			if (adHocForwarder.getGraceBeforeDeletePeriod() == -1) {
				graceTime = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("data.forwarders.checkForChanged.graceBeforeDeleteDoneAdHocForwarders", 24 * 60 * 60 * 1000L);
			} else if (adHocForwarder.getGraceBeforeDeletePeriod() == -2) {
				return false;
			} else {
				if (adHocForwarder.getGraceBeforeDeletePeriod() > 0) {
					graceTime = adHocForwarder.getGraceBeforeDeletePeriod();
				}
			}

			if (currentTime - lastUpdateTime > graceTime) {
				return true;
			}
		}

		return false;
	} // -------------------------------------------------------------------

	/**
	 * The system directory goes first so that templates defined there are already registered when
	 * user ad hoc forwarders are intersected with their parents.
	 */
	private void loadAllForwarders(boolean loadSystem) {
		long start = System.currentTimeMillis();
		if (loadSystem) {
			loadForwarders(EXTENDED_DATA_FORWARDERS_CONF_DIR_SYSTEM);
		}
		loadForwarders(EXTENDED_DATA_FORWARDERS_CONF_DIR_USER);
		needToUpdate = false;
		long diff = System.currentTimeMillis() - start;
		// The audit entry records the load time in milliseconds, for example "in 42 ms".
		AuditManager.getInstance()
				.write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "load forwarders configuration", "FORWARDERS",
						"Extended data forward manager load all forwarders in " + diff + " ms"));
	} // ---------------------------------------------------------------------------------

	/**
	 * Re-parses every file in both directories to learn which ids still exist, but only user files
	 * accepted by the modified-file filter are re-registered and rescheduled. With force the grace
	 * is 0; otherwise it comes from a property, 600,000 ms (ten minutes) by default.
	 */
	private void updateOnlyChangedForwardersFiles(boolean force) {
		long grace = force ? 0 : Configuration.getInstance().getPropertiesManager().getPropertyAsLong("extendedForwarder.loadDirGraceInMillis", 10 * 60 * 1000);
		FileFilter fileFilter = new NewlyModifiedFileFilter(ONLY_XML_FILE_FILTER, lastChangedTimestamp, grace);

		File[] userForwarderFiles = new File(EXTENDED_DATA_FORWARDERS_CONF_DIR_USER).listFiles(ONLY_XML_FILE_FILTER);

		Set<String> forwarderIdFromUserDir = new HashSet<>();
		File[] systemForwarderFiles = new File(EXTENDED_DATA_FORWARDERS_CONF_DIR_SYSTEM).listFiles(ONLY_XML_FILE_FILTER);
		if (systemForwarderFiles != null) {
			for (File systemForwarderFile : systemForwarderFiles) {
				// System files are parsed only to protect their ids from removal below; they are
				// not re-registered here.
				ExtendedDataForwarder systemForwarder = loadOneForwarder(systemForwarderFile);
				if (systemForwarder != null) {
					forwarderIdFromUserDir.add(systemForwarder.getId());
				}
			}
		}

		if (userForwarderFiles != null) {
			for (File userForwarderFile : userForwarderFiles) {
				ExtendedDataForwarder extendedDataForwarder = loadOneForwarder(userForwarderFile);
				if (extendedDataForwarder != null) {
					forwarderIdFromUserDir.add(extendedDataForwarder.getId());
					// only add forwarders for schedulings if new forwarders or were modified
					if (fileFilter.accept(userForwarderFile)) {
						updateSchedulerAndMapForForwarder(extendedDataForwarder);
					}
				} else {
					String fileName = userForwarderFile.getName();
					// The id is derived from the file name so that a broken file still protects
					// its forwarder from removal; "abc.xml" yields "abc".
					forwarderIdFromUserDir.add(fileName.substring(0, fileName.length() - ".xml".length()));
				}
			}
		}

		// Any registered forwarder whose id no longer appears in a user file is dropped from
		// memory and scheduling, while its file is kept. Forwarders from the system directory, and
		// user files that fail to parse, keep their ids above and are not dropped. When the
		// directory cannot be listed, nothing is removed.
		if (forwarderIdToForwarder != null && userForwarderFiles != null) {
			Set<String> forwarderIdsToRemove = new HashSet<>(forwarderIdToForwarder.keySet());
			forwarderIdsToRemove.removeAll(forwarderIdFromUserDir);
			for (String forwarderId : forwarderIdsToRemove) {
				removeExtendedDataForwarder(forwarderId, false);
			}
		}

		if (userForwarderFiles != null) {
			// Advanced only when the directory could be listed, so a failed listing is retried
			// against the old timestamp on the next check.
			lastChangedTimestamp = userFileWatcher.getLastFilesChanged();
		}
	} // ---------------------------------------------------------------------------------

	/**
	 * Order matters: the maps are updated first so that the scheduler change and later lookups see
	 * the new definition.
	 */
	private void updateSchedulerAndMapForForwarder(ExtendedDataForwarder extendedDataForwarder) {
		addForwarderToMap(extendedDataForwarder);
		updateExtendedDataForwarderScheduler(extendedDataForwarder);
	} // ---------------------------------------------------------------------------------

	private void init() {
		userFileWatcher = new FileWatcher(EXTENDED_DATA_FORWARDERS_CONF_DIR_USER);
		userFileWatcher.setIncludeDirectoryModified(true);

		// true loads both directories; later reloads from checkForChanged pass false.
		loadAllForwarders(true);

		// Set after loading so that files read at startup are not treated as newly modified on the
		// first change check.
		lastChangedTimestamp = System.currentTimeMillis();
	} // ---------------------------------------------------------------------------------

	/**
	 * Ad hoc forwarders are held back until all other files in the directory are registered, so
	 * their template parents can be found when addForwarderToMap intersects log ids.
	 */
	private void loadForwarders(String path) {
		File forwardersFolder = new File(path);
		File[] forwardersFiles = forwardersFolder.listFiles(ONLY_XML_FILE_FILTER);
		List<ExtendedDataForwarder> adHocs = new ArrayList<>();
		if (forwardersFiles != null) {
			for (File forwarderFile : forwardersFiles) {
				ExtendedDataForwarder extendedDataForwarder = loadOneForwarder(forwarderFile);
				if (extendedDataForwarder == null) {
					continue;
				}
				if (extendedDataForwarder.isAdHoc()) {
					adHocs.add(extendedDataForwarder);
				} else {
					updateSchedulerAndMapForForwarder(extendedDataForwarder);
				}
			} // end of for

			for (ExtendedDataForwarder adHoc : adHocs) {
				updateSchedulerAndMapForForwarder(adHoc);
			} // end of for
		}
	} // ---------------------------------------------------------------------------------

	/**
	 * Returns null when the file cannot be read or parsed; the error is logged and the caller
	 * skips the file.
	 */
	private ExtendedDataForwarder loadOneForwarder(File forwarderFile) {
		ExtendedDataForwarder extendedDataForwarder = null;

		try {
			FileInputStream fi = new FileInputStream(forwarderFile);
			Document doc = XMLUtil.parseXML(fi, forwarderFile.getAbsolutePath());
			if (doc != null) {
				// Only the first ExtendedDataForwarder element in the document is used.
				Element e = (Element) doc.getElementsByTagName("ExtendedDataForwarder").item(0);
				extendedDataForwarder = new ExtendedDataForwarder();
				extendedDataForwarder.setConfiguration(e);
			} // end of if
		} catch (Exception e) {
			log.error("Could not load one forwarder, path = " + (forwarderFile != null ? forwarderFile.getAbsolutePath() : ""), e);
		}

		return extendedDataForwarder;
	} // ---------------------------------------------------------------------------------

	/**
	 * Replaces any earlier registration of the same id: the old index entries are dropped first,
	 * so log ids no longer read by the new definition do not linger.
	 */
	private void addForwarderToMap(ExtendedDataForwarder extendedDataForwarder) {
		if (extendedDataForwarder == null) {
			return;
		}

		Set<String> logIdsAll = getLogIdsForForwarder(extendedDataForwarder);

		// log id of the forwarder are the overlapping of its logId with the logIds of its parent
		if (extendedDataForwarder.isAdHoc()) {
			// The parent is looked up by template id among the forwarders already registered; if
			// it is missing the child keeps all of its own log ids.
			ExtendedDataForwarder parent = this.getExtendedForwarderById(extendedDataForwarder.getTemplateId());

			if (parent != null) {
				Set<String> parentLogIdsAll = getLogIdsForForwarder(parent);
				if (logIdsAll != null && parentLogIdsAll != null) {
					// Keeps only the shared ids: child {a,b,c} and parent {b,c,d} give {b,c}.
					logIdsAll.retainAll(parentLogIdsAll);
				}
			}
		}

		removeForwarderFromManager(extendedDataForwarder.getId());

		// A forwarder with no log ids is still put in the main map so that it can be found by id,
		// but it appears in neither index.
		if (logIdsAll.isEmpty()) {
			forwarderIdToForwarder.put(extendedDataForwarder.getId(), extendedDataForwarder);
		} else {
			for (String logId : logIdsAll) {
				if (logId != null) {
					addExtendedForwarderToLogId(extendedDataForwarder, logId);
				} // end of if
			} // end of for
		}

		// On the master, a disabled forwarder whose shared "disabled" marker still exists gets its
		// cleanup job; that job deletes the marker, so the cleanup runs once per disable.
		if (extendedDataForwarder.getState() == ExtendedForwarderState.DISABLED && Configuration.getInstance().isMaster()) {
			// disable it in platform files

			File f = getPathToSharedForwarderDisable(extendedDataForwarder.getId(), false);
			if (f != null && f.exists()) {
				disableExtendedForwarder(extendedDataForwarder.getId(), logIdsAll);
			}
		}
	} // -------------------------------------------------------------------

	/**
	 * Gathers the union of log ids over all inputs into a new mutable set, which callers may
	 * narrow with retainAll; with no inputs the set is empty, never null.
	 */
	private static Set<String> getLogIdsForForwarder(ExtendedDataForwarder extendedDataForwarder) {
		List<ExtendedDataForwarderInput> inputs = extendedDataForwarder.getInputs();
		Set<String> logIdsAll = new HashSet<>();
		if (inputs != null) {
			// collect the logIds first
			for (ExtendedDataForwarderInput forwarderInput : inputs) {
				Collection<String> logIds = forwarderInput.getLogIds();
				if (logIds != null) {
					logIdsAll.addAll(logIds);
				}
			} // end of for
		}
		return logIdsAll;
	}

	/**
	 * Runs the cleanup on the administration pool, so the caller returns at once. The early check
	 * skips queuing when a job is already running, and the check inside the task, followed by the
	 * add under the same lock, stops two queued jobs for one id from running together.
	 */
	protected void disableExtendedForwarder(final String forwarderId, final Set<String> logIdsAll) {
		synchronized (disableForwardingRunning) {
			if (disableForwardingRunning.contains(forwarderId)) {
				return;
			}
		}

		Configuration.admimistrationCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				synchronized (disableForwardingRunning) {
					if (disableForwardingRunning.contains(forwarderId)) {
						return;
					}

					disableForwardingRunning.add(forwarderId);
				}

				try {
					// mark each log's forwarding directory for deletion
					for (String logId : logIdsAll) {
						if (logId != null) {
							File zalmerioLogDataForwardingDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(logId, forwarderId);

							if (zalmerioLogDataForwardingDirectory != null && zalmerioLogDataForwardingDirectory.exists()) {
								File f = new File(zalmerioLogDataForwardingDirectory, "delete");
								f.createNewFile();
							} // end of if
						} // end of if
					} // end of for

					// Deleting the shared marker here is what stops addForwarderToMap from
					// starting the same cleanup again.
					File f = getPathToSharedForwarderDisable(forwarderId, false);
					f.delete();
				} catch (Exception e) {
					// errors are ignored, the running flag is cleared below
				} finally {
					synchronized (disableForwardingRunning) {
						disableForwardingRunning.remove(forwarderId);
					}
				}
			}
		});
	} // -------------------------------------------------------------------

	public void saveExtendedDataForwarder(ExtendedDataForwarder extendedDataForwarder) {
		saveExtendedDataForwarder(new SaveExtendedDataForwarderRequest(extendedDataForwarder));
	}

	/**
	 * Writes the file first and only registers and reschedules the forwarder after the write
	 * succeeds. The choice to trigger a run is made before updateSchedulerAndMapForForwarder
	 * replaces the old registration, because shouldTriggerForwarding compares against that old
	 * definition.
	 */
	public void saveExtendedDataForwarder(SaveExtendedDataForwarderRequest saveExtendedDataForwarderRequest) {
		ExtendedDataForwarder extendedDataForwarder = saveExtendedDataForwarderRequest.getExtendedDataForwarder();

		if (extendedDataForwarder == null) {
			log.error("extended data forwarder was null, nothing to save");
			return;
		}

		try {
			Document doc;
			doc = XMLUtil.buildXml();
			Element extendedDataForwarderElem = extendedDataForwarder.getConfiguration(doc);
			// The element built by the forwarder becomes the document root, matching what
			// loadOneForwarder reads back.
			doc.appendChild(extendedDataForwarderElem);

			String forwarderId = extendedDataForwarder.getId();
			// An empty id causes an exception that is logged, and the method then returns
			// without registering or triggering the forwarder.
			if (StringUtil.isEmpty(forwarderId)) {
				throw new Exception("ExtendedDataForwarder's id to save is null or empty:" + forwarderId);
			}

			File file = getForwarderFileFromId(forwarderId);
			XMLUtil.saveXml(doc, file);
		} catch (Exception e) {
			log.error("Could not save extended data forwarder, extendedForwarderId = " + extendedDataForwarder.getId() + ", extendedForwarder = "
					+ extendedDataForwarder, e);
			return;
		}

		// Ad hoc forwarders and forced requests always run after saving; for others the decision
		// comes from comparing them with the current registration.
		boolean shouldTriggerForwarding = saveExtendedDataForwarderRequest.isForceTriggerDataForwardingJob() || extendedDataForwarder.isAdHoc();

		if (!shouldTriggerForwarding && extendedDataForwarder.getId() != null) {
			shouldTriggerForwarding = shouldTriggerForwarding(extendedDataForwarder);
		}

		updateSchedulerAndMapForForwarder(extendedDataForwarder);

		if (shouldTriggerForwarding) {
			runExtendedDataForwarder(extendedDataForwarder);
		}
	}

	/**
	 * On a cluster node that is not the master, and with the property left at true, the run
	 * request is sent to the cluster as a message instead of being run locally; in every other
	 * case it runs here.
	 */
	private static void runExtendedDataForwarder(ExtendedDataForwarder extendedDataForwarder) {
		String extendedDataForwarderId = extendedDataForwarder.getId();

		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.runExtendedDataForwarder.sendClusterMessage", true)
				&& Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster()) {
			ZalmerioExtendedDataForwarderProducerHandler extendedDataForwarderProducerHandler = new ZalmerioExtendedDataForwarderProducerHandler(
					extendedDataForwarderId);

			ZalmeRioMessage messageRequest = extendedDataForwarderProducerHandler.getMessageRequest();

			ClusterMessagingManager.getInstance().sendMessage(messageRequest);

		} else {
			DataForwardersHelper.runForwardingForOneExtendedForwarder(extendedDataForwarderId, true);
		}
	} // -------------------------------------------------------------------

	/**
	 * get existing forwarder id (if exist) and returns if changes were made to the forwarder
	 *
	 * @param newExtendedForwarder
	 *
	 * @return whether forwarding should be triggered after saving
	 */
	private boolean shouldTriggerForwarding(ExtendedDataForwarder newExtendedForwarder) {
		try {
			if (newExtendedForwarder == null) {
				return false;
			}

			SchedulerWrapper schedulerWrapper = newExtendedForwarder.getSchedulerWrapper();

			// check if scheduled to never run, once saved check if we should run it or not
			boolean isNever = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.onSave.check.skipTriggerOnNever", true)
					&& schedulerWrapper != null && !schedulerWrapper.isUseASAP() // not asap
					&& newExtendedForwarder.getState() == ExtendedForwarderState.ENABLED // enabled state
					&& (schedulerWrapper.getSchedOp() == null // if no schedop then treat as never + enabled
													// state
					|| (schedulerWrapper.getSchedOp() != null && !schedulerWrapper.getSchedOp().isActive())); // if schedop and set to never
																											 // + enabled state

			if (isNever) {
				return false;
			}

			String id = newExtendedForwarder.getId();

			// Looked up through getInstance, which is this same singleton once it exists.
			ExtendedDataForwarder oldExtendedForwarder = getInstance().getExtendedForwarderById(id);
			if (oldExtendedForwarder == null) { // treat as new forwarder, means we would want to run it as it is saved
				return true;
			}

			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.onSave.check.sourcesChanged", true)) {
				// check if source changed - inputs
				List<ExtendedDataForwarderInput> newInputs = newExtendedForwarder.getInputs();
				List<ExtendedDataForwarderInput> oldInputs = oldExtendedForwarder.getInputs();

				// List equality compares the inputs pairwise with their equals methods, so a
				// change in order also counts as a change.
				return !Objects.equals(newInputs, oldInputs);
			}
		} catch (Exception e) {
			log.error("Could not check if forwarder sources changed on forwarder saving", e);
		}

		return false;
	} // -------------------------------------------------------------------

	/**
	 * Removal happens later on the general pool, so the method returns before anything is removed;
	 * a failing id is logged and does not stop the rest.
	 */
	public void removeExtendedDataForwarders(Collection<String> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}

		Configuration.generalCacheThreadPool.submit(() -> {
			for (String id : ids) {
				try {
					removeExtendedDataForwarder(id);
				} catch (Exception e) {
					log.error("Could not remove forwarder with id = " + id, e);
				}
			} // end of for
		});
	} // -------------------------------------------------------------------

	public void removeExtendedDataForwarder(String forwarderId) {
		removeExtendedDataForwarder(forwarderId, true);
	} // ---------------------------------------------------------------------------------

	/**
	 * The scheduler entry is cleared before the maps so that no run is scheduled for a forwarder
	 * that is no longer registered. With doFileDelete false the XML stays on disk, which is how
	 * forwarders missing from the user directory are dropped.
	 */
	public void removeExtendedDataForwarder(String forwarderId, boolean doFileDelete) {
		removeExtendedDataForwarderScheduler(forwarderId);
		removeForwarderFromManager(forwarderId);
		if (doFileDelete) {
			deleteForwarderFile(forwarderId);
		}
		SiteManagment.getInstance().getMetaDataMgr().removeXplgObjectMetaData("ExtendedDataForwarder", forwarderId,
				SystemUserConext.getSystemUserContext(), true);

		// Re-reading the watcher time keeps a file deleted here from being seen as a fresh change
		// later.
		lastChangedTimestamp = userFileWatcher.getLastFilesChanged();
	} // -------------------------------------------------------------------

	/**
	 * Does nothing for an unknown id. Disabling creates the shared marker before the save, so the
	 * save's re-registration on the master can see it and start the cleanup. A run is forced only
	 * for a move into ENABLED from another state: DISABLED to ENABLED forces one, ENABLED to
	 * ENABLED does not.
	 */
	public void changeStateInDataForwarder(String forwarderId, ExtendedForwarderState state) {
		ExtendedDataForwarder extendedDataForwarder = forwarderIdToForwarder.get(forwarderId);
		if (extendedDataForwarder != null) {
			if (state == ExtendedForwarderState.DISABLED) {
				getPathToSharedForwarderDisable(forwarderId, true);
			}

			boolean forceTriggerDataForwardingJob = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.onSave.check.stateChanged",
					true) && extendedDataForwarder.getState() != ExtendedForwarderState.ENABLED && state == ExtendedForwarderState.ENABLED;

			// This changes the registered object in place, before the save rewrites the file.
			extendedDataForwarder.setState(state);

			SaveExtendedDataForwarderRequest saveExtendedDataForwarderRequest = new SaveExtendedDataForwarderRequest(extendedDataForwarder,
					forceTriggerDataForwardingJob);

			saveExtendedDataForwarder(saveExtendedDataForwarderRequest);
		}
	} // -------------------------------------------------------------------

	/**
	 * Resolves to the forwarder's shared folder plus "states/disabled". With doCreate false the
	 * path is only computed and nothing is created; with true the folders and an empty marker file
	 * are created.
	 */
	protected File getPathToSharedForwarderDisable(String forwarderId, boolean doCreate) {
		File dir = new File(getPathToSharedForwarder(forwarderId), "states");
		if (doCreate && !dir.exists()) {
			dir.mkdirs();
		}

		File f = new File(dir, "disabled");

		if (doCreate) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				log.error("Failed to create disable file for data forwarder " + forwarderId + " with file " + f);
			}
		}

		return f;
	} // -------------------------------------------------------------------

	/**
	 * Per-forwarder folder under the platform directory, kept apart from the XML configuration
	 * folders.
	 */
	public File getPathToSharedForwarder(String forwarderId) {
		return new File(Configuration.ZALMERIO_ROOT_PATH + "platform/dataForwarders/" + forwarderId).getAbsoluteFile();
	} // -------------------------------------------------------------------

	/**
	 * Clears the forwarder from the main map and from both indexes, and removes any log bucket
	 * left empty so that the log index keys list only logs that still have forwarders, which
	 * checkForChanged relies on to spot new logs. Errors are logged, not thrown.
	 */
	private void removeForwarderFromManager(String extendedDataForwarderId) {
		try {
			// remove from map
			if (forwarderIdToForwarder != null) {
				forwarderIdToForwarder.remove(extendedDataForwarderId);
			}

			// When the reverse index is empty there are no log links to undo, so the main map
			// removal is enough.
			if (MapUtils.isEmpty(forwarderIdToLogsIds)) {
				return;
			} // end of if

			// get the logs ids that should be removed from the forwarder and map
			Collection<String> logIdsToRemove = forwarderIdToLogsIds.get(extendedDataForwarderId);
			if (logIdsToRemove != null && logIdToForwarderIds != null) {
				for (String logIdToRemove : logIdsToRemove) {
					Collection<String> forwarderIdsToRemoveFrom = logIdToForwarderIds.get(logIdToRemove);
					if (forwarderIdsToRemoveFrom != null) {
						forwarderIdsToRemoveFrom.remove(extendedDataForwarderId);

						if (forwarderIdsToRemoveFrom.isEmpty()) {
							logIdToForwarderIds.remove(logIdToRemove);
						}
					} // end of if
				} // end of for

				forwarderIdToLogsIds.remove(extendedDataForwarderId);
			} // end of if
		} catch (Exception e) {
			log.error("Could not delete extended forwarder with id = " + extendedDataForwarderId, e);
		}
	} // ---------------------------------------------------------------------------------

	/**
	 * A missing file is logged as a warning; other errors are logged and never reach the caller.
	 */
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
	} // ---------------------------------------------------------------------------------

	/**
	 * The same path is used to write on save and to delete on removal, so ids map to files one to
	 * one.
	 */
	private File getForwarderFileFromId(String extendedForwarderId) {
		return new File(EXTENDED_DATA_FORWARDERS_CONF_DIR_USER, extendedForwarderId + ".xml");
	} // ---------------------------------------------------------------------------------

	/**
	 * Only raises or clears the flag; the reload itself happens on the next checkForChanged.
	 */
	public void setNeedToUpdate(boolean needToUpdate) {
		this.needToUpdate = needToUpdate;
	}

	// ---------------------------------------------------------------------------------

	protected void updateExtendedDataForwarderScheduler(ExtendedDataForwarder extendedDataForwarder) {
		if (extendedDataForwarder == null) {
			return;
		}

		List scheduledOpsList = new ArrayList<>();

		if (extendedDataForwarder.getSchedulerWrapper() != null // has scheduler
				&& !extendedDataForwarder.getSchedulerWrapper().isUseASAP() // not asap
				&& extendedDataForwarder.getState() == ExtendedForwarderState.ENABLED)// enabled state
		{
			XpoScheduledOperation op = extendedDataForwarder.getSchedulerWrapper().getSchedOp();
			if (op != null) {
				if (op instanceof MultiScheduledOperation) {
					MultiScheduledOperation multi = (MultiScheduledOperation) op;
					List schedOps = multi.getSchedOps();
					if (schedOps != null) {
						scheduledOpsList.addAll(schedOps);
					}
				} else {
					scheduledOpsList.add(op);
				}
			}
		}

		updateExtendedDataForwarderScheduler(extendedDataForwarder.getId(), scheduledOpsList);
	} // -------------------------------------------------------------------

	protected void removeExtendedDataForwarderScheduler(String extendedDataForwarderId) {
		updateExtendedDataForwarderScheduler(extendedDataForwarderId, new ArrayList());
	} // -------------------------------------------------------------------

	/**
	 * All operations of one forwarder are set under the key "ExtendedDataForwarder-" plus its id,
	 * replacing whatever was set before. In agent mode, or when the data volume is disabled,
	 * nothing is changed.
	 */
	protected void updateExtendedDataForwarderScheduler(String extendedDataForwarderId, List scheduledOpsList) {
		if (Configuration.getInstance().isAgentMode() || SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()) {
			// agent mode - do not run any global background job
			// do not run schedulings
			return;
		}

		String id = "ExtendedDataForwarder-" + extendedDataForwarderId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	} // ---------------------------------------------------------------------------------

	/**
	 * Double-checked locking on the class ensures that only one thread runs the constructor when
	 * several call this at the same time.
	 */
	public static ExtendedDataForwarderManager getInstance() {
		if (instance == null) {
			synchronized (ExtendedDataForwarderManager.class) {
				if (instance == null) {
					instance = new ExtendedDataForwarderManager();
				}
			}
		} // end of if
		return instance;
	} // ---------------------------------------------------------------------------------

	/**
	 * Returns the live index map, so changes made through it change the registry.
	 */
	public Map<String, Collection<String>> getForwarderIdToLogsIds() {
		return forwarderIdToLogsIds;
	}

	/**
	 * Returns the live index map, as above; callers that only read should not change it.
	 */
	public Map<String, Collection<String>> getLogIdToForwarderIds() {
		return logIdToForwarderIds;
	}

	/**
	 * False both for an unknown id and for a registered forwarder that is not ad hoc.
	 */
	public boolean isForwarderAdhoc(String forwarderId) {
		ExtendedDataForwarder extendedDataForwarder = forwarderIdToForwarder.get(forwarderId);
		return extendedDataForwarder != null && extendedDataForwarder.isAdHoc();
	}

	public boolean isForwarderExists(String forwarderId) {
		return forwarderIdToForwarder != null && forwarderIdToForwarder.get(forwarderId) != null;
	} // -------------------------------------------------------------------

	/**
	 * Does nothing unless forwarding status is enabled. Each ad hoc forwarder whose cached status
	 * is not DONE is run again, and any error is logged without stopping the caller.
	 */
	public void reRunUnfinishedAdhocForwarders() {
		try {
			if (ExtendedDataForwarderStatusManager.isStatusEnabled()) {
				ForwardersStatusSummary forwardersStatusSummary = ExtendedDataForwarderStatusManager.getInstance().getMainMinimizedCache();

				List<ExtendedDataForwarder> allAdHocExtendedForwarders = ExtendedDataForwarderManager.getInstance().getAllAdHocExtendedForwarders();
				if (CollectionUtils.isNotEmpty(allAdHocExtendedForwarders)) {
					for (ExtendedDataForwarder adHocExtendedForwarder : allAdHocExtendedForwarders) {
						ForwarderStatusWrapper statusWrapperForForwarderId = forwardersStatusSummary.getStatusWrapperForForwarderId(adHocExtendedForwarder.getId());
						if (statusWrapperForForwarderId.getStatus() != ForwardingStatus.DONE) {
							reRunUnfinishedAdhocForwarder(adHocExtendedForwarder);
						}
					}
				} // end of if
			} // end of if
		} catch (Exception e) {
			log.error("failed to reRunUnfinishedAdhocForwarders", e);
		}
	} // -------------------------------------------------------------------

	/**
	 * Failures are logged per forwarder, so one bad run does not stop the loop in the caller.
	 */
	private void reRunUnfinishedAdhocForwarder(ExtendedDataForwarder adHocExtendedForwarder) {
		try {
			DataForwardersHelper.runForwardingForOneExtendedForwarder(adHocExtendedForwarder.getId());
		} catch (Exception e) {
			log.error("failed to reRunUnfinishedAdhocForwarder for forwarder " + (adHocExtendedForwarder == null ? "NO FORWARDER WAS GIVEN TO THE FUNCTION "
					: adHocExtendedForwarder.getId()), e);
		}
	} // -------------------------------------------------------------------

} // end ExtendedDataForwarderManager
