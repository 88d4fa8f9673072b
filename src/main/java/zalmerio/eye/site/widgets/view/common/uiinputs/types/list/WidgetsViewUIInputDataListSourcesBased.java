/*
 * Builds a selectable list of sources (logs, folders, apptags, servers, log types or systems) for
 * a widget view input, driven by a configured sources query. setSourcesQuery splits that query at
 * the first "|" into a source selection part (simpleSourcesQuery) and an optional display part,
 * from which value and label formats are parsed. getSourcesQueryRequest normalises the selection
 * part into a search request and can reject it when input keys are unresolved. getListEntries0
 * runs the request and turns the returned sources into formatted, de-duplicated entries.
 * updateInputDependencies and resolveDependencies link the query to other inputs and maintain the
 * inherited hasMissingKeys flag. Configuration round-trips through XML attributes and JSON.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.manager.AppsManagerHelper;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfo;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.SearchUtil.SourcesQueryRequest;
import zalmerio.eye.search.SearchUtil.SourcesQueryResponse;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.ext.ExtComplexQueryParser;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputDependency;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;

public class WidgetsViewUIInputDataListSourcesBased extends WidgetsViewUIInputDataList {
	private static final Logger log = Logger
			.getLogger(WidgetsViewUIInputDataListSourcesBased.class);

	public final static String TYPE_LIST_SOURCES_BASED = "listSourcesBased";

	/**
	 * Attribute names used both as XML attribute names and as JSON keys, so the two formats stay
	 * in step.
	 */
	public final static String ATT_SOURCES_TYPE = "sourcesType";
	public final static String ATT_SOURCES_QUERY = "sourcesQuery";
	public final static String ATT_INCLUDE_ALL_SOURCES_ENTRY = "includeAllSourcesEntry";
	public final static String ATT_USE_APPTAG_META = "useAppTagMeta";
 
	public final static String ATT_SOURCES_DISPLAY_MODE = "sourcesDisplayMode";
	public final static String ATT_SOURCES_DISPLAY_MODE_EXT_DATA = "sourcesDisplayModeExtData";
 
	/**
	 * Each sources type is mapped to a value prefix by getSourcesTypePrefix and to a label by
	 * getSourcesTypeDisplay; an unlisted type gets an empty prefix and label.
	 */
	public final static String SOURCES_TYPE_LOGS = "logs";
	public final static String SOURCES_TYPE_FOLDERS = "folders";
	public final static String SOURCES_TYPE_APPTAGS = "apptags";
	public final static String SOURCES_TYPE_SERVERS = "servers";
	public final static String SOURCES_TYPE_LOG_TYPES = "logtypes";
	public final static String SOURCES_SYSTEMS = "systems";

	/**
	 * Only PATH changes how entries are built, and only for logs and folders; any other mode falls
	 * through to the plain per-source list.
	 */
	public final static String SOURCES_DISPLAY_MODE_NAME = "name";
	public final static String SOURCES_DISPLAY_MODE_PATH = "path";
	
	protected String sourcesType = "";
	/**
	 * sourcesQuery holds the full text, including any "|" display part; simpleSourcesQuery is the
	 * part before the bar and complexSourcesQuery the part after it, or null when there is no bar.
	 */
	protected String sourcesQuery = "";
	protected String simpleSourcesQuery = "";
	protected String complexSourcesQuery = "";
	/**
	 * Set only by setSourcesQuery from columns named "label" and "value"; null means the raw
	 * source text is used unchanged.
	 */
	protected SearchDataFormat labelFormat = null;
	protected SearchDataFormat valueFormat = null;
	protected boolean includeAllSourcesEntry = true;
	/**
	 * With the apptags type this switches list building to the metadata manager, and it hides the
	 * query from non-admin JSON output.
	 */
	protected boolean useAppTagMeta = false;
 
	protected String sourcesDisplayMode = "";
	protected String sourcesDisplayModeExtData = "";
	
	@Override
	public String getType() {
		return TYPE_LIST_SOURCES_BASED;
	}

	
	@Override
	public void setConfiguration(Element element, AppInitRequest initRequest) {
		// Attribute defaults are the current field values, so an absent attribute keeps the
		// field's existing value; the query goes through setSourcesQuery so its formats are
		// reparsed.
		super.setConfiguration(element, initRequest);
		setSourcesType(XMLUtil.getAttribute(element, ATT_SOURCES_TYPE,
				sourcesType));
		setSourcesQuery(XMLUtil.getAttribute(element, ATT_SOURCES_QUERY,
				sourcesQuery));
		setIncludeAllSourcesEntry(XMLUtil.getAttribute(element,
				ATT_INCLUDE_ALL_SOURCES_ENTRY, includeAllSourcesEntry));
		setUseAppTagMeta(XMLUtil.getAttribute(element, ATT_USE_APPTAG_META, useAppTagMeta));
		 
		// Display mode is read only for logs and folders, and defaults to "name" when the
		// attribute is missing.
		if(sourcesType!= null && (sourcesType.equals(SOURCES_TYPE_LOGS) || sourcesType.equals(SOURCES_TYPE_FOLDERS))) {
			setSourcesDisplayMode(XMLUtil.getAttribute(element, ATT_SOURCES_DISPLAY_MODE, SOURCES_DISPLAY_MODE_NAME));
			setSourcesDisplayModeExtData(XMLUtil.getAttribute(element, ATT_SOURCES_DISPLAY_MODE_EXT_DATA, sourcesDisplayModeExtData));			
			
		}	
	 
	}

	
	@Override
	protected void updateInputDependencies() {
		if (this.sourcesQuery != null && this.sourcesQuery.trim().length() > 0) {
			HashMap<String, Object> extData = new HashMap<String, Object>();
			// Disables the missing-key check in getSourcesQueryRequest, so the request is built
			// even when keys are unresolved, since those keys are exactly what this method needs
			// to find.
			extData.put("checkMissingKeys", false);
			SourcesQueryRequest sourcesQueryRequest = getSourcesQueryRequest(extData);
			if (sourcesQueryRequest != null) {
				String query = sourcesQueryRequest.getSourcesQuery();
				if (query != null) {
					// Parsed with no user context; the parse is used only to collect key names,
					// not to run a search.
					SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(
							null, query);
					InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
					parseRequest.setInputRequest(inputRequest);
					SearchQueryParseResponse response = SearchUtil
							.getSearchQueryParseResponse(parseRequest);
					if (response != null) {
						InputQueryInfoResponse res = response
								.getComplexQuery().getInputsResponse();
						if (res != null) {
							if (res.getAllKeys() != null
									&& res.getAllKeys().size() > 0) {
								Map<String, InputQueryInfo> allKeys = res
										.getAllKeys();
								Map.Entry<String, InputQueryInfo> entry = null;
								for (Iterator<Map.Entry<String, InputQueryInfo>> it = allKeys
										.entrySet().iterator(); it
										.hasNext();) {
									entry = it.next();
									WidgetsViewUIInputDependency dependency = new WidgetsViewUIInputDependency();
									String key = entry.getKey();
									dependency.setKey(key);
									addInputDependency(dependency);
								}
							}
							if (res.getMissingKeys() != null
									&& res.getMissingKeys().size() > 0) {
								// This branch only raises the flag; it never sets it back to
								// false, so an earlier true value remains.
								hasMissingKeys = true;

							}
						}
					}
				}
			}
		} else {
			// An empty or blank query drops every dependency and clears the flag.
			setInputDependencies(null);
			hasMissingKeys = false;
		}
	}

	
	@Override
	protected void resolveDependencies(HashMap<String, Object> extData) {
		if (extData != null) {
			WidgetsViewUIInputs dependenciesUiInputs = this
					.getDependenciesUiInputs(extData);
			if (dependenciesUiInputs == null) {
				dependenciesUiInputs = (WidgetsViewUIInputs) extData
						.get("dependenciesUiInputs");
			}
			if (dependenciesUiInputs != null) {
				// These flags are written into the caller's map, so they remain there after this
				// call; they make getSourcesQueryRequest return null while keys are still
				// unresolved and skip the app and dashboard rewrite.
				extData.put("allowMissingKeys", false);
				extData.put("updateSearchQueryBySources", false);
				SourcesQueryRequest sourcesQueryRequest = getSourcesQueryRequest(extData);
				if (sourcesQueryRequest != null) {
					String query = sourcesQueryRequest.getSourcesQuery();
					
 
					// Parsed again, this time with the user context and the dependency inputs
					// applied to the input request, so the response carries the resolved query.
					SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(
							(UserContext) extData.get("userContext"), query);
					WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(
							parseRequest, dependenciesUiInputs);
					SearchQueryParseResponse response = SearchUtil
							.getSearchQueryParseResponse(parseRequest);
					if (response != null) {
						if (response.getUpdatedQuery() != null
								&& response.getUpdatedQuery().length() > 0) {
							String updatedQuery = response.getUpdatedQuery();
 
							// strip the "(* in ... in *)" wrapper added around the sources part
							if (updatedQuery.toLowerCase().startsWith(
									"(* in ")) {
								// Worked example: "(* in log.a in *)" loses its first six and last
								// characters to give "log.a in *", then the trailing " in *" is
								// cut, leaving "log.a".
								updatedQuery = updatedQuery.substring(6,
										updatedQuery.length() - 1);
								if (updatedQuery.toLowerCase().endsWith(" in *"))
									updatedQuery = updatedQuery.substring(0,
											updatedQuery.length() - 5);
							}
							// Later requests read simpleSourcesQuery, so they now use the resolved
							// text. sourcesQuery is rebuilt only when a display part exists;
							// otherwise it keeps its earlier text.
							this.simpleSourcesQuery = updatedQuery;
							if (complexSourcesQuery != null
									&& complexSourcesQuery.length() > 0) {
								this.sourcesQuery = simpleSourcesQuery + "|"
										+ complexSourcesQuery;
							}

						}
						// Unlike updateInputDependencies, this branch both sets and clears the
						// flag.
						InputQueryInfoResponse res = response
								.getComplexQuery().getInputsResponse();
						if (res != null && res.getMissingKeys() != null
								&& res.getMissingKeys().size() > 0) {
							hasMissingKeys = true;
						} else {
							hasMissingKeys = false;
						}
					}
				}
			}
		}
	}


	@Override
	public Element getConfiguration(Document doc) {
		// Null fields are left out; the display mode attributes are written only for logs and
		// folders, matching setConfiguration.
		Element element = super.getConfiguration(doc);
		if (sourcesType != null) {
			element.setAttribute(ATT_SOURCES_TYPE, sourcesType);
		}
		if (sourcesQuery != null) {
			element.setAttribute(ATT_SOURCES_QUERY, sourcesQuery);
		}
		element.setAttribute(ATT_INCLUDE_ALL_SOURCES_ENTRY,
				String.valueOf(includeAllSourcesEntry));
		element.setAttribute(ATT_USE_APPTAG_META, String.valueOf(useAppTagMeta));
		 
		if(sourcesType!= null && (sourcesType.equals(SOURCES_TYPE_LOGS) || sourcesType.equals(SOURCES_TYPE_FOLDERS))) {
			if(sourcesDisplayMode != null) {
				element.setAttribute(ATT_SOURCES_DISPLAY_MODE, sourcesDisplayMode);
			}
			
			if(sourcesDisplayModeExtData != null) {
				element.setAttribute(ATT_SOURCES_DISPLAY_MODE_EXT_DATA, sourcesDisplayModeExtData);
			}
		}
	 
		return element;
	}

	@Override
	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		JSONObject obj = super.toJsonObject(extData);
		if (obj != null) {
			if (this.sourcesType != null) {
				obj.put(ATT_SOURCES_TYPE, this.sourcesType);
			}
			// The query is emitted unless apptag metadata is on; in that case it appears only when
			// extData holds Boolean.TRUE under "isAdmin".
			if (sourcesQuery != null
					&& (!isUseAppTagMeta() || (extData != null && Boolean.TRUE.equals(extData.get("isAdmin"))))) {
				// admin should still be able to see the query
				obj.put(ATT_SOURCES_QUERY, this.sourcesQuery);
			}

			obj.put(ATT_INCLUDE_ALL_SOURCES_ENTRY, this.includeAllSourcesEntry);
			obj.put(ATT_USE_APPTAG_META, this.useAppTagMeta);
			
			if(sourcesType!= null && (sourcesType.equals(SOURCES_TYPE_LOGS) || sourcesType.equals(SOURCES_TYPE_FOLDERS))) {
				if(sourcesDisplayMode != null) {
					obj.put(ATT_SOURCES_DISPLAY_MODE, sourcesDisplayMode);
				}
				
				if(sourcesDisplayModeExtData != null) {
					obj.put(ATT_SOURCES_DISPLAY_MODE_EXT_DATA, sourcesDisplayModeExtData);
				}
			}			
			// Exposes the missing-key state computed by the dependency methods.
			obj.put("hasMissingKeys", hasMissingKeys);
		}
		return obj;
	}

	@Override
	public void updateFromJsonObject(JSONObject jsonObject,
			boolean isAdminOperation, HashMap<String, Object> extData) {
		// For non-admin updates only the query can change, and only to a non-blank value; a blank
		// or absent query keeps the current one.
		super.updateFromJsonObject(jsonObject, isAdminOperation, extData);
		String sourcesQuery = jsonObject.containsKey(ATT_SOURCES_QUERY) ? (String) jsonObject
				.get(ATT_SOURCES_QUERY) : null;
		if (sourcesQuery != null && sourcesQuery.trim().length() > 0) {
			setSourcesQuery(sourcesQuery);
		}
	}

	@Override
	public void updateAdminFromJsonObject(JSONObject jsonObject) {
		// The local variable shadows the field, so the display mode block below tests the type
		// sent in the JSON. When the JSON has no type, the display mode is not read, even if the
		// stored type is logs or folders.
		String sourcesType = jsonObject.containsKey(ATT_SOURCES_TYPE) ? (String) jsonObject
				.get(ATT_SOURCES_TYPE) : null;
		if (sourcesType != null) {
			setSourcesType(sourcesType);
		}

		String sourcesQuery = jsonObject.containsKey(ATT_SOURCES_QUERY) ? (String) jsonObject
				.get(ATT_SOURCES_QUERY) : null;
		if (sourcesQuery != null) {
			setSourcesQuery(sourcesQuery);
		}

		// Absent boolean keys reset the flags to their defaults (true and false) instead of
		// keeping the current values.
		boolean includeAllSourcesEntry = jsonObject
				.containsKey(ATT_INCLUDE_ALL_SOURCES_ENTRY) ? ((Boolean) jsonObject
				.get(ATT_INCLUDE_ALL_SOURCES_ENTRY)).booleanValue() : true;
		setIncludeAllSourcesEntry(includeAllSourcesEntry);
		boolean useAppTagMeta = jsonObject
				.containsKey(ATT_USE_APPTAG_META) ? ((Boolean) jsonObject
				.get(ATT_USE_APPTAG_META)).booleanValue() : false;
		setUseAppTagMeta(useAppTagMeta);
		 
		if(sourcesType!= null && (sourcesType.equals(SOURCES_TYPE_LOGS) || sourcesType.equals(SOURCES_TYPE_FOLDERS))) {
			String sourcesDisplayMode = jsonObject.containsKey(ATT_SOURCES_DISPLAY_MODE) ? (String) jsonObject.get(ATT_SOURCES_DISPLAY_MODE) : null;
			if (sourcesDisplayMode != null) {
				setSourcesDisplayMode(sourcesDisplayMode);
			}	
			
			String sourcesDisplayModeExtData = jsonObject.containsKey(ATT_SOURCES_DISPLAY_MODE_EXT_DATA) ? (String) jsonObject.get(ATT_SOURCES_DISPLAY_MODE_EXT_DATA) : null;						 
			if (sourcesDisplayModeExtData != null) {
				setSourcesDisplayModeExtData(sourcesDisplayModeExtData);
			}	
			
		}		
	 
		// Recomputed after every admin update, since the query or type may have changed.
		updateInputDependencies();
	}
	
	@Override
	protected boolean isForceTruncateList(){
		return true;
	}
	
	@Override
	protected List<ListEntry> getListEntries0(
			HashMap<String, Object> extData) {
		List<ListEntry> listEntries = new ArrayList<ListEntry>();
		if (extData == null) {
			// A fresh map is needed here because the allowMissingKeys flag below must be stored
			// somewhere.
			extData = new HashMap<>();
		}
		// With missing keys disallowed, a query with unresolved inputs yields a null request and
		// so no entries.
		extData.put("allowMissingKeys", false);
		SourcesQueryRequest sourcesQueryRequest = getSourcesQueryRequest(extData);
 
		// Paired with updateWithStaticListMap at the end of the method, which runs on every path,
		// including the exception path.
		createStaticReuseMap();
		
		// Collects labels already used, so that formatted labels which come out empty or repeated
		// are skipped.
		Set<String> labelsSet = new HashSet<String>();
		if (sourcesQueryRequest != null) {
			SourcesQueryResponse sourcesQueryResponse = null;
			try {
				// The metadata manager is used only for apptags with useAppTagMeta set; every
				// other case goes through SearchUtil.
				if(sourcesType!= null && sourcesType.equals(SOURCES_TYPE_APPTAGS) && useAppTagMeta) {
					UserContext userContext = null;
					if(extData != null) {
						userContext = (UserContext) extData.get("userContext");
					}
				  sourcesQueryResponse=	SiteManagment.getInstance().getMetaDataMgr().getMetadatasListFromInputQuery(sourcesQueryRequest, userContext);						
				} else {
				  sourcesQueryResponse = SearchUtil
						.getSourcesQueryResponse(sourcesQueryRequest);
				}
				if (sourcesType != null && sourcesQueryResponse != null
						&& !sourcesQueryResponse.isError()
						&& sourcesQueryResponse.getSourcesByType() != null) {
					// For example "log." for logs and "server." for servers or hosts.
					String prefix = getSourcesTypePrefix(sourcesType);
				
					// Path mode uses the source ids from the parse response's sources-to-queries
					// map instead of the per-type sources collection.
					if((sourcesType.equals(SOURCES_TYPE_LOGS) || sourcesType.equals(SOURCES_TYPE_FOLDERS)) && sourcesDisplayMode != null && sourcesDisplayMode.equals(SOURCES_DISPLAY_MODE_PATH) && sourcesQueryResponse.getParseResponse() != null) {
						SearchQueryParseResponse parseResponse = sourcesQueryResponse.getParseResponse();
						// Entries in this branch follow HashSet iteration order and are not
						// sorted.
						HashSet<String> sourcesIds = new HashSet<String>();
						HashMap<String,String> sourcesToQueries = parseResponse.getSourcesToQueries();
						if(sourcesToQueries != null) {
							sourcesIds.addAll(sourcesToQueries.keySet());
							for(Iterator<String> it = sourcesIds.iterator();it.hasNext();) {
								String sourceId = it.next();
						  		// Worked example: path "a > b > c" gives the value "folder.a in
						  		// folder.b in log.c" for logs, or "folder.c" as the last part for
						  		// folders, with the label "a > b > c". A single-element path gives
						  		// "log.c". The type prefix is not added here.
						  		String path = ModuleMembersUtil.getPathToRoot(sourceId, " > ");
						  		if(path != null) {
						  			String[] pathElements = path.split(" > ");
						  			StringBuilder builder = new StringBuilder();
						  			if(pathElements != null && pathElements.length > 0) {
										
										// build a "folder.x in folder.y in log.z" style query from the path
										for(int i=0;i<pathElements.length;i++) {
											if(i>0) {
												builder.append(" in ");
											}
											if(i<pathElements.length-1) {
												builder.append("folder.");
												builder.append(pathElements[i]);
											} else {
												if(sourcesType.equals(SOURCES_TYPE_LOGS)) {
													builder.append("log.");
													builder.append(pathElements[i]);													
												} else {
													builder.append("folder.");
													builder.append(pathElements[i]);	
												}
											}
										}
						  		
						  			}
						  			String value = builder.toString();
						  			String displayValue = path;
						  		    // Formats are applied to the built query value and to the path
						  		    // label; with no format both are kept as they are.
						  		    value = formatValue(valueFormat, value);
						  		    displayValue = formatValue(labelFormat, displayValue);
									if(labelFormat != null) {
										if(displayValue == null || displayValue.length() == 0 || labelsSet.contains(displayValue)) {
											continue;
										}
										labelsSet.add(displayValue);
									} 
									ListEntry entry = new ListEntry(value, displayValue);	
									listEntries.add(entry);
						  		}
							}
						}   
					} else {
						// Sources of the configured type are copied and sorted in natural string
						// order before the entries are built.
						Collection<String> sourcesCollection = (Collection) sourcesQueryResponse
								.getSourcesByType().get(sourcesType);
						if (sourcesCollection != null) {
							List<String> sourcesList = new ArrayList<String>();
							sourcesList.addAll(sourcesCollection);
							Collections.sort(sourcesList);
							for (int i = 0; i < sourcesList.size(); i++) {
								String source = sourcesList.get(i);
								// Example: source "web01" with type servers and no value format
								// gives the value "server.web01" and the label "web01".
								String value = prefix
										+ formatValue(valueFormat, source);
								String label = formatValue(labelFormat, source);
								// De-duplication happens only when a label format is set; without
								// one every source becomes an entry.
								if (labelFormat != null) {
									if (label == null || label.length() == 0
											|| labelsSet.contains(label)) {
										continue;
									}
									labelsSet.add(label);
								}
								ListEntry entry = new ListEntry(value, label);
								listEntries.add(entry);
							} 
						}
					}
					// The "All" entry is added at the front only for single-select lists that
					// already have entries. Its value is the prefix plus "*", for example "log.*",
					// with the label "All Logs".
					if (listEntries.size() > 0 && !this.isMultiSelect()
							&& this.isIncludeAllSourcesEntry()) {
						ListEntry entry = new ListEntry(prefix + "*", "All "
								+ getSourcesTypeDisplay(sourcesType), true);
						listEntries.add(0, entry);
					}
				}
			} catch (Exception e) {
				// Entries built before the failure stay in the list.
				log
						.error("An error occured while getting  list entries, sourcesQuery="
								+ sourcesQuery
								+ ", sourcesType="
								+ sourcesType, e);
			}
		}
		updateWithStaticListMap(listEntries);
		return listEntries;

	}

	/**
	 * Builds the search request from simpleSourcesQuery. Returns null only when the missing-key
	 * check runs, finds unresolved keys, and extData sets allowMissingKeys to false. Both flags
	 * default to true.
	 */
	protected SourcesQueryRequest getSourcesQueryRequest(
			HashMap<String, Object> extData) {
		UserContext userContext = null;
		if (extData != null) {
			userContext = (UserContext) extData.get("userContext");
		}
		SourcesQueryRequest sourcesQueryRequest = new SourcesQueryRequest();
		String query = simpleSourcesQuery;
		if (query != null) {
			// Normalisation examples: "in folder.x" becomes "* in folder.x" and "log.a" becomes "*
			// in log.a", while "*" and text starting with "(" stay unchanged.
			if (query.startsWith("in ")) {
				query = "* " + query;
			} else if (!query.equals("*") && !query.startsWith("(")) {
				query = "* in " + query;
			}
			if (extData != null) {
				boolean updateSearchQueryBySources = true;
				if (extData.containsKey("updateSearchQueryBySources")) {
					updateSearchQueryBySources = ((Boolean) extData
							.get("updateSearchQueryBySources")).booleanValue();
				}
				// Unless disabled through extData, the query is rewritten using the app and
				// dashboard ids, and the request is marked as not needing refinement. No rewrite
				// happens when extData is null.
				if (updateSearchQueryBySources) {
					String appId = (String) extData.get("appId");
					String dashboardId = (String) extData.get("dashboardId");
					query = AppsManagerHelper.updateSearchQueryBySources(query,
							appId, dashboardId);
					sourcesQueryRequest.setNeedToRefineQuery(false);
				}
			}
		}

		sourcesQueryRequest.setUserContext(userContext);
		sourcesQueryRequest.setSourcesQuery(query);
		// Fixed request settings: case-sensitive matching, unique hosts, and results limited to
		// the configured sources type.
		sourcesQueryRequest.setCaseSensitive(true);
		sourcesQueryRequest.setSourcesTypes(this.sourcesType);
		sourcesQueryRequest.setUniqueHosts(true);
		SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(
				null, query);
		// During dependency resolution the input request is filled from the other inputs;
		// otherwise an empty input request is parsed.
		if (extData != null && extData.containsKey("dependenciesResolution")) {
			WidgetsViewUIInputs dependenciesUiInputs = this
					.getDependenciesUiInputs(extData);
			WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest,
					dependenciesUiInputs);
		} else {
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);
		}
		boolean checkMissingKeys = true;
		if (extData != null && extData.containsKey("checkMissingKeys")) {
			checkMissingKeys = (Boolean) extData.get("checkMissingKeys");
		}
		// This is a separate parse of the same query, used only to detect missing keys; its result
		// is not stored in the request.
		if (checkMissingKeys) {
			SearchQueryParseResponse response = SearchUtil
					.getSearchQueryParseResponse(parseRequest);
			if (response != null) {
				InputQueryInfoResponse res = response.getComplexQuery()
						.getInputsResponse();
				if (res != null && res.getMissingKeys() != null
						&& res.getMissingKeys().size() > 0) {
					boolean allowMissingKeys = true;
					if (extData != null && extData.containsKey("allowMissingKeys")) {
						allowMissingKeys = (Boolean) extData
								.get("allowMissingKeys");
					}
					if (!allowMissingKeys) {
						return null;
					}
				}
			}
		}
		return sourcesQueryRequest;
	}

	@Override
	public HashMap<String, Object> getExtraData() {
		HashMap<String, Object> extraData = super.getExtraData();
		if (extraData == null) {
			extraData = new HashMap<String, Object>();
		}
		// Publishes only the selection part, or its resolved form after resolveDependencies, not
		// the "|" display part.
		extraData.put("sourcesQuery", simpleSourcesQuery);
		return extraData;
	}

	@Override
	public boolean isDynamic() {
		return false;
	}

	@Override
	public long getLastModified(HashMap<String, Object> extData) {
		return AutoCompleteSourcesCacheManager
				.getNeedToUpdateTimestamp();
	}

	@Override
	public Object clone() {
		WidgetsViewUIInputDataListSourcesBased result = (WidgetsViewUIInputDataListSourcesBased) super
				.clone();

		return result;
	}

	public String getSourcesType() {
		return sourcesType;
	}

	public void setSourcesType(String sourcesType) {
		this.sourcesType = sourcesType;
	}

	/**
	 * Matching is case-insensitive and also accepts "apps" and "hosts". An unknown type gives "",
	 * so the "All" label becomes just "All ". The argument must be non-null because
	 * equalsIgnoreCase is called on it.
	 */
	public String getSourcesTypeDisplay(String sourcesType) {
		String result = "";
		if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_LOGS)) {
			result = "Logs";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_FOLDERS)) {
			result = "Folders";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_APPTAGS)
				|| sourcesType.equalsIgnoreCase("apps")) {
			result = "AppTags";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_SERVERS)
				|| sourcesType.equalsIgnoreCase("hosts")) {
			result = "Servers";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_LOG_TYPES)) {
			result = "Log Types";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_SYSTEMS)) {
			result = "Systems";
		}

		return result;

	}

	/**
	 * Uses the same matching as getSourcesTypeDisplay; an unknown type gives an empty prefix, so
	 * values are bare source names.
	 */
	public String getSourcesTypePrefix(String sourcesType) {
		String result = "";
		if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_LOGS)) {
			result = "log.";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_FOLDERS)) {
			result = "folder.";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_APPTAGS)
				|| sourcesType.equalsIgnoreCase("apps")) {
			result = "apptag.";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_SERVERS)
				|| sourcesType.equalsIgnoreCase("hosts")) {
			result = "server.";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_TYPE_LOG_TYPES)) {
			result = "logtype.";
		} else if (sourcesType.equalsIgnoreCase(SOURCES_SYSTEMS)) {
			result = "system.";
		}
		return result;
	}

	public String getSourcesQuery() {
		return sourcesQuery;
	}

	public void setSourcesQuery(String sourcesQuery) {
		// The formats and the display part are reset first, so a query without "|" drops any
		// formats from an earlier query. The argument must be non-null because indexOf is called
		// on it.
		this.sourcesQuery = sourcesQuery;
		simpleSourcesQuery = sourcesQuery;
		labelFormat = null;
		valueFormat = null;
		complexSourcesQuery = null;
		int index = sourcesQuery.indexOf("|");
		// The split happens only at a bar after the first character. For example, "folder.x|abc"
		// gives the selection "folder.x" and the display part "abc", while a leading "|" leaves
		// the whole text as the selection with no formats.
		if (index > 0) {
			simpleSourcesQuery = sourcesQuery.substring(0, index);
			String displaySourcesQuery = sourcesQuery.substring(index + 1);
			complexSourcesQuery = displaySourcesQuery;
			ExtComplexQueryParser parser = new ExtComplexQueryParser();
			try {
				// Only the first parsed computation is used; its columns named "value" or "label",
				// in any case, supply the value and label formats.
				List result = (List) parser.parseComputationsQueries(
						displaySourcesQuery);
				if (result != null && result.size() > 0) {
					ComputationComplexQuery complexQuery = (ComputationComplexQuery) result
							.get(0);
					if (complexQuery != null) {
						SearchComputationColumnInfo[] cols = complexQuery
								.getAllQueryColumns();
						if (cols != null) {
							for (int i = 0; i < cols.length; i++) {
								SearchComputationColumnInfo searchComputationColumnInfo = cols[i];
								if (searchComputationColumnInfo.getColumnName()
										.equalsIgnoreCase("value")) {
									this.valueFormat = searchComputationColumnInfo
											.createSearchMetaColumn()
											.getColumnFormat();

								} else if (searchComputationColumnInfo
										.getColumnName().equalsIgnoreCase(
												"label")) {
									this.labelFormat = searchComputationColumnInfo
											.createSearchMetaColumn()
											.getColumnFormat();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// After a parse failure the formats stay null, but the display part is still kept
				// in complexSourcesQuery.
				log.error("Failed to parser sources display format", e);
			}
		}

	}

	/**
	 * Returns the input unchanged when the format or value is null, or when formatting returns
	 * null.
	 */
	protected String formatValue(SearchDataFormat format, String value) {
		if (format != null && value != null) {
			Object obj = format.format(value, null);
			if (obj != null) {
				value = obj.toString();
			}
		}
		return value;
	}

	public boolean isIncludeAllSourcesEntry() {
		return includeAllSourcesEntry;
	}

	public void setIncludeAllSourcesEntry(boolean includeAllSourcesEntry) {
		this.includeAllSourcesEntry = includeAllSourcesEntry;
	}

	public String getSourcesDisplayMode() {
		return sourcesDisplayMode;
	}

	public void setSourcesDisplayMode(String sourcesDisplayMode) {
		this.sourcesDisplayMode = sourcesDisplayMode;
	}

	public String getSourcesDisplayModeExtData() {
		return sourcesDisplayModeExtData;
	}

	public void setSourcesDisplayModeExtData(String sourcesDisplayModeExtData) {
		this.sourcesDisplayModeExtData = sourcesDisplayModeExtData;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", sourcesType=");
		buffer.append(this.sourcesType);
		
		buffer.append(", sourcesQuery=");
		buffer.append(this.sourcesQuery);
		buffer.append(", includeAllSourcesEntry=");
		buffer.append(String.valueOf(this.includeAllSourcesEntry));
		buffer.append(", useAppTagMeta=");
		buffer.append(String.valueOf(this.useAppTagMeta));
 
		// The display mode fields are included only for logs and folders, as in the XML and JSON
		// output.
		if(sourcesType!= null && (sourcesType.equals(SOURCES_TYPE_LOGS) || sourcesType.equals(SOURCES_TYPE_FOLDERS))) {			
			buffer.append(", sourcesDisplayMode=");
			buffer.append(this.sourcesDisplayMode);
			buffer.append(", sourcesDisplayModeExtData=");
			buffer.append(this.sourcesDisplayModeExtData);
		}	 
		
		return buffer.toString();
	}
	

	@Override
	public JSONObject[] getGlobalCacheOptions(
			HashMap<String, Object> extData) {
		ListEntry entry = new ListEntry("*", "All " + getSourcesTypeDisplay(sourcesType), true);
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject obj = getGlobalCacheOptions(extData, entry);
		if(obj != null) {
			list.add(obj);
		}
		return list.isEmpty() ? null : list.toArray(new JSONObject[list.size()]);
	}


	@Override
	public JSONObject getGeneralCacheOption(HashMap<String, Object> extData) {
		// Same "All" entry as getGlobalCacheOptions, returned as a single object.
		ListEntry entry = new ListEntry("*", "All " + getSourcesTypeDisplay(sourcesType), true);
		return getGlobalCacheOptions(extData, entry);
	}


	public boolean isUseAppTagMeta() {
		return useAppTagMeta;
	}


	public void setUseAppTagMeta(boolean useAppTagMeta) {
		this.useAppTagMeta = useAppTagMeta;
	}
}
