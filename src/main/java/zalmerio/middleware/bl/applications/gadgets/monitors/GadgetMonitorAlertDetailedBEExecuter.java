/*
 * Builds the detail view for one monitor alert, given a link holding a log id and record
 * reference. The alert's own record supplies a multi-log reference to its triggering events, a
 * JSON list of entities, and monitor id and time bounds. Each referenced event is loaded from its
 * own log and rendered into a JSON row with full and shortened HTML, date, log name, host and
 * applications. Host and application lookups are cached per log id in a map that lives as long as
 * the executor, so repeated events from one log resolve them once.
 */
package zalmerio.middleware.bl.applications.gadgets.monitors;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModelHelper;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.middleware.bl.applications.gadgets.common.executers.GadgetBEExecuter;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetAlertDetailed;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetAlertEntitiesDetailed;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetAlertEventsDetailed;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorAlertLink;

/**
 * Executor that turns a monitor alert link into a GadgetAlertDetailed of events, entities and a
 * search link; setAlertLink must be called before execution.
 */
public class GadgetMonitorAlertDetailedBEExecuter extends GadgetBEExecuter {

	/**
	 * Source of the log id and record reference; while it is null or lacks either value,
	 * executeLink returns an empty GadgetAlertDetailed.
	 */
	protected GadgetMonitorAlertLink alertLink = null;
	
	/**
	 * Cache of host and application text keyed by log id, filled lazily in createRecordEvent and
	 * never cleared, so values stay fixed for this executor's lifetime.
	 */
	protected Map<String, MonitorAlertLogDetails> logsInfoMap = new HashMap<String, MonitorAlertLogDetails>();
	
	/**
	 * Meta keys are lowercased, and a leading "[" drops the first and last characters:
	 * "[MONITOR_DATA_REF]" becomes "monitor_data_ref", "Monitor ID" becomes "monitor id".
	 */
	protected SearchDataMetaQuery getMetaQuery(String key) {
		if(key.startsWith("[")) {
			key = key.substring(1,key.length() - 1);
		}
		
		return new SearchDataMetaQuery(key.toLowerCase());
	}
	@Override
	protected Object executeProcess() throws Exception {
		return executeLink();
	}

	
	/**
	 * Events and entities are only set when the alert record itself can be loaded; otherwise the
	 * returned object carries neither.
	 */
	protected Object executeLink() throws Exception {
		
		GadgetAlertDetailed result = new GadgetAlertDetailed();
		
		if(alertLink != null && alertLink.getLogId() != null && alertLink.getRef() != null) {
			
			String logId = alertLink.getLogId();
			String ref = alertLink.getRef();
			
			
			SearchDataModelRecordEvent event = SearchResultRecordsModelHelper.getEvent(logId, ref);
			if(event != null) {
				
				GadgetAlertEventsDetailed eventListDetailed = getEventsDetailed(event);
				result.setEventsDetailed(eventListDetailed);
				
				GadgetAlertEntitiesDetailed entitiesDetailed = getEntitiesDetailed(event);
				result.setEntitiesDetailed(entitiesDetailed);
			}
		}
		
		
		return result;
	}

	/**
	 * Loads each event behind the alert's multi-log reference and builds the link that reopens the
	 * monitor's search over the alert window.
	 */
	protected GadgetAlertEventsDetailed getEventsDetailed(SearchDataModelRecordEvent event) throws Exception {
		GadgetAlertEventsDetailed result = new GadgetAlertEventsDetailed();
		
		List<Object> events = new ArrayList<Object>();
		String eventsRef = (String) event.getDataByMeta(getMetaQuery("[MONITOR_DATA_REF]"));
		String logsRefs = (String) event.getDataByMeta(getMetaQuery("logsRefs"));

		// A missing reference, or one that is not a MultiLogBrowingDataReference, leaves the event
		// list empty.
		if(eventsRef != null) {
			DataReference eventsDataRef = DataReference.createInstanceFromKey(eventsRef);
			if(eventsDataRef instanceof MultiLogBrowingDataReference) {
				MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) eventsDataRef;
				int count = multiRef.getIDsCount();
				// The loop index doubles as the row id, so HTML span ids take the form
				// d_<i>_<column> and stay distinct across events; rows skipped below leave gaps in
				// these ids.
				for (int i = 0; i < count; i++) {
					String logId = multiRef.getIDAt(i);
					DataReference ref = multiRef.getDataReferenceAt(i);
					if(ref != null) {
						// Each sub-reference belongs to a different log, so a fresh offline
						// request is tagged with that log's id before its LogBrowsingManager is
						// fetched.
						LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
						lbmRequest.setLbmId(logId);
						LogBrowsingManager lbm =  SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
						SearchDataModelRecordEvent e = SearchResultRecordsModelHelper.getEvent(lbm, ref);
						
						JSONObject recordEvent = createRecordEvent(e, String.valueOf(i));
						if(recordEvent != null) {
							events.add(recordEvent);
						}
						
					}
				}
			}
		}
		
