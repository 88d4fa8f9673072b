/*
 * Builds the rows for a grid of monitors (verifiers) shown as a tree, in which each MultiVerifier
 * group row expands into its member verifiers. init sets the permission flags, then the columns,
 * then the column filters, then the verifier tree, then the cell data. Both data steps need the
 * columns and the tree to exist already. initVerifiers wraps each verifier with its last result,
 * links group members, and keeps as roots only verifiers that no group lists. initData walks the
 * roots and recurses into groups, filling seven cells per row and a Properties object with flags
 * read by the client.
 */
package zalmerio.eye.site.ui.grid.models;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.SearchVerifierResult;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public class MonitorsGridTableModel extends GridTableModel {
	/**
	 * Holds only the top-level wrappers after initVerifiers; nested members are reached through
	 * each wrapper's childs list. A value set before init is kept as it is.
	 */
	protected VerifierWrapper[] verifiers;
	protected HashMap reportsToMeta = new HashMap();
	protected HashSet includeSet = null;
	/**
	 * The pattern comes from configuration, with the shown default, and formats the Last Execution
	 * column.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	/**
	 * All four flags start true and initSecurity overwrites each one from the user's permissions.
	 */
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isExecute = true;
	
	
	public VerifierWrapper[] getVerifiers() {
		return verifiers;
	}
	public void setVerifiers(VerifierWrapper[] verifiers) {
		this.verifiers = verifiers;
	}

	
	/**
	 * The order matters: initFilters indexes the columns made by initColumns, and initData sizes
	 * rows by columns.length and reads the verifier tree.
	 */
	@Override
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initVerifiers();
		initData();
	}
	
	
	protected void initSecurity(){
		WebSecurityManager securityManager = WebSecurityManager.getInstance()	;
		setAdd(securityManager.isHavePermission(userContext, "addVerify"));
		setEdit(securityManager.isHavePermission(userContext, "editVerify"));
		setDelete(securityManager.isHavePermission(userContext, "removeVerify"));
		setExecute(securityManager.isHavePermission(userContext, "executeVerifier"));
	}
	
	/**
	 * The list order fixes the column indexes that initData writes: 0 Name (tree), 1 Type, 2
	 * Source, 3 AppTags, 4 Mode, 5 Last Execution, 6 Status.
	 */
	protected void initColumns(){
		List list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(7, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 85));
		list.add(GridTableHelper.createGridColumn(1, "Source", 180));
		list.add(GridTableHelper.createGridColumn(1, "AppTags", 200));
		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		list.add(GridTableHelper.createGridColumn(1, "Last Execution", 120));
		list.add(GridTableHelper.createGridColumn(1, "Status", 70));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		
		// Source and Status carry span markup built in initData, so they are flagged as HTML;
		// Source text is escaped before it is wrapped.
		columns[2].setHTML(true);		
		columns[6].setHTML(true);	
		columns[6].setAlign("center");
	}
	
	protected void initFilters(){
		// Client filters are set only on Name, Type, Source and AppTags.
		if(columns != null){
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("select");
		}
	}
	
	protected void initVerifiers(){
		// The tree is built only when none was injected through setVerifiers.
		if (verifiers == null) {
			VerifierManager verifierMgr = SiteManagment.getInstance().getVerifierManager();
			Verifier[] vs = null;
			try {
				vs = verifierMgr.getAllVerifiers(getUserContext(), false);
				List list = new LinkedList();
				HashMap map = new HashMap();
				HashSet rootSet = new HashSet();
				if (vs != null) {
					for (int i = 0; i < vs.length; i++) {
						// The verifier with the id "rootVerifier" is left out of the grid
						// entirely.
						if (vs[i].getId().equals("rootVerifier")) {
							continue;
						}
						VerifierResult r = verifierMgr.getVerifierResult(vs[i].getId());
						VerifierWrapper wrapper = new VerifierWrapper(vs[i], r);
						list.add(wrapper);
						map.put(vs[i].getId(), wrapper);
						// Every id starts as a root candidate, and the next pass removes each id
						// that some group lists as a member.
						rootSet.add(vs[i].getId());
					}
					
					List rootList = new LinkedList();
					for(int i=0; i<list.size(); i++){
						VerifierWrapper wrapper = (VerifierWrapper)list.get(i);
						String type = wrapper.verifier.getType();
						if(type.equals("MultiVerifier")) {		
							MultiVerifier multi = (MultiVerifier)wrapper.verifier;
							String[] childsIds = multi.getVerifiersIds();
							for(int j=0; j<childsIds.length; j++){
								// Member ids that do not match any loaded verifier are skipped
								// silently.
								VerifierWrapper childWrapper = (VerifierWrapper)map.get(childsIds[j]);
								if(childWrapper != null){
									wrapper.childs.add(childWrapper);
									// A member listed by several groups appears under each of them
									// and never as a root. Example: group G lists A and B, so the
									// roots are G plus any unlisted verifiers, and A and B show
									// only under G.
									rootSet.remove(childWrapper.verifier.getId());
								}
							}
							// Members are ordered by case-insensitive name through
							// VerifierWrapper.compareTo.
							Collections.sort(wrapper.childs);
						}
					}
					// This pass iterates the list rather than rootSet so that it keeps the wrapper
					// objects.
					for(int i=0; i<list.size(); i++){
						VerifierWrapper wrapper = (VerifierWrapper)list.get(i);
						if(rootSet.contains(wrapper.verifier.getId())) rootList.add(wrapper);
					}
					Collections.sort(rootList);
					setVerifiers((VerifierWrapper[])rootList.toArray(new VerifierWrapper[rootList.size()]));
				}
			} catch (IOException e) {
				log.error("Failed to init verifiers", e);
			}
		}
	}

	protected void initData(){
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		
		VerifierWrapper[] roots = this.verifiers != null ? this.verifiers : new VerifierWrapper[0];
		GridValue[][] data = new GridValue[roots.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		// "rowmodel_" prefixes the top-level rows, and each nesting level appends its row index.
		initData(verMgr, metaDataMgr, roots, data, rows, "rowmodel_");
		
		setData(data);
		setRows(rows);
	}
	
	
	/**
	 * Fills data[i] and rows[i] for each wrapper. For a group, it recurses into fresh arrays that
	 * are attached to the group's tree cell, so each level owns its own arrays.
	 */
	protected void initData(VerifierManager verMgr, MetaDataManager metaDataMgr, VerifierWrapper[] verifiers, GridValue[][] data, GridRow[] rows, String prefix){
		
		UserContext userContext = this.getUserContext();
		LogsManager logsManager = LogsManager.getInstance();
		
		for(int i=0; i<verifiers.length; i++){
			VerifierWrapper verifierWrapper = verifiers[i];
			Verifier verifier = verifierWrapper.verifier;
			VerifierResult verResult = verifierWrapper.result;
			String id = verifier.getId();
			String type = verifier.getType();
			String source = null;
			String zoomInUrl = null;
			boolean isMulti = type != null && type.equals("MultiVerifier");
			rows[i] = new GridRow(id);
			// These flags are set false only by the checks below, and they later choose the Source
			// cell text and the executable property.
			boolean logOk = true;
			boolean filtersOk = true;
			boolean searchOk = true;
			if (type != null) {
				if (type.equals("LogVerifier")) {
					LogVerifier logVerifier = (LogVerifier)verifier;
					String logId = ((LogVerifier)verifier).getLogId();
					String logFilterId = ((LogVerifier)verifier).getLogFilterId();
					
					if (logId != null) {
						try {
							// The %26 sequences are an encoded &, so the log parameters stay
							// inside the forward parameter value instead of becoming parameters of
							// componentAction.jsp.
							zoomInUrl = "componentAction.jsp?selectedCompId=ZalmeRio&forward=loggers/logview.jsp?logid="
								+ logVerifier.getLogId() + "%26opdirect=START%26filters=" + logVerifier.getLogFilterId()
								+ "%26addFilter=false%26calls=-1%26gotoMain=true%26timetamp=" + System.currentTimeMillis();
							
							LogInfo logInfo = logsManager.getLogInfo(logId);
							if (logInfo != null) {
								source = logInfo.getLbmName();
								// A log that still needs data verification marks the row as being
								// restructured, and its browsing manager is not loaded.
								if (logInfo.isNeedToVerifyData()) {
									logOk = false;
								}
							}
							if (logOk) {
								LogBrowsingManager log = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
								if (log != null) {
									filtersOk = filtersOk(log, logFilterId);
									// When the browsing manager is found, its name replaces the
									// name taken from LogInfo.
									source = log.getName();
								}
							}
						} catch (Exception e) {
							// Any exception keeps whatever source and flags were already set, so
							// the row is still built.
							this.log.error("Failed to init log data for monitor " + logVerifier.getName(), e);
						}
					}
				} else if (type.equals("SearchVerifier")) {
					SearchVerifier searchVerifier = (SearchVerifier) verifier;
					source = searchVerifier.getSearchQuery();
					// The displayed source stays the raw query text, but when a saved search
					// matches that text, the saved search's term is the one parsed.
					SavedSearch savedSearch = SearchViewHelper.getSavedSearchBySearchTerm(source, userContext);
					String searchQueryTmp = source;
					if (savedSearch != null) {
						searchQueryTmp = savedSearch.getSearchTerm();
					}

					SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQueryTmp);
					if (response != null) {
						String errorMessage = response.getErrorMessage();
						// A non-empty parse error marks the search invalid. The zoom link is built
						// only when there is no error and the result is a SearchVerifierResult.
						if (errorMessage != null && errorMessage.length() > 0) {
							searchOk = false;
						} else if (verResult instanceof SearchVerifierResult) {
							zoomInUrl = ("search/view/loadSearchModel.jsp?verifierId=") + id;
							long startTime = ((SearchVerifierResult) verResult).getStartTime();
							long endTime = ((SearchVerifierResult) verResult).getEndTime();
							// A value of -1 on either time leaves the range off the link. Example:
							// start 1000 and end 2000 append
							// &startTime=1000&endTime=2000&roundCustomDates=true.
							if (startTime != -1 && endTime != -1) {
								zoomInUrl += ("&startTime=") + startTime;
								zoomInUrl += ("&endTime=") + endTime;
								zoomInUrl += ("&roundCustomDates=true");
							}
						}
					}
				}
			}
	
			XpoScheduledOperation schedOp = verifier.getSchedOp();
			boolean schedActive = schedOp != null && schedOp.isActive();
			// Meta data attached to this verifier is joined with commas into the AppTags column,
			// and SHOW_ID_FIELD adds " (ID: x)" to each name. HashSet iteration gives no fixed
			// order.
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("Verifier", id, true);
			StringBuffer metaBuffer = new StringBuffer();
			try {
				if (set != null) {
					Iterator iter = set.iterator();
					while (iter.hasNext()) {
						MetaData meta = (MetaData) iter.next();
						if (metaBuffer.length() > 0) {
							metaBuffer.append(",");
						}
						String metaName = meta.getName();
						if (MetaDataManager.SHOW_ID_FIELD) {
							metaName += (" (ID: " + meta.getId() + ")");
						}
						metaBuffer.append(metaName);
					}
				}
			} catch (Exception e) {
				// A failure here leaves the tag list partly built.
				e.printStackTrace();
			}
	
			Properties prop = new Properties();
			prop.setProperty("isMulti", String.valueOf(isMulti));
			prop.setProperty("monitorType", type);
			if (zoomInUrl != null && zoomInUrl.length() > 0) {
				prop.setProperty("zoomInUrl", zoomInUrl);
			}
			// Without a user context, every row counts as editable.
			boolean editable = userContext == null || userContext.isVerifierEditable(id);
			prop.setProperty("editable", editable ? "true" : "false");
			rows[i].setUserData(prop);
			
			String lastExecution = "";
			String result = "";
			// A verifier registered with the manager shows "Running" ahead of any stored result
			// and leaves Last Execution blank. A result that is neither a failure nor a success
			// leaves Status empty.
			if (verMgr.isRegistered(verifier.getId())) {
				result = "Running";
			} else if (verResult != null) {
				lastExecution = dateFormat.format(new Date(verResult.getUpdateTime()));
				if (verResult.isFailure()) {
					result = "<span class=\"RESULT_COL_FAIL\">" + (("Failure")) + "</span>";
				} else if (verResult.isSuccess()) {
					result = "<span class=\"RESULT_COL_SUCCESS\">" + (("Success")) + "</span>";
				}
			}
			
			
			String activeImg = "";
			String activeStr = "";
			int activeType = 0;
			// activeType is 1 for an active schedule, 2 for an inactive one and 0 for none. Only
			// type 1 puts an "image^label" value in the Mode column.
			if (schedActive) {
				activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			} else if (schedOp != null) {
				activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			} else {
				activeImg = "";
				activeStr = "Undefined";
			}
			
			// Example: the third top-level row gets "rowmodel_2_", and its first member gets
			// "rowmodel_2_0_".
			String curPrefix = prefix + i + "_";
			
			// A group whose ids matched no loaded verifier has no children, so it renders as a
			// leaf.
			boolean isLeaf = verifierWrapper.childs.size() == 0;
			TreeGridValue treeValue = GridTableHelper.createTreeGridValue(verifier.getName(), isLeaf, type, "images/grid/verifier.gif");
			// If the helper returns null, the row keeps its GridRow but all of its cells stay
			// null.
			if(treeValue != null){
				
				treeValue.setPrefix(curPrefix);
				data[i][0] = treeValue;
				
				String typeDisplay = "";
				if (isMulti) {
					typeDisplay = ("Group");
				} else if (type.equals("LogVerifier")) {
					typeDisplay = ("Log");
				} else if (type.equals("SearchVerifier")) {
					typeDisplay = ("Search");
				}
				data[i][1] = new GridValue(typeDisplay);
				
				// The source is escaped here because column 2 is rendered as HTML and the failure
				// spans wrap this text.
				String sourceHtml = source != null ? escapeHtml(source) : null;
				// A group always has a blank source and is executable. A type other than these
				// three leaves column 2 null and sets no executable property.
				if (isMulti) {
					data[i][2] = new GridValue("");
					prop.setProperty("executable", "true");
				} else if (type.equals("LogVerifier")) {
					if (source != null) {
						// A log that is being restructured takes precedence over missing filters.
						if (!logOk) {
							data[i][2] = new GridValue((sourceHtml + " <span class=\"RESULT_COL_FAIL\">(" + ("Log is being resturctured") + ")</span>"));
							prop.setProperty("executable", "false");
						} else if (!filtersOk) {
							data[i][2] = new GridValue((sourceHtml + " <span class=\"RESULT_COL_FAIL\">(" + ("Missing Filters") + ")</span>"));
							prop.setProperty("executable", "false");
						} else {
							data[i][2] = new GridValue(sourceHtml);
							prop.setProperty("executable", "true");
						}
					} else {
						data[i][2] = new GridValue(("<span class=\"RESULT_COL_FAIL\">" + ("Not Available") + "</span>"));
						prop.setProperty("executable", "false");
					}
				} else if (type.equals("SearchVerifier")) {
					if (source != null) {
						if(searchOk){
							data[i][2] = new GridValue(sourceHtml);
							prop.setProperty("executable", "true");
						} else {
							data[i][2] = new GridValue(("<span class=\"RESULT_COL_FAIL\">" + ("Invalid Search") + ": " + sourceHtml + "</span>"));
							prop.setProperty("executable", "false");
						}
					} else {
						data[i][2] = new GridValue(("<span class=\"RESULT_COL_FAIL\">" + ("Not Available") + "</span>"));
						prop.setProperty("executable", "false");
					}
				}

				data[i][3] = new GridValue(metaBuffer.toString());
				
				// activeType is stored for every row, including rows with no icon in Mode.
				prop.setProperty("activeType", String.valueOf(activeType));
				if(activeType == 1) data[i][4] = new GridValue(activeImg + "^" + activeStr);
				else data[i][4] = new GridValue("");
				
				data[i][5] = new GridValue(lastExecution);
				data[i][6] = new GridValue(result);
				
				
				if(isMulti && treeValue != null){
					GridValue[][] childsData = new GridValue[verifierWrapper.childs.size()][this.columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					VerifierWrapper[] wrapperChilds = (VerifierWrapper[])verifierWrapper.childs.toArray(new VerifierWrapper[verifierWrapper.childs.size()]);
					// The recursion depth follows the nesting of groups, and each level sizes its
					// arrays from its own childs list.
					initData(verMgr, metaDataMgr, wrapperChilds, childsData, childsRow, curPrefix);
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
				}
			}
		}
	}
	
	/**
	 * Replaces the five HTML special characters with entities. Example: a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. Callers pass only non-null text.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns true only when every comma-separated id resolves to a filter collection, and ids are
	 * not trimmed. A null or empty id list returns false, so such a log monitor shows Missing
	 * Filters. Example: "f1,f2" with f2 unknown gives false.
	 */
	protected boolean filtersOk(LogBrowsingManager lbm, String logFilterId) {
		if (lbm != null && logFilterId != null && logFilterId.length() > 0) {
			String[] filterIds = logFilterId.split(",");
			for (int i = 0; i < filterIds.length; i++) {
				FilterCollection fc = lbm.getFilterManager().getFilterCollectionById(filterIds[i]);
				if (fc == null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Failure gives the red bullet and success the green one. A null result, or one that is
	 * neither, gives the empty bullet.
	 */
	public String getStatusImg(VerifierResult result) {
		if (result != null) {
			if (result.isFailure()) {
				return baseDirectory + "images/verifierview/redBullet.gif";
			} else if (result.isSuccess()) {
				return baseDirectory + "images/verifierview/greenBullet.gif";
			}
		}
		return baseDirectory + "images/verifierview/emptyBullet.gif";
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception {
		// The row number indexes verifiers, which holds only the top-level wrappers.
		if(verifiers == null) throw new IllegalArgumentException("No data for monitor");
		boolean result = false;
		Verifier verifier = null;
		try {	
			VerifierWrapper verifierWrapper =  verifiers[row];
			
			verifier = verifierWrapper.verifier;
			result = removeVerifier(verifier);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete monitor " + (verifier == null ? "N/A" : verifier.getName() + " , "));
		}
		// The base class result replaces the result from removeVerifier.
		result = super.deleteAction(row);
		
		return result;
	}
	
	
	protected boolean removeVerifier(Verifier verifier) throws Exception {
		
		// A null verifier counts as already removed.
		if (verifier == null) return true;
		VerifierManager verifierMgr = SiteManagment.getInstance().getVerifierManager();
		if (verifierMgr == null) {
			throw new Exception("No verifier manager");
		}

		String name = "";
		if (verifier != null) name = verifier.getName();
		// The audit record is written before the removal, so it is recorded even if the removal
		// throws.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove monitor",
				"MONITORS", "remove monitor" + " " + name);
		verifierMgr.removeVerifier(verifier.getId(), userContext);

		return true;
	}


	
	public boolean isAdd() {return isAdd;}
	public void setAdd(boolean isAdd) {this.isAdd = isAdd;}
	public boolean isEdit() {return isEdit;}
	public void setEdit(boolean isEdit) {this.isEdit = isEdit;}
	public boolean isDelete() {return isDelete;}
	public void setDelete(boolean isDelete) {this.isDelete = isDelete;}
	public boolean isExecute() {return isExecute;}
	public void setExecute(boolean isExecute) {this.isExecute = isExecute;}


	/**
	 * Pairs a verifier with its last result and, for groups, its member wrappers. Ordering,
	 * equality and hash all use the lowercase name, so two verifiers named "Disk" and "disk" are
	 * equal.
	 */
	public static class VerifierWrapper implements Comparable{
		Verifier verifier;
		VerifierResult result;
		List childs = new ArrayList();
		public VerifierWrapper(Verifier verifier, VerifierResult result) {
			this.verifier = verifier;
			this.result = result;
		}
		@Override
		public int compareTo(Object o) {
			VerifierWrapper otherWrapper = (VerifierWrapper)o;
			return verifier.getName().toLowerCase().compareTo(otherWrapper.verifier.getName().toLowerCase());
		}
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof VerifierWrapper)) return false;
			VerifierWrapper otherWrapper = (VerifierWrapper)o;
			return verifier.getName().toLowerCase().equals(otherWrapper.verifier.getName().toLowerCase());
		}
		@Override
		public int hashCode() {
			return verifier.getName().toLowerCase().hashCode();
		}
	}
	
	// --------------------- DECIDE WHAT MONITORS WE NEED TO SHOW ------------------- //
	public void addMonitorId(String monitorId) {
		// The set is created on first use, and adding the same id again leaves it unchanged.
		if (includeSet == null) {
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
