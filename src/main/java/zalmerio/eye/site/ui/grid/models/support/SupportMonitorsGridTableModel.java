/*
 * Builds the support page's grid of monitors (verifiers), ten display cells per row. init() first
 * creates the columns and their client filters. When no verifiers were preset, it then loads them
 * from the verifier manager, leaving out the root verifier and any MultiVerifier, and pairs each
 * with its last result. Finally it writes one row per monitor, sorted by lowercase name through
 * VerifierWrapper. For log monitors the source cell names the log and its filter collections; for
 * search monitors it shows the query and the hosts of the logs the query reaches. Each row also
 * carries a Properties object with isMulti and, for the three known types, an executable flag.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public class SupportMonitorsGridTableModel extends GridTableModel {
	/**
	 * Rows to show, in display order; when still null, initVerifiers loads them, and a caller can
	 * preset them with setVerifiers so that lookup is skipped.
	 */
	protected VerifierWrapper[] verifiers;
	protected HashMap reportsToMeta = new HashMap();
	
	/**
	 * Monitor ids collected through addMonitorId; created lazily, so it stays null until the first
	 * id is added.
	 */
	protected HashSet includeSet = null;
	
	/**
	 * Pattern for the Last Execution cell, read from the htmlInputDateFormat property with a
	 * month-first default.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	public VerifierWrapper[] getVerifiers() {
		return verifiers;
	}

	public void setVerifiers(VerifierWrapper[] verifiers) {
		this.verifiers = verifiers;
	}

	/**
	 * Order matters: initFilters writes into the array built by initColumns, and initData sizes
	 * each row by columns.length and reads the verifiers loaded just before it.
	 */
	public void init() {
		initColumns();
		initFilters();
		initVerifiers();
		initData();
	}
	
	/**
	 * Column positions 0 to 9 built here must stay in step with the data[i][n] cells written in
	 * initData.
	 */
	protected void initColumns() {
		ArrayList<GridColumn> list = new ArrayList();
		GridColumn aColumn = null;
		
		aColumn = GridTableHelper.createGridColumn(1, "Name (ID)", -1);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "Type", 85);
		list.add(aColumn);
		
		aColumn = GridTableHelper.createGridColumn(1, "Source", -1);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "Host", 100);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "AppTags", 120);
		list.add(aColumn);
		
		aColumn = GridTableHelper.createGridColumn(6, "Mode", 50);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "Frequency", 130);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "Last Execution", 120);
		list.add(aColumn);
		
		aColumn = GridTableHelper.createGridColumn(1, "Status", 70);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(2, "Alerts", 40);
		list.add(aColumn);
		
		setColumns(list.toArray(new GridColumn[list.size()]));
		
		// Source and Status receive span markup from initData, so they are marked as HTML; Status
		// is also centred.
		columns[2].setHTML(true);
		columns[8].setHTML(true);
		columns[8].setAlign("center");
	}
	
	/**
	 * Type gets a select filter and Alerts a numeric one; Mode, Last Execution and Status get no
	 * client filter.
	 */
	protected void initFilters() {
		if (columns!=null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[4].setClientColumnFilter("text");
			columns[6].setClientColumnFilter("text");
			columns[9].setClientColumnFilter("number");
		}
	}
	
	/**
	 * Loads verifiers only when none were preset. Each kept verifier is paired with its latest
	 * result and the list is sorted by lowercase name. An IOException is logged and leaves
	 * verifiers null, which initData turns into a grid with no rows.
	 */
	protected void initVerifiers() {
		if (verifiers==null) {
			VerifierManager verifierMgr = SiteManagment.getInstance().getVerifierManager();
			Verifier[] vs = null;
			try {
				vs = verifierMgr.getAllVerifiers(null, false);
				List<VerifierWrapper> list = new LinkedList();
				HashMap<String, VerifierWrapper> map = new HashMap();
				HashSet rootSet = new HashSet();
				if (vs!=null) {
					for (int i=0; i<vs.length; i++) {
						String type = vs[i].getType();
						if (!vs[i].getId().equals("rootVerifier")&&!type.equals("MultiVerifier")) {
							VerifierResult r = verifierMgr.getVerifierResult(vs[i].getId());
							VerifierWrapper wrapper = new VerifierWrapper(vs[i],r);
							list.add(wrapper);
							map.put(vs[i].getId(), wrapper);
							rootSet.add(vs[i].getId());
						}
					}
					
					Collections.sort(list);
					
					setVerifiers(list.toArray(new VerifierWrapper[list.size()]));
				}
			}
			catch (IOException e) {
				log.error("Failed to init verifiers",e);
			}
		}
	}
	
	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		// A null array gives a zero-row grid instead of a failure.
		VerifierWrapper[] verifiers = this.verifiers!=null ? this.verifiers : new VerifierWrapper[0];
		GridValue[][] data = new GridValue[verifiers.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(verMgr, HostsManager.getInstance(), metaDataMgr, verifiers, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}

	/**
	 * Fills one row per wrapper, in array order, into the caller's arrays, which must hold
	 * verifiers.length rows of columns.length cells.
	 */
	protected void initData(VerifierManager verMgr, HostsManager hostsMgr, MetaDataManager metaDataMgr, VerifierWrapper[] verifiers, GridValue[][] data, GridRow[] rows, String prefix) {
		for (int i=0; i<verifiers.length; i++) {
			VerifierWrapper verifierWrapper = verifiers[i];
			Verifier verifier = verifierWrapper.verifier;
			
			VerifierResult verResult = verifierWrapper.result;
			String id = verifier.getId();
			String type = verifier.getType();
			String source = null;
			String host = "";
			
			// True only when the array holds a MultiVerifier, a type initVerifiers itself leaves
			// out.
			boolean isMulti = type!=null&&type.equals("MultiVerifier");
			
			rows[i] = new GridRow(id);
			
			// Both flags start true, so a monitor whose source was never checked is not marked
			// broken; they turn false only on a missing filter or a query parse error.
			boolean filtersOk = true;
			boolean searchOk = true;
			
			if (type!=null) {
				if (type.equals("LogVerifier")) {
					LogVerifier logVerifier = ((LogVerifier)verifier);
					String logId = ((LogVerifier)verifier).getLogId();
					String logFilterId = ((LogVerifier)verifier).getLogFilterId();
					if (logId!=null) {
						try {
							// Any failure while opening the log is logged and leaves source null,
							// so the Source cell later reads Not Available.
							LogBrowsingManager log = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
							if (log!=null) {
								// getFilter gives null when no filter id is set or the only one is
								// unknown; the source then shows the log name alone and the row is
								// flagged with Missing Filters.
								String filterString = getFilter(log, logFilterId);
								filtersOk = filterString != null;
								source = log.getName();
								
								if (filtersOk) {
									source +=" ("+filterString+")";
								}
							}
						}
						catch (Exception e) {
							this.log.error("Failed to init log data for monitor "+logVerifier.getName(), e);
						}
					}
					host = getHostForLog(hostsMgr, logId);
				}
				else if (type.equals("SearchVerifier")) {
					SearchVerifier searchVerifier = ((SearchVerifier)verifier);
					source = searchVerifier.getSearchQuery();
					// A parse error marks the search invalid; otherwise the hosts of every log the
					// query reaches are collected.
					SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(searchVerifier.getUserContext(), source);
					if (response != null) {
						String errorMessage = response.getErrorMessage();
						if (errorMessage != null && errorMessage.length() > 0) {
							searchOk = false;
						}
						else {
							List logIds = new ArrayList();
							HashMap sourcesToQueries = response.getSourcesToQueries();
							String allQuery = response.getAllQuery();
							boolean hasSourceQueries = false;
							// Logs named by source-specific sub-queries come first. All log
							// browsers visible to the monitor's user are added when the query also
							// has a general part or names no source. Errors from that lookup are
							// ignored, leaving only the named logs.
							if (sourcesToQueries != null && sourcesToQueries.size() > 0) {
								logIds.addAll(sourcesToQueries.keySet());
								hasSourceQueries = true;
							}
							
							if (allQuery != null && allQuery.length() > 0 || hasSourceQueries == false) {
								try {
									ModuleMember[] logIdsArr = SiteManagment.getInstance().getAllLogBrowsersIds(searchVerifier.getUserContext(), false, true);
									for (int j=0; j<logIdsArr.length; j++) {
										logIds.add(logIdsArr[j]);
									}
								}
								catch (Exception e) {}
							}
							
							Object obj = null;
							String logId = null;
							// Entries are plain ids from the map keys or ModuleMember objects from
							// the full list; anything else is skipped. Hosts are joined with ", ".
							for (int j=0; j<logIds.size(); j++) {
								obj = logIds.get(j);
								logId = null;
								if (obj instanceof String) {
									logId = ((String)logIds.get(j));
								}
								else if (obj instanceof ModuleMember) {
									logId = ((ModuleMember)obj).getId();
								}
								else {
									continue;
								}
								if (j > 0) {
									host = host +", ";
								}
								host += getHostForLog(hostsMgr, logId);
							}
						}
					}
				}
			}
			
			XpoScheduledOperation schedOp = verifier.getSchedOp();
			boolean schedActive = schedOp!=null&&schedOp.isActive();
			
			Properties prop = new Properties();
			prop.setProperty("isMulti",String.valueOf(isMulti));
			rows[i].setUserData(prop);
			
			String lastExecution = "";
			String result = "";
			
			// A monitor still registered with the manager counts as Running, and its last
			// execution stays blank even when an older result exists.
			if (verMgr.isRegistered(verifier.getId())) {
				result = "Running";
			}
			else if (verResult!=null) {
				// A result that is neither failure nor success leaves the Status cell empty but
				// still fills the time.
				lastExecution = dateFormat.format(new Date(verResult.getUpdateTime()));
				if (verResult.isFailure()) {
					result = "<span class=\"RESULT_COL_FAIL\">Failure</span>";
				}
				else if (verResult.isSuccess()) {
					result = "<span class=\"RESULT_COL_SUCCESS\">Success</span>";
				}
			}
			
			String activeImg = "";
			String activeStr = "";
			// 1 = scheduled, 2 = suspended, 0 = no schedule
			int activeType = 0;
			
			// Only a scheduled monitor fills the Mode cell, in the form image^label, e.g. the
			// enabled clock image path, a caret, then Scheduled; suspended and unscheduled
			// monitors get an empty cell.
			if (schedActive) {
				activeImg = baseDirectory+"images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				
				activeType = 1;
			}
			else if (schedOp!=null) {
				activeImg = baseDirectory+"images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			}
			else {
				activeImg = "";
				activeStr = "Undefined";
			}
			
			String schedDesc = ZalmerioUtil.convertSchedulerCronToDisplayFormat(verifier.getSchedOp());
			
			// Name column reads "name (id)", e.g. "Disk check (m12)".
			data[i][0] = new GridValue(verifier.getName()+" ("+id+")");
			String typeDisplay = "";
			if (isMulti) {
				typeDisplay = "Group";
			}
			else if (type.equals("LogVerifier")) {
				typeDisplay = "Log";
			}
			else if (type.equals("SearchVerifier")) {
				typeDisplay = "Search";
			}
			data[i][1] = new GridValue(typeDisplay);
			// The executable flag follows the Source cell: true for groups and for sources found
			// with valid filters or a valid query, false whenever the cell carries a red note.
			// Other types leave cell 2 and the flag unset.
			if (isMulti) {
				data[i][2] = new GridValue("");
				prop.setProperty("executable","true");
			}
			else if (type.equals("LogVerifier")) {
				if (source!=null) {
					if (filtersOk) {
						// Escaped because column 2 is rendered as HTML.
						data[i][2] = new GridValue(escapeHtml(source));
						prop.setProperty("executable","true");
					}
					else {
						data[i][2] = new GridValue(escapeHtml(source)+" <span class=\"RESULT_COL_FAIL\">(Missing Filters)</span>");
						prop.setProperty("executable","false");
					}
				}
				else {
					data[i][2] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
					prop.setProperty("executable","false");
				}
			}
			else if (type.equals("SearchVerifier")) {
				if (source!=null) {
					if (searchOk) {
						data[i][2] = new GridValue(escapeHtml(source));
						prop.setProperty("executable","true");
					}
					else {
						data[i][2] = new GridValue(escapeHtml(source)+" <span class=\"RESULT_COL_FAIL\">(Invalid Search)</span>");
						prop.setProperty("executable","false");
					}
				}
				else {
					data[i][2] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
					prop.setProperty("executable","false");
				}
			}
			data[i][3] = new GridValue(host);
			data[i][4] = new GridValue(getApplicationsForMonitor(metaDataMgr, id));
			if (activeType==1) {
				data[i][5] = new GridValue(activeImg+"^"+activeStr);
			}
			else {
				data[i][5] = new GridValue("");
			}

			data[i][6] = new GridValue(schedDesc);
			data[i][7] = new GridValue(lastExecution);
			
			data[i][8] = new GridValue(result);
			
			// The Alerts column counts the monitor's tasks.
			data[i][9] = new GridValue(""+verifier.getTasks().size());
		}
	}
	
	/**
	 * Turns a comma-separated list of filter collection ids into their names, joined by commas,
	 * with N/A for any id the log's filter manager does not know. For example, "f1,f9" with only
	 * f1 known gives "Errors,N/A". Returns null for a null log, an empty id list or a single
	 * unknown id; initData reads that null as missing filters.
	 */
	protected String getFilter(LogBrowsingManager lbm, String logFilterId) {
		StringBuffer buffer = new StringBuffer();
		if (lbm != null && logFilterId != null && logFilterId.length() > 0) {
			String[] filterIds = logFilterId.split(",");
			FilterCollection fc = null;
			for (int i=0; i<filterIds.length; i++) {
				fc = lbm.getFilterManager().getFilterCollectionById(filterIds[i]);
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				
				if (fc == null) {
					buffer.append("N/A");
				}
				else {
					buffer.append(fc.getName());
				}
			}
		}
		
		return buffer.length() == 0 || buffer.toString().equals("N/A")? null: buffer.toString();
	}
	
	/**
	 * Escapes the five HTML-significant characters; for example a<b & 'c' becomes a&lt;b &amp;
	 * &#39;c&#39;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Maps a result to a bullet image: red for failure, green for success, and the empty bullet
	 * for null or for a result that is neither.
	 */
	public String getStatusImg(VerifierResult result) {
		String img = null;
		if (result!=null) {
			if (result.isFailure()) {
				img = baseDirectory+"images/verifierview/redBullet.gif";
			}
			else if (result.isSuccess()) {
				img = baseDirectory+"images/verifierview/greenBullet.gif";
			}
		}
		if (img==null) {
			img = baseDirectory+"images/verifierview/emptyBullet.gif";
		}
		
		return img;
	}
	
	/**
	 * Pairs a verifier with its latest result. Ordering, equality and hash all use the lowercased
	 * name, so names must be non-null, and two monitors whose names differ only in case compare
	 * equal and collapse in a set or map.
	 */
	public static class VerifierWrapper implements Comparable {
		Verifier verifier;
		VerifierResult result;
		List childs = new ArrayList();
		
		public VerifierWrapper(Verifier verifier, VerifierResult result) {
			this.verifier = verifier;
			this.result = result;
		}

		public int compareTo(Object o) {
			VerifierWrapper otherWrapper = (VerifierWrapper)o;
			return verifier.getName().toLowerCase().compareTo(otherWrapper.verifier.getName().toLowerCase());
		}

		public boolean equals(Object o) {
			if (!(o instanceof VerifierWrapper)) {
				return false;
			}
			VerifierWrapper otherWrapper = (VerifierWrapper)o;
			return verifier.getName().toLowerCase().equals(otherWrapper.verifier.getName().toLowerCase());
		}

		public int hashCode() {
			return verifier.getName().toLowerCase().hashCode();
		}
	}
	
	/**
	 * Creates the set on first use; adding the same id twice keeps one entry.
	 */
	public void addMonitorId(String monitorId) {
		if(includeSet == null) {
			includeSet = new HashSet();
		}
		includeSet.add(monitorId);
	}

	public HashSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
}