		// The array holds only events that produced a row, so it can be shorter than the reference
		// count.
		result.setEvents(events.toArray(new Object[events.size()]));
		
		String startTimeStr = (String) event.getDataByMeta(getMetaQuery("monitorStartTime"));
		String endTimeStr =  (String) event.getDataByMeta(getMetaQuery("monitorEndTime"));
		String monitorId =  (String) event.getDataByMeta(getMetaQuery("Monitor ID"));
		
		// The link needs all three values; otherwise searchLink is never set.
		if(StringUtil.isNotEmpty(startTimeStr) && StringUtil.isNotEmpty(endTimeStr) && StringUtil.isNotEmpty(monitorId)) {
			
			try {
				long startTime = Long.parseLong(startTimeStr);
				long endTime = Long.parseLong(endTimeStr);
				
				String url = "";
				url = "search/view/reLoadSearchModel.jsp?verifierId="+monitorId;
				
				// With monitorId "m1", start 1000 and end 2000 the link is
				// "search/view/reLoadSearchModel.jsp?verifierId=m1&startTime=1000&endTime=2000&roundCustomDates=true";
				// -1 for either time leaves no link.
				if(startTime != -1 && endTime != -1) {
					url+="&startTime="+startTime;
					url+="&endTime="+endTime;
					url+="&roundCustomDates=true";
					result.setSearchLink(url);
				}
			} catch (Exception e) {
				// A non-numeric time throws NumberFormatException here; it is logged and the
				// events are still returned without a link.
				log.error("Failed to crete alert events link for monitor "+monitorId, e);
			}
		}
		
