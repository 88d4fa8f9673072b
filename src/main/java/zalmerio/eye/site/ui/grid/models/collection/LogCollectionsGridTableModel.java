/*
 * Builds a grid table model that lists log collection units, either as one flat row per unit or as
 * tree rows grouped under their collection policies. init fixes the columns and filters before
 * filling rows. initData uses the policy tree only when logCollectionPolicies is non-empty;
 * otherwise it lists collectionUnits directly. Each unit row is filled from a
 * CollectionHandlerWrapper, which getCollectionHandlerWrapper derives from the unit's handler
 * adapters, active file writers and latest CollectionResult. Alongside the visible cells, every
 * row carries a Properties object of client flags such as stoppable, runnable, executable and
 * activeType.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.CollectionHandlersManager;
import com.zalmerio.logcollection.collection.CollectionResult;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleMembersUtil;

public class LogCollectionsGridTableModel  extends GridTableModel {
	
	/**
	 * 1024-based byte multiples: MB is 1,048,576 and GB is 1,073,741,824.
	 */
	protected static final long KB = 1024L;
	protected static final long MB = KB * 1024;
	protected static final long GB = MB * 1024;
	
	/**
	 * Parent rows of the tree view; null or empty means initData falls back to one flat row per
	 * collection unit.
	 */
	protected LogCollectionPolicy[] logCollectionPolicies;
	/**
	 * Maps a policy id to its name-sorted CollectionUnit[]; initDataByLogCollectionPolicies reads
	 * it for every policy, so it must be set whenever logCollectionPolicies is non-empty.
	 */
	protected HashMap logCollectionPoliciesToCollectionUnits = null;
	/**
	 * Units for the flat view; initCollectionUnits loads them only while this is still null, so a
	 * value set beforehand is kept.
	 */
	protected CollectionUnit[] collectionUnits;
	protected HashMap collectionUnitsToMeta = new HashMap();
	
	/**
	 * Pattern comes from configuration with a fallback default and drives the Last Execution
	 * column text.
	 */
	protected String format = Configuration.getInstance()
			.getPropertiesManager().getProperty("htmlInputDateFormat",
					"MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	/**
	 * Permission flags start as true; initSecurity is the protected hook run first in init where a
	 * subclass can change them.
	 */
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isExecute = true;

    public LogCollectionPolicy[] getLogCollectionPolicies() {
		return logCollectionPolicies;
	}
	
	public void setLogCollectionPolicies(LogCollectionPolicy[] logCollectionGroup) {
		this.logCollectionPolicies = logCollectionGroup;
	}
	
	/**
	 * A null list becomes an empty array, which makes initData choose the flat unit view.
	 */
	public void setLogCollectionPolicies(List logCollectionGroup) {
		setLogCollectionPolicies(logCollectionGroup == null ? new LogCollectionPolicy[0]:(LogCollectionPolicy[]) logCollectionGroup
				.toArray(new LogCollectionPolicy[logCollectionGroup.size()]));
	}
	
    public HashMap getLogCollectionPoliciesToCollectionUnits() {
		return logCollectionPoliciesToCollectionUnits;
	}
	
	public void setLogCollectionPoliciesToCollectionUnits(
			HashMap logCollectionGroupToCollectionUnits) {
		this.logCollectionPoliciesToCollectionUnits = logCollectionGroupToCollectionUnits;
	}
	
	public CollectionUnit[] getCollectionUnits() {
		return collectionUnits;
	}
	
	public void setCollectionUnits(CollectionUnit[] collectionUnits) {
		this.collectionUnits = collectionUnits;
	}
	
	/**
	 * A null list becomes an empty array, so the flat view then builds zero rows.
	 */
	public void setCollectionUnits(List collUnits) {
		setCollectionUnits(collUnits == null ? new CollectionUnit[0]:(CollectionUnit[]) collUnits
				.toArray(new CollectionUnit[collUnits.size()]));
	}

	/**
	 * Order matters: columns must exist before initFilters and initData index them, and
	 * collectionUnits must be loaded before initDataByCollectionUnits sizes its arrays from it.
	 * initLogCollectionPolicies is not part of this sequence, so policies come from a setter or a
	 * subclass.
	 */
	public void init() {
		initSecurity();
		initCollectionUnits();
		initColumns();
		initFilters();
		initData();
	}
	
	protected void initSecurity() {
		
	}

	/**
	 * Positions 0 to 8 here are the indexes every data row writes to (0 name, 2 policy, 3 mode, 4
	 * log, 5 log path, 6 status, 7 size, 8 last execution), so reordering must change both places.
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Description", 100));
		list.add(GridTableHelper.createGridColumn(1, "Collection Policy", 150));
		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		list.add(GridTableHelper.createGridColumn(1, "Log", -1));
		list.add(GridTableHelper.createGridColumn(1, "Log Path", -1));
		list.add(GridTableHelper.createGridColumn(1, "Status", 80));
		list.add(GridTableHelper.createGridColumn(8, "Size ", 70));
		list.add(GridTableHelper.createGridColumn(1, "Last Execution", 120));
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
		// Log, Log Path and Status may hold span markup for Not Available or failed results, so
		// they render as HTML.
		columns[4].setHTML(true);
		columns[5].setHTML(true);
		columns[6].setHTML(true);
	}
	
	/**
	 * Filters are keyed by column position and applied only after initColumns has built the array.
	 */
	protected void initFilters() {
		if(columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("select");
			columns[4].setClientColumnFilter("text");
			columns[5].setClientColumnFilter("text");	
			columns[6].setClientColumnFilter("text");	
			columns[7].setClientColumnFilter("number");	
		}
	}
	
	/**
	 * Loads policies only when none were preset and keeps the tree view only when more than one
	 * policy still has units. For example, if there are three policies and one has no units, that
	 * one is dropped; two remain, so both fields are set. With one policy, or only one left after
	 * pruning, both fields stay null and initData shows the flat view.
	 */
	protected void initLogCollectionPolicies() {
		if(logCollectionPolicies == null) {
			List logCollectionPolicies = LogCollectionSystemManager.getInstance().getLogCollectionPolicies(userContext);
			if(logCollectionPolicies.size() > 1) {
				HashMap logCollectionPoliciesToCollectionUnits = null;
				LogCollectionPolicy policy = null;
				List collectionUnits = null;
				// Walking backward lets remove(i) drop a policy without shifting the indexes still
				// to be visited.
				for(int i = logCollectionPolicies.size() - 1;i >= 0;i--) {
					policy = (LogCollectionPolicy) logCollectionPolicies.get(i);
					collectionUnits = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnitsByLogCollectionPolicy(policy.getId(), userContext);
					if(collectionUnits != null && collectionUnits.size() > 0) {
						if(collectionUnits.size() > 1) {
							// Orders units by lower-cased name, so "beta" and "Alpha" become
							// "Alpha", "beta"; null units sort first.
							Collections.sort(collectionUnits, new Comparator() {
								public int compare(Object o1, Object o2) {
									CollectionUnit cu1 = (CollectionUnit) o1;
									CollectionUnit cu2 = (CollectionUnit) o2;
									if(cu1 == cu2) {
										return 0;
									}
									if(cu1 == null) {
										return -1;
									}
									if(cu2 == null) {
										return 1;
									}
									String cuName1 = cu1.getName().toLowerCase();
									String cuName2 = cu2.getName().toLowerCase();
									if(cuName1 == cuName2) {
										return 0;
									}
									if(cuName1 == null) {
										return -1;
									}
									if(cuName2 == null) {
										return 1;
									}
									return cuName1.compareTo(cuName2);
								}
								
							});
						}
						// The map is created lazily, only once some policy turns out to have
						// units.
						if(logCollectionPoliciesToCollectionUnits == null) {
							logCollectionPoliciesToCollectionUnits = new HashMap();
						}
						CollectionUnit[] collectionUnitsArr = (CollectionUnit[]) collectionUnits.toArray(new CollectionUnit[collectionUnits.size()]);
						logCollectionPoliciesToCollectionUnits.put(policy.getId(), collectionUnitsArr);
					}
					else {
						logCollectionPolicies.remove(i);
					}
				}
				if(logCollectionPolicies.size() > 1) {
					setLogCollectionPolicies(logCollectionPolicies);
					setLogCollectionPoliciesToCollectionUnits(logCollectionPoliciesToCollectionUnits);
				}
			}
		}
	}
	
	/**
	 * Fetches every unit visible to the user context and sorts it with the same case-insensitive
	 * name order used for the policy children.
	 */
	protected void initCollectionUnits() {
		if(collectionUnits == null) {
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
			CollectionUnit[] cus = cuMgr.getAllCollectionUnits(getUserContext());
			Arrays.sort(cus, new Comparator() {
				public int compare(Object o1, Object o2) {
					CollectionUnit cu1 = (CollectionUnit) o1;
					CollectionUnit cu2 = (CollectionUnit) o2;
					if(cu1 == cu2) {
						return 0;
					}
					if(cu1 == null) {
						return -1;
					}
					if(cu2 == null) {
						return 1;
					}
					String cuName1 = cu1.getName().toLowerCase();
					String cuName2 = cu2.getName().toLowerCase();
					if(cuName1 == cuName2) {
						return 0;
					}
					if(cuName1 == null) {
						return -1;
					}
					if(cuName2 == null) {
						return 1;
					}
					return cuName1.compareTo(cuName2);
				}
				
			});
			setCollectionUnits(cus);
		}
	}
	
	protected void initData() {
		if(logCollectionPolicies == null || logCollectionPolicies.length == 0) {
			initDataByCollectionUnits();
		}
		else {
			initDataByLogCollectionPolicies();
		}
	}
	
	/**
	 * One row per collection unit; the empty prefix makes each name a plain GridValue rather than
	 * a tree node.
	 */
	protected void initDataByCollectionUnits() {
		CollectionHandlersManager chMgr = LogCollectionManager.getInstance().getCollectionHandlersMgr();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		GridValue[][] data = new GridValue[collectionUnits.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initDataByCollectionUnits(chMgr, metaDataMgr, collectionUnits, data, rows, "");
		setData(data);
		setRows(rows);
	}
	
	/**
	 * Fills rows[i] and data[i] for each unit in array order. The prefix decides tree versus plain
	 * name cells, so the same code serves both flat rows and policy children.
	 */
	protected void initDataByCollectionUnits(CollectionHandlersManager chMgr, MetaDataManager metaDataMgr, CollectionUnit[] collectionUnits, GridValue[][] data, GridRow[] rows, String prefix) {
		SiteManagment mgmt = SiteManagment.getInstance();
		for(int i = 0;i < collectionUnits.length;i++) {
			CollectionUnit cu = collectionUnits[i];
			CollectionHandlerWrapper wrapper = getCollectionHandlerWrapper(chMgr, cu);
			String type = wrapper != null ? wrapper.type : "";
			String source = wrapper != null ? wrapper.sourceDesc : "";
			String lbmId = null;
			String lbmName = null;
			String lbmPath = null;
			String zoomInUrl = null;
			// storageLbmId is the target of an active file writer; the zoom-in link is built only
			// when it is non-blank. The %26 sequences keep the inner parameters inside the forward
			// value, and the current time makes every generated URL differ.
			String storageLbmId = wrapper != null ? wrapper.storageLbmId : "";
			if(storageLbmId != null && storageLbmId.length() > 0) {
				zoomInUrl = "componentAction.jsp?selectedCompId=ZalmeRio&forward=loggers/logview.jsp?logid=" + storageLbmId + "%26opdirect=START%26calls=-1%26gotoMain=true%26timetamp=" + System.currentTimeMillis();
			}
			// Only a single-adapter-type source starts with "lbm:"; with several types every entry
			// is prefixed by its type name, so no log id is taken.
			if(source != null && source.startsWith("lbm:")) {
				// strip the "lbm:" prefix to get the log id
				lbmId = source.substring(4);
				try {
					// If the member is not found or the lookup throws IOException, lbmName stays
					// null, and the row then shows Not Available with executable=false.
					ModuleMember mm = mgmt.getModuleMember(lbmId);
					if(mm != null) {
						lbmName = mm.getName();
					}
					lbmPath = ModuleMembersUtil.getPathToRoot(lbmId);
				}
				catch(IOException e) {
					//do nothing..
				}
			}
			CollectionResult result = wrapper != null ? wrapper.result : null;
			String status = result != null ? result.getStatusString() : "";
			// formatSize turns the -1 size of units without active file writers into "N/A".
			String size = wrapper != null ? formatSize(wrapper.collectedSize) : "";
			String lastExecution = wrapper != null ? wrapper.lastExecution : "";
			LogCollectionPolicy policy = cu.getLogCollectionPolicy();
			XpoScheduledOperation schedOp = null;
			if(policy != null) {
				schedOp = policy.getSchedOp();
			}
			// Mode code: an active schedule gives 1 (Scheduled), an existing but inactive schedule
			// gives 2 (Suspended), and no schedule gives 0 (Undefined).
			boolean schedActive = schedOp != null ? schedOp.isActive() : false;
			String activeImg = "";
			String activeStr = "";
			int activeType = 0;
			if(schedActive) {
				activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			}
			else if(schedOp != null) {
				activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			}
			else {
				activeImg = "";
				activeStr = "Undefined";
			}
			Properties prop = new Properties();
			prop.setProperty("cuType",type);
			prop.setProperty("hasFileWriters",wrapper != null && wrapper.hasFileWriters ? "true" : "false");
			// Both flags come from the result status; an empty status, as when there is no result,
			// counts as runnable and not stoppable.
			boolean stoppable = status != null && status.equals("Running");
			boolean runnable = status != null && !status.equals("Running");
			String id = cu.getId();
			// For the built-in syslog unit the status is replaced by the daemon state; this
			// happens after stoppable and runnable are computed, so those two flags still follow
			// the collection result.
			boolean isInternalSyslog = id.equals("defaultSyslogDaemon");
			if(isInternalSyslog) {
				if(SyslogsManager.getInstance().isSyslogDaemonRunning()) {
					status = "Started";
					prop.setProperty("internalSyslogRunning","true");
				}
				else {
					status = "Stopped";
					prop.setProperty("internalSyslogRunning","false");
				}
				
			}
			// The row id is the unit id, so client actions on the row address this unit.
			rows[i] = new GridRow(id);
			prop.setProperty("internalSyslog",isInternalSyslog ? "true" : "false");
			if(zoomInUrl != null && zoomInUrl.length() > 0) {
				prop.setProperty("zoomInUrl", zoomInUrl);
			}
			prop.setProperty("stoppable",stoppable ? "true" : "false");
			prop.setProperty("runnable",runnable ? "true" : "false");
			rows[i].setUserData(prop);
			GridValue gridValue = null;
			// A non-empty prefix marks a child row under a policy node, which needs a
			// TreeGridValue carrying that prefix.
			if(prefix != null && prefix.length() != 0) {
				TreeGridValue treeValue = GridTableHelper.createTreeGridValue(cu.getName(), true, type, "images/grid/verifier.gif");
				treeValue.setPrefix(prefix);
				gridValue = treeValue;
			}
			else {
				gridValue = new GridValue(cu.getName());
			}
			data[i][0] = gridValue;
			data[i][1] = new GridValue(cu.getDesc());
			data[i][2] = new GridValue(policy == null ? "N/A" : policy.getName());
			prop.setProperty("activeType",String.valueOf(activeType));
			// Only Scheduled shows the "image^text" cell; Suspended and Undefined both show blank,
			// and the client tells them apart through the activeType property.
			if(activeType == 1) {
				data[i][3] = new GridValue(activeImg + "^" + activeStr);
			}
			else {
				data[i][3] = new GridValue("");
			}
			if(lbmName != null) {
				data[i][4] = new GridValue(lbmName);
				prop.setProperty("executable", "true");
			}
			else {
				data[i][4] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
				prop.setProperty("executable", "false");
			}
			if(lbmPath != null) {
				data[i][5] = new GridValue(lbmPath);
			}
			else {
				data[i][5] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
			}
			// The status is wrapped in the fail span only when a result reports a file integrity
			// problem, an interruption or an error message.
			if(status != null && result != null && (result.isFileIntegrityProblem() || result.isInterrupted() || result.hasErrorMessage())) {
				data[i][6] = new GridValue("<span class=\"RESULT_COL_FAIL\">" + status + "</span>");
			}
			else {
				data[i][6] = new GridValue(status);
			}
			data[i][7] = new GridValue(size);
			data[i][8] = new GridValue(lastExecution);
		}
		
	}
	
	/**
	 * Policy rows act as tree parents; "rowmodel_" is the root of the prefix each one passes to
	 * its children.
	 */
	protected void initDataByLogCollectionPolicies() {
		CollectionHandlersManager chMgr = LogCollectionManager.getInstance().getCollectionHandlersMgr();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		GridValue[][] data = new GridValue[logCollectionPolicies.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initDataByLogCollectionPolicies(chMgr, metaDataMgr, logCollectionPolicies, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}
	
	/**
	 * For each policy this builds a row keyed by the policy id, a comma-joined list of its
	 * metadata names (with IDs appended when SHOW_ID_FIELD is on), and a tree cell in column 0;
	 * the other columns of policy rows are left unset.
	 */
	protected void initDataByLogCollectionPolicies(CollectionHandlersManager chMgr, MetaDataManager metaDataMgr, LogCollectionPolicy[] logCollectionPolicies, GridValue[][] data, GridRow[] rows, String prefix) {
		for(int i = 0;i < logCollectionPolicies.length;i++) {
			LogCollectionPolicy policy = logCollectionPolicies[i];
			String id = policy.getId();
			rows[i] = new GridRow(id);
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("LogCollectionPolicy", id, true);
			StringBuffer metaBuffer = new StringBuffer();
			try {
				if(set != null) {
					Iterator iter = set.iterator();
					while(iter.hasNext()) {
						MetaData meta = (MetaData) iter.next();
						if(metaBuffer.length() > 0) {
							metaBuffer.append(",");
						}
						String metaName = meta.getName();
						if(MetaDataManager.SHOW_ID_FIELD) {
							metaName = metaName + " (ID: " + meta.getId() + ")";
						}
						metaBuffer.append(metaName);
					}
				}
			}
			catch(Exception e) {
				// A failure while reading metadata is only printed, and the policy row is still
				// built.
				e.printStackTrace();
			}
			boolean isDefaultPolicy = policy.isDefaultPolicy();
			Properties prop = new Properties();
			prop.setProperty("isDefaultPolicy", String.valueOf(isDefaultPolicy));
			rows[i].setUserData(prop);
			// For example, prefix "rowmodel_" and i = 2 give "rowmodel_2_", which becomes the
			// prefix of every child unit row.
			String curPrefix = prefix + i + "_";
			TreeGridValue treeValue = GridTableHelper.createTreeGridValue(policy.getName(), false, "logCollectionPolicy", "images/grid/verifier.gif");
			if(treeValue != null) {
				treeValue.setPrefix(curPrefix);
				data[i][0] = treeValue;
				if(treeValue != null) {
					// Policies with no entry in the map get a tree node without children.
					CollectionUnit[] collectionUnits = (CollectionUnit[]) logCollectionPoliciesToCollectionUnits.get(policy.getId());
					if(collectionUnits != null && collectionUnits.length > 0) {
						GridValue[][] childsData = new GridValue[collectionUnits.length][columns.length];
						GridRow[] childsRow = new GridRow[childsData.length];
						initDataByCollectionUnits(chMgr, metaDataMgr, collectionUnits, childsData, childsRow, curPrefix);
						treeValue.setData(childsData);
						treeValue.setRows(childsRow);
					}
				}
			}
		}
	}
	
	/**
	 * -1 means no active file writer; any other value is the raw byte count as decimal text, so
	 * 2048 gives "2048".
	 */
	protected String formatSize(long size) {
		if(size == -1) {
			return "N/A";
		}
		return String.valueOf(size);
	}
	
	/**
	 * Per-unit display values gathered by getCollectionHandlerWrapper; collectedSize and
	 * hasFileWriters are assigned after construction, and the nextExecution argument is not
	 * stored.
	 */
	static class CollectionHandlerWrapper {
		String type;
		String sourceDesc;
		CollectionResult result;
		String lastExecution;
		long collectedSize = 0;
		String storageLbmId;
        boolean hasFileWriters = false;

        public CollectionHandlerWrapper(String type, String sourceDesc,
				CollectionResult result, String lastExecution, String nextExecution,String storageLbmId) {
			this.type = type;
			this.sourceDesc = sourceDesc;
			this.result = result;
			this.lastExecution = lastExecution;
			this.storageLbmId = storageLbmId;

		}
		
	}

	/**
	 * Returns null when the unit has no handler. Otherwise it walks the adapters, sums the on-disk
	 * size under each active file writer's resolved path, keeps the status message of a failing
	 * location, and builds the source description from log-location adapter infos. Finally it
	 * pairs these with the handler's latest result.
	 */
	protected CollectionHandlerWrapper getCollectionHandlerWrapper(CollectionHandlersManager mgr, CollectionUnit cu) {
		CollectionHandler ch = cu.getCollectionHandler();
		if(ch == null) {
			return null;
		}
		CollectionAdapter[] adapters = ch.getAdapters();
		String sourceDesc = "";
		String type = "";
		HashMap adapterInfos = new HashMap();
		long size = 0;
		String storageLbmId = null;
		boolean hasFileWriters = false;
		String errorMessage = null;
		if(adapters != null) {
			HashSet fileWriterTypes = new HashSet();
			fileWriterTypes.add("FilePacketWriter");
			fileWriterTypes.add("ZipFilePacketWriter");
			for(int i = 0;i < adapters.length;i++) {
				// Reset for each adapter, so the final value is the target of the last active
				// writer in the last adapter, or null if that adapter has none.
				storageLbmId = null;
				LocationInfo adapterInfo = adapters[i].getAdapterInformation();
				if(adapters[i] instanceof ReaderAdapter) {
					PacketWriter[] fileWriters = ((ReaderAdapter) adapters[i]).getWritersByTypes(fileWriterTypes);
					if(fileWriters != null && fileWriters.length > 0) {
                        for (int j = 0; j < fileWriters.length; j++) {
                            // The cast requires every writer returned for these two type names to
                            // be a FilePacketWriter.
                            FilePacketWriter writer = (FilePacketWriter) fileWriters[j];
                            if (writer.isActive()) {
                                hasFileWriters = true;
                                LocationInfo li = writer.getLocationInfo();
                                if (li != null && li instanceof FileLocationInfo) {
                                    FileLocationInfo fli = (FileLocationInfo) li;
                                    fli.init();
                                    if (!fli.isStatusOk()) {
                                        errorMessage = fli.getStatusMessage();
                                    } else {
                                        String path = fli.getPath(true, true, cu.getLogCollectionPolicy());
                                        if (path != null) {
                                            FileLocationFileRequest request = new FileLocationFileRequest(path, ch.getId());
                                            FileLocationResponse response = fli.getFile(request);
                                            File dir = response.getFile();
                                            if (dir != null) {
                                                size += FileUtil.getFileSize(dir);
                                            }
                                        }
                                    }
                                }
                                storageLbmId = writer.getTargetId();
                            }
                        }
					}
				}
				// Adapter infos are grouped by adapter type; an adapter with null info still adds
				// its type key and so counts toward numTypes.
				LinkedList list = (LinkedList) adapterInfos.get(adapters[i].getType());
				if(list == null) {
					list = new LinkedList();
					adapterInfos.put(adapters[i].getType(), list);
				}
				if(adapterInfo != null) {
					list.add(adapterInfo);
				}
			}
		}
		// With one type, that key becomes the unit type and entries are unprefixed, as in
		// "lbm:x,lbm:y". With several types, each entry gets its type, as in "A: lbm:x,B: lbm:y",
		// in HashMap iteration order. Only ZalmerioLogLocationInfo entries contribute.
		int numTypes = adapterInfos.keySet().size();
		if(numTypes == 1) {
			Iterator it = adapterInfos.keySet().iterator();
			type = (String) it.next();
		}
		Iterator it = adapterInfos.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String t = numTypes <= 1 ? "" : (String) entry.getKey() + ": ";
			List list = (List) entry.getValue();
			for(int i = 0;i < list.size();i++) {
				LocationInfo adapterInfo = (LocationInfo) list.get(i);
				if(adapterInfo != null) {
					if(adapterInfo instanceof ZalmerioLogLocationInfo) {
						String info = "lbm:" + ((ZalmerioLogLocationInfo) adapterInfo).getLbmId();
						if(sb.length() > 0) {
							sb.append(","); 
						}
						sb.append(t + info);
					}
				}
			}
		}
		sourceDesc = sb.toString();
		// The last execution is shown only when the start time is positive, and the location error
		// is copied onto an existing result only in that case. Without any result, a new one is
		// created just to carry the error, so the Status column can flag it.
		CollectionResult cr = mgr.getResult(ch.getId());
		String last = "";
		if(cr != null) {
			if(cr.getCollectionStartTime() > 0) {
				last = dateFormat.format(new Date(cr.getCollectionStartTime()));
				if(errorMessage != null && errorMessage.length() > 0) {
					cr.setErrorMessage(errorMessage);
				}
			}
		}
		else if(errorMessage != null && errorMessage.length() > 0) {
			cr = new CollectionResult();
			cr.setErrorMessage(errorMessage);
		}
		String next = "";
		CollectionHandlerWrapper wrapper =  new CollectionHandlerWrapper(type, sourceDesc, cr, last, next,storageLbmId);
		// -1 when no active file writer was found, so the Size column shows N/A.
		wrapper.collectedSize = hasFileWriters ? size : -1;
		wrapper.hasFileWriters = hasFileWriters;
		return wrapper;
	}
	
	/**
	 * A null unit returns true without an audit entry; otherwise an audit record naming the unit
	 * is written, and any exception from the audit write propagates to the caller.
	 */
	protected boolean removeCollectionUnit(CollectionUnit cu) throws Exception {
		if(cu == null) {
			return true;
		}
		String name = "";
			if(cu != null) {
				name = cu.getName();
			}
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove log collection", "LOG_COLLECTION", "remove log collection " + name);
		return true;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isExecute() {
		return isExecute;
	}

	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}
}
