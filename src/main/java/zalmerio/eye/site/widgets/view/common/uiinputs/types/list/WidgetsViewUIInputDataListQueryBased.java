/*
 * A list UI input whose entries come from running a search query through the widget data manager,
 * on behalf of the gadget passed in extData. Settings are read from and written to XML attributes
 * and JSON. Setting a query through admin JSON reparses it to rebuild input dependencies and the
 * missing-keys flag. resolveDependencies substitutes values from other UI inputs into the query.
 * getListEntries0 adjusts the gadget's WidgetDataRequest, fetches the result grid and turns each
 * row into a value/display entry, optionally preceded by an "All" entry.
 * updatePortalGadgetAdminRequest describes the table gadget that backs this input.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.manager.PortalGadgetAdminRequest;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfo;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsViewHelper;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputDependency;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.XMLUtil;

public class WidgetsViewUIInputDataListQueryBased extends WidgetsViewUIInputDataList {

	
	/**
	 * Type identifier returned by getType for this kind of list input.
	 */
	public static final String TYPE_LIST_QUERY_BASED  = "listQueryBased";
	
	public static final String ATT_INCLUDE_ALL_RESULTS_ENTRY ="includeAllResultsEntry";
	public static final String ATT_REUSE_SEARCH_TIME ="reuseSearchTime";
	
	public static final String ATT_QUERY ="query";
	
	protected String query = "";
	protected boolean includeAllResultsEntry = true;
	/**
	 * -1 means no explicit reuse time; getListEntries0 then sends -2 when the request has a gadget
	 * id, and no reuse parameter otherwise.
	 */
	protected long reuseSearchTime = -1L;
	
	public WidgetsViewUIInputDataListQueryBased() {
		super();
	}
	
	public String getType() {
		return TYPE_LIST_QUERY_BASED;
	}
	
	/**
	 * The base settings are applied first. Each attribute falls back to the field's current value,
	 * so a missing attribute keeps the default: empty query, the "All" entry included, and a reuse
	 * time of -1.
	 */
	public void setConfiguration(Element element, AppInitRequest initRequest) {
		super.setConfiguration(element, initRequest);
		setQuery(XMLUtil.getAttribute(element, ATT_QUERY, this.query));
		setIncludeAllResultsEntry(XMLUtil.getAttribute(element, ATT_INCLUDE_ALL_RESULTS_ENTRY, this.includeAllResultsEntry));
		setReuseSearchTime(XMLUtil.getAttribute(element, ATT_REUSE_SEARCH_TIME, this.reuseSearchTime));
	}

	/**
	 * Parses the query only to find the input keys it refers to, with no user context and with
	 * error writing suppressed. Each key found becomes a dependency. A null parse response leaves
	 * the dependencies and hasMissingKeys unchanged.
	 */
	protected void updateInputDependencies() {
		if (this.query != null && this.query.trim().length() > 0) {
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(null, query);
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);
			parseRequest.setInoreWriteError(true);
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
			if (response != null) {
				InputQueryInfoResponse res = response.getComplexQuery().getInputsResponse();
				if (res != null) {
					if (res.getAllKeys() != null && res.getAllKeys().size() > 0) {
						Map<String, InputQueryInfo> allKeys = res.getAllKeys();
						Iterator<Map.Entry<String, InputQueryInfo>> it = null;
						Map.Entry<String, InputQueryInfo> entry = null;
						it = allKeys.entrySet().iterator();
						WidgetsViewUIInputDependency dependency = null;
						while (it.hasNext()) {
							entry = it.next();
							dependency = new WidgetsViewUIInputDependency();
							dependency.setKey(entry.getKey());
							addInputDependency(dependency);
						}
					}
					// The parser listing keys it could not resolve marks this input as having
					// missing keys, which toJsonObject reports to the client.
					if (res.getMissingKeys() != null && res.getMissingKeys().size() > 0) {
						hasMissingKeys = true;
					} else {
						hasMissingKeys = false;
					}
				}
			}
		} else {
			// A blank or null query depends on nothing, so the dependencies are cleared and the
			// missing-keys flag is reset.
			setInputDependencies(null);
			hasMissingKeys = false;
		}
	}
	
	/**
	 * Finds the inputs this one depends on, first through getDependenciesUiInputs and otherwise
	 * from the "dependenciesUiInputs" entry of extData. It then parses the query with their
	 * values. A non-empty updated query overwrites the query field, so getQuery, getConfiguration
	 * and toJsonObject afterwards see the substituted text. Nothing changes when extData is null,
	 * no dependency inputs are found, or the parse returns null.
	 */
	protected void resolveDependencies(HashMap<String, Object> extData) {
		if (extData != null) {
			WidgetsViewUIInputs dependenciesUiInputs = getDependenciesUiInputs(extData);
			if (dependenciesUiInputs == null) {
				dependenciesUiInputs = (WidgetsViewUIInputs) extData.get("dependenciesUiInputs");
			}
			if (dependenciesUiInputs != null) {
				SearchQueryParseRequest parseRequest = new SearchQueryParseRequest((UserContext) extData.get("userContext"), query
						);
				WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest, dependenciesUiInputs);
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
				if (response != null) {
					if (response.getUpdatedQuery() != null && response.getUpdatedQuery().length() > 0) {
						query = response.getUpdatedQuery();
					}
					InputQueryInfoResponse res = response.getComplexQuery().getInputsResponse();
					if (res != null && res.getMissingKeys() != null && res.getMissingKeys().size() > 0) {
						hasMissingKeys = true;
					} else {
						hasMissingKeys = false;
					}
				}
			}
		}
	}
	
	/**
	 * Writes the same attributes that setConfiguration reads; the query attribute is left out when
	 * the query is null.
	 */
	public Element getConfiguration(Document doc) {
		Element element = super.getConfiguration(doc);
		if (this.query != null) {
			element.setAttribute(ATT_QUERY, query);
		}
		element.setAttribute(ATT_INCLUDE_ALL_RESULTS_ENTRY, String.valueOf(includeAllResultsEntry));
		element.setAttribute(ATT_REUSE_SEARCH_TIME, String.valueOf(getReuseSearchTime()));
		return element;
	}
	
	/**
	 * Besides the stored settings, the JSON carries the runtime flags: hasMissingKeys from the
	 * last parse, and notReady, which getListEntries0 sets when the data response reports error
	 * type 2.
	 */
	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		JSONObject obj = super.toJsonObject(extData);
		if (obj != null) {
			if (this.query != null) {
				obj.put(ATT_QUERY, query);
			}
			obj.put(ATT_INCLUDE_ALL_RESULTS_ENTRY, includeAllResultsEntry);
			obj.put(ATT_REUSE_SEARCH_TIME, getReuseSearchTime());
			obj.put("hasMissingKeys", hasMissingKeys);
			obj.put("notReady", notReady);
		}
		return obj;
	}
	
	/**
	 * A missing query key leaves the query and its dependencies as they are. A missing
	 * includeAllResultsEntry key resets the flag to true rather than keeping the current value. A
	 * missing reuse time keeps the current value. The casts expect a Boolean and a Long, which is
	 * how json-simple parses booleans and integers.
	 */
	public void updateAdminFromJsonObject(JSONObject jsonObject) {
		String query = jsonObject.containsKey(ATT_QUERY) ? (String) jsonObject.get(ATT_QUERY) : null;
		
		if (query != null) {
			setQuery(query);
			updateInputDependencies();
		}
		
		boolean includeAllResultsEntry = jsonObject.containsKey(ATT_INCLUDE_ALL_RESULTS_ENTRY) ? ((Boolean) jsonObject.get(ATT_INCLUDE_ALL_RESULTS_ENTRY)).booleanValue() : true;
		setIncludeAllResultsEntry(includeAllResultsEntry);
		setReuseSearchTime(jsonObject.containsKey(ATT_REUSE_SEARCH_TIME) ? ((Long) jsonObject.get(ATT_REUSE_SEARCH_TIME)).longValue() : getReuseSearchTime());
	}
	
	protected boolean isForceTruncateList() {return true;}
	
	/**
	 * Returns an empty list, with no "All" entry, when extData has no gadget. Otherwise it
	 * modifies the gadget's own WidgetDataRequest in place before asking the widgets data manager
	 * for data.
	 */
	protected List<ListEntry> getListEntries0(HashMap<String, Object> extData) {
		List<ListEntry> listEntries = new ArrayList<ListEntry>();
		boolean skippedEmptyEntry = false;
		
		PortalGadget gadget = null;
		if (extData != null) {
			gadget = (PortalGadget) extData.get("gadget");
		}
		if (gadget == null) return listEntries;
		
		WidgetDataRequest widgetDataRequest = gadget.getWidgetDataRequest();
		
		if (widgetDataRequest != null) {
			// For cacheable inputs, a supplied dateFilter becomes the user data filter, keyed
			// "date:<timeRange>:" when a time range is also given. With no dateFilter, only the
			// range "fixed#allData" sets a filter, using an empty DateFilter; for example, it gets
			// the key "date:fixed#allData:".
			if (isCacheable() && extData != null && (extData.containsKey("dateFilter") || extData.containsKey("timeRange")) ) {
				DateFilter df = (DateFilter) extData.get("dateFilter");
				if (df != null) {
					WidgetDataFilter dataFilter = new WidgetDataFilter();
					dataFilter.setDateFilter(df);
					if (extData.containsKey("timeRange")) {
						String timeRange = (String) extData.get("timeRange"); 
						if (timeRange != null) {
							String key = "date:" + timeRange + ":";
							dataFilter.setKey(key);
						}
					}
					widgetDataRequest.setUserDataFilter(dataFilter);
				} else if (extData.containsKey("timeRange")) {
					WidgetDataFilter dataFilter = new WidgetDataFilter();
					String timeRange = (String) extData.get("timeRange");
					String allDateTimeRange = "fixed#allData";
					if (timeRange != null && timeRange.equals(allDateTimeRange)) {
						DateFilter allDateFilter = new DateFilter();
						dataFilter.setDateFilter(allDateFilter);
						String key = "date:" + timeRange + ":";
						dataFilter.setKey(key);
						widgetDataRequest.setUserDataFilter(dataFilter);
					}
				}
			}
			
			// When no date filter is set yet, the request's xplg_timeRange parameter is used, with
			// "default" first resolved to the gadget's actual range. Only a range containing
			// "live" at an index above 0 gets a live date filter. If building it fails, the error
			// is logged and the request goes on without one.
			if (widgetDataRequest.getDataFilter() == null || widgetDataRequest.getDataFilter().getDateFilter() == null) {
				String timeRangeRequest = widgetDataRequest.getParam("xplg_timeRange");
				if (timeRangeRequest != null && timeRangeRequest.equals("default")) {
					timeRangeRequest = WidgetsDataHelper.getGadgetActualTimeRange(timeRangeRequest, widgetDataRequest);
				}
				if (timeRangeRequest != null && timeRangeRequest.indexOf("live") > 0) {
					try {
						DateFilter dateFilter = GadgetsHelper.getDateFilterFromTimeRange(null, null, timeRangeRequest, 0L);
						WidgetDataFilter dataFilter = new WidgetDataFilter();
						dataFilter.setDateFilter(dateFilter);
						widgetDataRequest.setUserDataFilter(dataFilter);
					} catch (Exception e) {
						log.error("Failed to create live date filter from time range " + timeRangeRequest, e);
					}
				}
			}
			
			// A unique register id is made from the gadget id and the current milliseconds, such
			// as "<gadgetId>_<millis>". A user data filter keyed "uiInput:" is created only when
			// none was set above.
			if (extData != null && extData.containsKey("useRegisterId") ) {
				widgetDataRequest.setRegisterId(gadget.getId() + "_" + System.currentTimeMillis());
				WidgetDataFilter dataFilter = widgetDataRequest.getUserDataFilter();
				if (dataFilter == null) {
					dataFilter = new WidgetDataFilter();
					String key = "uiInput:";
					dataFilter.setKey(key);
					widgetDataRequest.setUserDataFilter(dataFilter);
				}
			}
			
			if (getReuseSearchTime() != -1) {
				widgetDataRequest.addParam("xplg_reuseSearchTime", String.valueOf(getReuseSearchTime()));
			} else if (widgetDataRequest.getGadgetId() != null && widgetDataRequest.getGadgetId().length() > 0 ) {
				widgetDataRequest.addParam("xplg_reuseSearchTime", String.valueOf(-2));
			}
			
			// extData cannot be null here, because the gadget was read from it. A missing isUI
			// entry counts as false.
			boolean isUI = extData.containsKey("isUI") && ((Boolean) extData.get("isUI")).booleanValue();
			widgetDataRequest.setUi(isUI);
			WidgetDataResponse widgetDataResponse = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetData(widgetDataRequest);
			if (widgetDataResponse != null) {
				int errorType = widgetDataResponse.getErrorType();
				// Error type 2 marks the input as not ready, but any data object returned is still
				// read.
				if (errorType == 2) {
					notReady = true;
				} 
				Object widgetDataObj = widgetDataResponse.getDataObject();
				if (widgetDataObj instanceof GridTableModel) {
					GridTableModel tableModel = (GridTableModel) widgetDataObj;
					JSONObject contentObj = WidgetsViewHelper.getGadgetContentTableJson(widgetDataRequest, widgetDataResponse, tableModel, gadget);
					if (contentObj != null) {
						JSONObject gridOptionsObj = (JSONObject) contentObj.get("gridOptions");
						if (gridOptionsObj != null) {
							JSONArray columnDefsArr = (JSONArray) gridOptionsObj.get("columnDefs");
							JSONArray dataArr = (JSONArray) gridOptionsObj.get("data");
							
							if (columnDefsArr != null && dataArr != null) {
								// the first two columns with a display name supply the value and the display value
								boolean foundListColumns = false;
								// Holds the indices of the first two column definitions that have
								// a non-blank display name, or -1 for a slot with no such column.
								// For example, display names "", "host", "", "count" give {1, 3}.
								int[] listColumnIndices = {-1, -1};
								int index = 0;
								for (int i = 0; i < columnDefsArr.size() && foundListColumns == false; i++) {
									JSONObject columnDefObj = (JSONObject) columnDefsArr.get(i);
									String displayName = (String) columnDefObj.get("displayName");
									if (displayName != null && displayName.trim().length() > 0) {
										listColumnIndices[index++] = i;
										if (index >= listColumnIndices.length) {
											foundListColumns = true;
										}
									}
								}
								for (int i = 0; i < dataArr.size(); i++) {
									JSONArray tableRowArr = (JSONArray) dataArr.get(i);
									JSONObject columnObj = null;
									String value = null;
									String displayValue = null;
									// A one-cell row takes its value from that cell, whatever the
									// column definitions say.
									if (tableRowArr.size() == 1) {
										columnObj = (JSONObject) tableRowArr.get(0);
										value = (String) columnObj.get("value");
									} else if (tableRowArr.size() == 2) {
										for (int j = 0; j < tableRowArr.size(); j++) {
											if (listColumnIndices[j] == -1) continue;
											columnObj = (JSONObject) tableRowArr.get(j);
											String tmp = (String) columnObj.get("value");
											if (tmp != null) {
												if (value == null) {
													value = tmp;	
												} else {
													if (displayValue == null) {
														displayValue = tmp;
													}
												}
											}
										}
									} else {
										// Wider rows take only the cells whose index matches the
										// next expected list column. With {1, 3} and a four-cell
										// row, cell 1 gives the value and cell 3 the display
										// value. The index counter is reused from the column scan.
										index = 0;
										for (int j = 0; j < tableRowArr.size() && index < listColumnIndices.length; j++) {
											if (listColumnIndices[index] == -1 || listColumnIndices[index] != j) continue;
											columnObj = (JSONObject) tableRowArr.get(j);
											String tmp = (String) columnObj.get("value");
											if (tmp != null) {
												if (value == null) {
													value = tmp;	
												} else {
													if (displayValue == null) {
														displayValue = tmp;
													}
												}
											}
											index++;
										}
									}
								
									// Rows with only one usable cell show their value as the
									// display text.
									if (displayValue == null && value != null) {
										displayValue = value;
									}
									if (value != null) {
										// The literal value "NULL" is not listed as an entry. It
										// is still recorded, so the "All" entry appears even when
										// it was the only row.
										if (value.equals("NULL")) {
											skippedEmptyEntry = true;
										} else {
											ListEntry entry = new ListEntry(value, displayValue);
											listEntries.add(entry);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The "All" entry, with an empty value, goes first only for single-select inputs with
		// includeAllResultsEntry set, and only when at least one row produced a value.
		if ( (listEntries.size() > 0 || skippedEmptyEntry) && !isMultiSelect() && isIncludeAllResultsEntry() ) {
			ListEntry entry = new ListEntry("", "All", true);
			listEntries.add(0, entry);
		}
		
		updateWithStaticListMap(listEntries);
		
		return listEntries;
	}
	
	public boolean isGadgetable() {
		return true;
	}
	
	public boolean isDynamic() {return false;}

	/**
	 * Returns -1 when extData, the gadget or the system widgets data cache is missing. Otherwise
	 * it returns the gadget's last update time as recorded in that cache.
	 */
	public long getLastModified(HashMap<String, Object> extData) {
		long lastModified = -1;
		if (extData != null) {
			PortalGadget gadget = (PortalGadget) extData.get("gadget");
			if (gadget != null) {
				WidgetsDataCache systemWidgetsDataCache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getSystemWidgetsDataCache();
				if (systemWidgetsDataCache != null) {
					lastModified = UserAppsManagerHelper.getGadgetLastUpdateTime(gadget, systemWidgetsDataCache);
				}
			}
		}
		return lastModified;
	}
	
	/**
	 * Turns the admin request into a "table" gadget whose user preferences are a JSON array of
	 * name/value/dataType/required objects. The search query is this input's query. The time range
	 * "default" is the value that getListEntries0 later resolves through WidgetsDataHelper.
	 */
	public void updatePortalGadgetAdminRequest(PortalGadgetAdminRequest adminRequest) {
		
		// Caps the records the backing table returns, from a configuration property that defaults
		// to 1000.
		int maxEntriesToReturn = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("apps.dashboard.uiInputs.list.queryBased.maxEntriesToReturn", 1000);
		
		adminRequest.setGadgetType("table");
		
		JSONArray arr = new JSONArray();
		
		JSONObject titleObj = new JSONObject();
		titleObj.put("name", "xplg_title");
		titleObj.put("value", "Search Result Table");
		titleObj.put("dataType", "string");
		titleObj.put("required", "true");
		arr.add(titleObj);
		
		JSONObject searchQueryObj = new JSONObject();
		searchQueryObj.put("name", "xplg_searchQuery");
		searchQueryObj.put("value", getQuery());
		searchQueryObj.put("dataType", "query");
		searchQueryObj.put("required", "true");
		arr.add(searchQueryObj);
		
		JSONObject timeRangeObj = new JSONObject();
		timeRangeObj.put("name", "xplg_timeRange");
		timeRangeObj.put("value", "default");
		timeRangeObj.put("dataType", "time");
		timeRangeObj.put("required", "true");
		arr.add(timeRangeObj);
		
		JSONObject columnNamesObj = new JSONObject();
		columnNamesObj.put("name", "xplg_columnNames");
		columnNamesObj.put("value", "");
		columnNamesObj.put("dataType", "string");
		columnNamesObj.put("required", "false");
		arr.add(columnNamesObj);
		
		JSONObject resultTypeObj = new JSONObject();
		resultTypeObj.put("name", "xplg_resultType");
		resultTypeObj.put("value", "tableOrEvents");
		resultTypeObj.put("dataType", "hidden");
		resultTypeObj.put("required", "true");
		arr.add(resultTypeObj);
		
		JSONObject maxNumOfRecordsObj = new JSONObject();
		maxNumOfRecordsObj.put("name", "xplg_maxNumOfRecords");
		maxNumOfRecordsObj.put("value", String.valueOf(maxEntriesToReturn));
		maxNumOfRecordsObj.put("dataType", "enum");
		maxNumOfRecordsObj.put("required", "true");
		arr.add(maxNumOfRecordsObj);
		
		JSONObject viewTypeObj = new JSONObject();
		viewTypeObj.put("name", "xplg_viewType");
		viewTypeObj.put("value", "table");
		viewTypeObj.put("dataType", "hidden");
		viewTypeObj.put("required", "false");
		arr.add(viewTypeObj);
		
		adminRequest.setUserPrefs(arr.toJSONString());
		
	}

	public Object clone() {
		WidgetsViewUIInputDataListQueryBased result = (WidgetsViewUIInputDataListQueryBased) super.clone();
		return result;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public boolean isIncludeAllResultsEntry() {
		return includeAllResultsEntry;
	}

	public void setIncludeAllResultsEntry(boolean includeAllResultsEntry) {
		this.includeAllResultsEntry = includeAllResultsEntry;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		
		buffer.append(", query=");
		buffer.append(query);
	
		buffer.append(", ");
		buffer.append(ATT_INCLUDE_ALL_RESULTS_ENTRY);
		buffer.append("=");
		buffer.append(String.valueOf(includeAllResultsEntry));
		
		return buffer.toString();
	}

	public long getReuseSearchTime() {
		return reuseSearchTime;
	}

	public void setReuseSearchTime(long reuseSearchTime) {
		this.reuseSearchTime = reuseSearchTime;
	}
}