		return result;
	}
	
	/**
	 * Entities are stored on the alert as a JSON string; only a top-level array is used, each
	 * element copied as parsed, and any other shape or a parse failure gives an empty list.
	 */
	protected GadgetAlertEntitiesDetailed getEntitiesDetailed(SearchDataModelRecordEvent event) throws Exception {
		GadgetAlertEntitiesDetailed result = new GadgetAlertEntitiesDetailed();
		
		List<Object> entitiesList = new ArrayList<Object>();
		
		String entities = (String) event.getDataByMeta(getMetaQuery("monitorEntities"));
		if(StringUtil.isNotEmpty(entities)) {
			
			try {
				 JSONParser parser = new JSONParser();
				 Object obj = parser.parse(entities);
				 if (obj instanceof JSONArray) {
					 JSONArray jsonArr = (JSONArray) obj;
					 for (int i = 0; i < jsonArr.size(); i++) {
						 entitiesList.add(jsonArr.get(i));
					 }
				 }
			} catch(Exception e) {
				log.error("Failed to parse entities json", e);
			}
		} 
		
		result.setEntities(entitiesList.toArray(new Object[entitiesList.size()]));
		
		return result;
	}
	
	/**
	 * Renders one event as a JSON row; returns null when the event, its record result or its log's
	 * LogBrowsingManager is missing, and callers skip such events.
	 */
	protected JSONObject createRecordEvent(SearchDataModelRecordEvent e, String rowId) throws Exception {
	
		if(e != null && e.getRecResult()!= null) {
			
			SearchResultRecord recResult = e.getRecResult();
			
			zalmerio.eye.data.Record record = recResult.getRecord();
			

			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(recResult.getLogId(), true);
			if(lbm == null) {
				return null;
			}
			String logName = "";
			String hostName = "";
			String applications = "";
			String riskText = "";
		
			RecordMask recordMask = null;
			CustomizationManager customizationManager = null;
			String searchString = "";
			
			int numberOfColumns = -1;
			if(lbm != null) {
				logName = lbm.getName();
				if(logName == null) {
					logName = "";
				}
				
				

				recordMask = lbm.getRecordMask();
				if(recordMask != null) {
					try {
						// The mask is deep-cloned before use; if cloning fails the log's own mask
						// is used after the error is logged.
						recordMask = recordMask.deepClone();
					} catch (CloneNotSupportedException e1) {
						log.error("Failed to clone recordMask "+recordMask, e1);
					}
				}
				
				
				//begin applications list and host name
				MonitorAlertLogDetails logInfo = logsInfoMap.get(lbm.getId());
				// First event from this log: resolve the host by cached host for the log, then its
				// HostInfo name, falling back to the host account name when that name is empty; if
				// no host or HostInfo is found, host stays null and is shown as "".
				if(logInfo == null) {
					logInfo = new MonitorAlertLogDetails();
					HostsManager hostsMgr = HostsManager.getInstance();
					String host = hostsMgr.getCachedHostForLog(lbm.getId(), false);
					if(host != null) {
						HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
						if(hostInfo != null) {
							host = hostInfo.getName();
							if(StringUtil.isEmpty(host)) {
								host = hostsMgr.getHostAccountName(hostInfo);
							}
							
							logInfo.host = host;
						}
					}
					
					
					// Application names come from the metadata tied to this log, passed through a
					// TreeSet so they are sorted and deduplicated, e.g. {"web","api","web"}
					// becomes "api, web".
					Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", lbm.getId(), true);
					if(metaDatas != null) {
							// sorted, comma separated list of the log's application names
							TreeSet<String> treeSet = new TreeSet<String>();
							StringJoiner apptagsJoiner = new StringJoiner(", ");
							Iterator iter = metaDatas.iterator();
							while(iter.hasNext()) {
								MetaData meta = (MetaData) iter.next();
								treeSet.add(meta.getName());
							}
							
							Iterator<String> iter1 = treeSet.iterator();
							while(iter1.hasNext()) {
								apptagsJoiner.add(iter1.next());
							}
							String s = apptagsJoiner.toString();
							if(StringUtil.isNotEmpty(s)) {
								logInfo.applications = s;
							}
					}
					// The entry is cached even when host or applications stayed null, so a failed
					// lookup is not retried for this log.
					logsInfoMap.put(lbm.getId(), logInfo);
				}
				hostName = logInfo.host;
				applications = logInfo.applications;
				if(hostName == null) {
					hostName = "";
				}
				// An empty or missing application list is shown as "None".
				if(applications == null || applications.length() == 0) {
					applications = "None";
				}
				
				//end applications list and host name

				customizationManager = lbm.getCustomizationManager();
				// A log without a record mask keeps numberOfColumns at -1, so no columns are
				// rendered.
				if(recordMask != null) {
					numberOfColumns = recordMask.getCulomnsNumber();
				}
			}
			riskText = "";
			
	        String recordDisplayHtml = null;
	        StringBuffer recordDisplayHtmlBuffer = new StringBuffer();
			
	        StringBuffer recordDisplayHtmlShortBuffer = new StringBuffer();
			  
			String dateStr = "";
			if(numberOfColumns > -1) {
				  // We need to extract the date value for a fully parsed line
				  int dateColumnIndex = -1;
				  if (recordMask != null && recordMask.getDateColumnIndex() != -1) {
				      dateColumnIndex = recordMask.getDateColumnIndex();
				      Object obj = null;
				      // Records with special type mask 2 are taken as unparsed: their date is the
				      // first date value found in the fields rather than the mask's date column.
				      if(record.getSpecialTypeMask() == 2) {
				    	  int unparsedRecordDateColumnIndex = record.getIndexOfFirstDateValue();
				    	  if(unparsedRecordDateColumnIndex != -1) {
				    		  obj = record.getFieldAt(unparsedRecordDateColumnIndex);
				    	  }
				      } else {
				    	  obj = record.getFieldAt(dateColumnIndex);
				      }
				      // Only a Date is formatted through the mask; anything else falls through to
				      // the record's own timestamp below.
				      if (obj instanceof Date) {
				    	  String value = SearchUtil.getColumnValue(recordMask, dateColumnIndex, obj);
				          dateStr = value;
				          
				      }
				  }
				  if(StringUtil.isEmpty(dateStr)) {
					  // Fallback date is the record time formatted with DateUtil.dateFormatMS, and
					  // stays "" when that time is zero or negative.
					  long time = record.getRecordDate();
					  if(time >0) {
						  dateStr = DateUtil.formatDate(time,DateUtil.dateFormatMS);
					  }
				  }
				 
				  // Limits come from configuration with defaults 500 per event and 100 per column;
				  // a per-event value below zero disables counting, so nothing is shortened.
				  int MAX_CHARS_PER_EVENT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxCharsPerEvent", 500);
				  int MAX_CHARS_PER_COLUMN = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxCharsPerColumn", 100);
				  // Unparsed record: all fields are joined with no separator into one value shown
				  // under the label "[Unparsed Record]" in a single span with column id 0.
				  if (record.getSpecialTypeMask() == 2) {
					  boolean shouldTruncateEvent = false;
					  String columnValue = "";
					  int charsInColumn = 0;
					  // Limit the number of characters displayed in the event and column
					  if (MAX_CHARS_PER_EVENT > -1) {
					      int numberOfCharsInEvent = 0;
					      int numberOfCharsInColumn = 0;
					      
					      Object[] fields = record.getAllFields();
					      for (int j = 0; j < fields.length; j++) {
					    	  Object obj = fields[j];
					    	  String value = "";
					    	  if (obj != null) {
					    		  try {
					    			  if (obj instanceof Date) {
					    				  // Date fields are formatted using the mask's date column
					    				  // index rather than their own position; if formatting
					    				  // throws, the field's toString is used.
					    				  value = SearchUtil.getColumnValue(recordMask, dateColumnIndex, obj);					    			  
					    			  }else {
							    	      value = SearchUtil.getColumnValue(recordMask, j, obj);
					    			  }
							      } catch (Exception e1) {
							    	  value = obj.toString();
							      }
					    	  }
					    	  if (value != null) {
						    	  columnValue += value;
						      }
					      }
					      
					      String valueForCharsCount = columnValue;
					      
					      int indexOfSpace = -1;
					      // The loop adds each chunk up to and including a space, then the
					      // remainder, so the count equals the string length: "ab cd" adds 3 then
					      // 2 for 5.
					      while((indexOfSpace=valueForCharsCount.indexOf(" ")) != -1) {  					
							numberOfCharsInColumn += indexOfSpace + 1;
							numberOfCharsInEvent +=  indexOfSpace + 1;
							valueForCharsCount = valueForCharsCount.substring(indexOfSpace + 1);
					      }
					      
					      if(valueForCharsCount.length() > 0) {
					    	  numberOfCharsInColumn += valueForCharsCount.length();
					    	  numberOfCharsInEvent += valueForCharsCount.length();
					      }
					      
					      charsInColumn = numberOfCharsInColumn;
					      if (numberOfCharsInEvent > MAX_CHARS_PER_EVENT) {
					    	  shouldTruncateEvent = true;
					      }
					  }
					  boolean recordIsLong = shouldTruncateEvent;
					  String name = "Unparsed Record";
					  recordDisplayHtmlBuffer.append("<span class=\"" + "WIDGETS_PORTAL_RECORDS_LIST_GADGET_RECORD_TEXT_COLUMN_NAME" + "\"><nobr>[" + name + "]</nobr></span>");
					  recordDisplayHtmlShortBuffer.append("<span class=\"" + "WIDGETS_PORTAL_RECORDS_LIST_GADGET_RECORD_TEXT_COLUMN_NAME" + "\"><nobr>[" + name + "]</nobr></span>");
					  
					  // Encoding and newline replacement run after counting, so the limits apply
					  // to raw text while the short form is cut from the encoded text.
					  columnValue = WebUtil.doHTMLEncoding(columnValue);
					  columnValue = ZalmerioUtil.replaceAll(columnValue, "\n", "<br/>");
					  String shortColumnValue = columnValue;
					  // Shortening needs both the whole event over the event limit and this text
					  // over the column limit, measured on the encoded string length.
					  if(shouldTruncateEvent) {
						  int numberOfCharsInColumn = shortColumnValue.length();
						  if(numberOfCharsInColumn > MAX_CHARS_PER_COLUMN) {
							  shortColumnValue = SearchViewHelper.getShortColumn(shortColumnValue);
						  }
					  }
					  recordDisplayHtmlBuffer.append(" <span id=\"d_" + rowId + "_0\">").append(columnValue).append("</span>");
					  recordDisplayHtmlShortBuffer.append(" <span id=\"d_" + rowId + "_0\">").append(shortColumnValue).append("</span>");
					  
				  } else {
					  // First determine if the record is long or not
					  boolean shouldTruncateEvent = false;
					  // Holds the raw character count per column, indexed by mask position j, so
					  // the render loop can reuse it when deciding which columns to shorten.
					  int[] charsInColumn = new int[numberOfColumns];
					  // Limit the number of characters displayed in the event and column
					  if (MAX_CHARS_PER_EVENT > -1) {
					      int numberOfCharsInEvent = 0;
					      for (int j = 0; j < numberOfColumns; j++) {
					    	  int columnIndex;
					    	  // A customization that maps a column to -1 hides it, so hidden
					    	  // columns add nothing to the event's character total; without a
					    	  // customization manager every column counts.
					    	  if ((customizationManager == null) || ((columnIndex = customizationManager.getCustomizedColFromIndex(j)) != -1)) {
					    		  // Customization : Support that enable the user to setup his own column order 
					    		  int numberOfCharsInColumn = 0;
					    		  Object obj = record.getFieldAt(j);
					    		  String value = obj == null ? "" : SearchUtil.getColumnValue(recordMask, j, obj);
					    		  
					    		  // Date values are left out of the count, matching their omission
					    		  // from the rendered columns below.
					    		  if(!value.equals("") && !(obj instanceof Date)) {
					    			  int indexOfSpace = -1;
					    			  while((indexOfSpace=value.indexOf(" ")) != -1) {  					
					    				  numberOfCharsInColumn += indexOfSpace + 1;
					    				  numberOfCharsInEvent +=  indexOfSpace + 1;
					    				  value = value.substring(indexOfSpace + 1);
					    			  }
					    			  
					    			  if(value.length() > 0) {
					    				  numberOfCharsInColumn += value.length();
					    				  numberOfCharsInEvent += value.length();
					    			  }
					    			  
					    			  charsInColumn[j] = numberOfCharsInColumn;
					    		  }
					    	  }
					      }
					      
					      if (numberOfCharsInEvent > MAX_CHARS_PER_EVENT) {
					    	  shouldTruncateEvent = true;
					      }
					  }
					  boolean recordIsLong = shouldTruncateEvent;
	          
					  String recordStyleClasue = "";
					  String color = "";
					  if (customizationManager != null) {
						  Object[] fields = record.getAllFields();
					      // A color matched by the customization rules is applied as an inline
					      // style to every value span of this record.
					      color = customizationManager.getColorForRecord(fields, true);
						  // If the system finds a match for the current record then create the relevant style command.
						  if (color != null) {
							  recordStyleClasue = "style=\"color:#" + color + "\"";
						  }
					  }
					  
					  // The date column is not printed out together with the other columns.
					  for (int j = 0; j < numberOfColumns; j++) {
					      int columnIndex;
					      if ((customizationManager == null) || ((columnIndex = customizationManager.getCustomizedColFromIndex(j)) != -1)) {
					    	  // Customization : Support that enable the user to 
					          //                setup his own column order
					    	  if ((dateColumnIndex == -1) || (j != dateColumnIndex)) {
					    		  Object obj = record.getFieldAt(j);
					    		  String value = obj == null ? "" : SearchUtil.getColumnValue(recordMask, j, obj);
					    		  String shortValue = null;
					    		  String name = "";
					    		  if (recordMask != null) {
					    			  name = SearchUtil.getColumnName(recordMask, j);
					    		  }
					    		  // Seperate columns by a space char.
					    		  if(recordDisplayHtmlBuffer.length() > 0) {
					    			  recordDisplayHtmlBuffer.append(" ");
					    		  }
					    		  if(recordDisplayHtmlShortBuffer.length() > 0) {
					    			  recordDisplayHtmlShortBuffer.append(" ");
					    		  }
					    		  // Output the column name before the column's actual value.
					    		  if (name != null && name.length() > 0) {
					    			  recordDisplayHtmlBuffer.append("<span class=\"" + "WIDGETS_PORTAL_RECORDS_LIST_GADGET_RECORD_TEXT_COLUMN_NAME" + "\"><nobr>[" + name + "]</nobr></span>");
					    			  recordDisplayHtmlShortBuffer.append("<span class=\"" + "WIDGETS_PORTAL_RECORDS_LIST_GADGET_RECORD_TEXT_COLUMN_NAME" + "\"><nobr>[" + name + "]</nobr></span>");
					    		  }
					    		  
					    		  // Values are HTML-encoded before newlines become <br/>, so the
					    		  // inserted tags are not themselves encoded.
					    		  value = WebUtil.doHTMLEncoding(value);
					    		  value = ZalmerioUtil.replaceAll(value, "\n", "<br/>");
					    		  shortValue = value;
					    		  if(shouldTruncateEvent) {
					    			  // Uses the raw pre-encoding count taken above, so a column
					    			  // is shortened only if its original text exceeded the
					    			  // per-column limit.
					    			  int numberOfCharsInColumn = charsInColumn[j];
					    			  if(numberOfCharsInColumn > MAX_CHARS_PER_COLUMN) {
										  shortValue = SearchViewHelper.getShortColumn(shortValue);
									  }
					    		  }
					    		  recordDisplayHtmlBuffer.append(" <span id=\"d_" + rowId + "_" + j + "\" " + recordStyleClasue + ">").append(value).append("</span>");
					    		  recordDisplayHtmlShortBuffer.append(" <span id=\"d_" + rowId + "_" + j + "\" " + recordStyleClasue + ">").append(shortValue).append("</span>");
					    	  }
					      }
					     }
					  }  
			}

			// When the record has no column count both strings stay empty, but the row is still
			// returned with its date, log, host and applications.
			recordDisplayHtml = recordDisplayHtmlBuffer.toString();
			String recordDisplayHtmlShort = recordDisplayHtmlShortBuffer.toString();
			
			String recordDateStr = dateStr;
			boolean showShort = true;
			
		 	JSONObject rowObj = new JSONObject();
			rowObj.put("eventDisplayHtml", recordDisplayHtml);
			rowObj.put("eventDisplayHtmlShort", recordDisplayHtmlShort);
			// showLong is written as the negation of showShort, which is true, so it is false for
			// every row.
			rowObj.put("showLong", !showShort);
			rowObj.put("eventDate", recordDateStr);
			rowObj.put("eventLog", logName);
			rowObj.put("eventApplications", applications);
			rowObj.put("eventHost", hostName);
			return rowObj;
		}
		return null;
	
	}

	/**
	 * @return the alertLink
	 */
	public GadgetMonitorAlertLink getAlertLink() {
		return alertLink;
	}

	/**
	 * @param alertLink the alertLink to set
	 */
	public void setAlertLink(GadgetMonitorAlertLink alertLink) {
		this.alertLink = alertLink;
	}

	/**
	 * Cached per-log display data; either field stays null when its lookup found nothing, and
	 * createRecordEvent substitutes "" or "None".
	 */
	public static class MonitorAlertLogDetails{
		String host;
		String applications;
		
	}
}
