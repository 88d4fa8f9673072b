/*
 * Groups search events by the values of configured columns and feeds each group its own clone of a
 * delegate computation function, while a separate total function sees every event. Each event's
 * column values, plus any extra keys the delegate asks for, become one or more group keys;
 * list-valued slots fan out into one key per combination of elements. At finalization, each
 * group's function is finalized and turned into table rows, with the group values placed before
 * the delegate's own output columns and the total written as a separate totals row. The group map
 * can be shared with external resources under a prefix, merged from other instances or serialized
 * forms, and truncated by dropping groups once instance or memory limits are passed.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesFunction;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesMapIterator;
import zalmerio.eye.search.computation.function.externalres.SearchDataFunctionExternalResources;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelEventTimeComparator;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

/**
 * Also acts as its own external-resources handler, so the group map can live in a map supplied
 * from outside and be finalized one prefix at a time.
 */
public class SearchResultGroupByFunction extends SearchDataComputationDelegateFunction implements ExternalResourcesFunction{


	private static final long serialVersionUID = 1138692007075648907L;


	/**
	 * String key values longer than this, measured after trimming, are cut and given a " ..."
	 * suffix; the default -1, or any value of 0 or less, turns cutting off. Example: with a limit
	 * of 5, "  hello world " trims to "hello world" (11 chars) and becomes "hello ...".
	 */
	protected transient int MAX_KEY_CHARS=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.groupby.maxKeyChars",-1);
	
	/**
	 * Read only in updateTableListColumns: allows links on group columns whose display format
	 * starts with "regexp".
	 */
	protected transient boolean REGEXP_LINKABLE=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.groupby.regexpLinkable",false);
	
	/**
	 * Read only in updateTableListColumns: allows links on group columns with any other non-empty
	 * display format that does not start with "regexp" or "apptag".
	 */
	protected transient boolean FORMAT_LINKABLE=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.groupby.formatLinkable",false);
	
	/**
	 * Chooses the map type of the key cache when REUSE_KEYS is on: a synchronized WeakHashMap,
	 * whose entries go once their String key is no longer strongly referenced, or else a
	 * Hashtable.
	 */
	protected transient boolean USE_WEAK_REF=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.groupby.useWeakRefs",false);

	/**
	 * Turns on reuseKeys, which maps a key's string form to the first group value seen with that
	 * string so that later equal keys share that one object.
	 */
	protected transient boolean REUSE_KEYS=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.groupby.reuseKeys",false);


	/**
	 * Group-by columns; their count fixes how many leading slots of each key's data come from
	 * event columns, and metaCols is kept parallel to it by setColumns.
	 */
	protected transient SearchComputationColumnInfo columns[]=null;
	/**
	 * Extra output columns placed between the group values and the delegate's columns in each row;
	 * getTableRowExtraData fills them with "" here.
	 */
	protected transient SearchComputationColumnInfo extraColumns[]=null;
	protected transient SearchDataMetaColumnInfo metaCols[]=null;
	
	/**
	 * Maps each group key to the delegate clone that receives that group's events.
	 * setExternalResources may replace it with a map from outside, and under a prefix, a key with
	 * null data holds that prefix's total function.
	 */
	protected Map groupByMap=null;
	

	/**
	 * Placeholder groups made by processEmptyEvent while no real group exists; the next real event
	 * passed to processEvent discards them.
	 */
	protected Map emptyByMap=null;
	
	
	/**
	 * Delegate clone that sees every event and every merged group, used for the totals row;
	 * created lazily and reset when the external prefix changes.
	 */
	protected transient SearchDataComputationFunction totalFunction=null;
	
	/**
	 * Template marked reusable in init or setDelegateFunction; every new group starts as a clone
	 * of it, and nothing creates groups in processEvent while it is null.
	 */
	protected transient SearchDataComputationFunction reuseFunction=null;
	/**
	 * Separate delegate clone used only to ask for the delegate's own group-key values; it exists
	 * only while functionKeysCount is above zero.
	 */
	protected transient SearchDataComputationFunction keysFunction=null;
	/**
	 * List returned by getGroupByValues; it is cleared or replaced on each call, so a caller must
	 * finish with it before the next event is grouped.
	 */
	protected transient List reuseGroupByValues=null;
	
	
	/**
	 * When set, keys are built as prefix values carrying this prefix, and the total is kept inside
	 * the group map under a prefix key with null data.
	 */
	protected Object externalPrefix=null;
	
	/**
	 * Null unless REUSE_KEYS is on; updateFromParentFunction may replace it with the parent's map
	 * so related functions share one cache.
	 */
	protected transient Map reuseKeys=REUSE_KEYS?(USE_WEAK_REF?Collections.synchronizedMap(new WeakHashMap()):new Hashtable()):null;

	/**
	 * Set once setExternalResources gets a non-null resources object; it changes how mergeFunction
	 * and updateFromFunctionSerialiaze treat keys.
	 */
	protected boolean isExternalUsed=false;
	
	/**
	 * Number of extra key slots appended after the group columns in each key's data, copied from
	 * the delegate in setDelegateFunction.
	 */
	protected int functionKeysCount=0;
	
	
	/**
	 * When true, a group first added by a merge starts as a fresh clone of reuseFunction with the
	 * incoming function merged into it, rather than storing the incoming clone itself.
	 */
	protected transient boolean reuseLocalOnMerging=false;
	
	
	/**
	 * The count starts at one, and each group added later raises it by one; truncate compares this
	 * count to its limit.
	 */
	public SearchResultGroupByFunction() {
		setNumberOfInstances(1);
	}
	
	/**
	 * Builds the column data for the event and expands it into group keys; returns null when
	 * getColumnsData found no usable value. The returned list is the shared reuseGroupByValues.
	 */
	public List processEventData(SearchDataComputationFunctionQuery query) throws Exception {
		
		query.getEvent();
		
		
		Object data[]=getColumnsData(query);
		
		if(data==null) {
			return null;
		}
		
		List groupByValues=getGroupByValues(data);
		
		groupByValues=processExtraEventData(query,groupByValues);
		
		return groupByValues;
	}
	
	/**
	 * Hook that lets a subclass add to or change the keys for an event; here the keys pass through
	 * unchanged.
	 */
	protected List processExtraEventData(SearchDataComputationFunctionQuery query,List groupByValues) throws Exception {
		return groupByValues;
	}
	
	/**
	 * Routes the event to the function of every group key it yields, creating missing groups from
	 * the template, and then always to the total function.
	 */
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		// Placeholder groups exist only while no real event has been seen, so they are dropped as
		// soon as one arrives.
		if(emptyByMap!=null){
			emptyByMap=null;
		}
		
		if(query==null || query.getEvent()==null) {
			return;
		}
		
		
		
		
		updateEventData(query.getEvent());
		
		
		
		SearchDataComputationFunction currFunction=null;
		
		
		// With no group columns set, only the total function sees events.
		if(columns!=null) {
			List groupByValues=processEventData(query);
			if(groupByValues==null) {
				return ;
			}
			
			// The map is created lazily on the first grouped event unless an external map was
			// already set.
			if(groupByMap==null) {
				createGroupsMap();
			}
			
			for(int i=0;i<groupByValues.size();i++) {
				
				SearchResultGroupByValue groupByValue=(SearchResultGroupByValue)groupByValues.get(i);
				
				currFunction=(SearchDataComputationFunction)groupByMap.get(groupByValue);
				if(currFunction==null) {
					
					// A new group is made only when a template exists; without one, an event whose
					// key has no group reaches only the total.
					if(reuseFunction!=null) {
						// When another key with the same string form is cached, that cached object
						// becomes the map key, so repeated groups share one key object; entries
						// stay in the cache even after their group is removed.
						if(reuseKeys!=null) {
							final String key = groupByValue.toString();
							final SearchResultGroupByValue newGroupByValue = (SearchResultGroupByValue)reuseKeys.get(key);
							if(newGroupByValue==null) {
								reuseKeys.put(new String(key), groupByValue);
							}else {
								groupByValue=newGroupByValue;
							}
						}
						currFunction=(SearchDataComputationFunction)reuseFunction.clone();
						currFunction.setIgnoreEmptyData(true);
						groupByMap.put(groupByValue,currFunction);
						
						// Both counters feed truncate; removeGroupByValue subtracts the same
						// amounts when a group is dropped.
						numberOfInstances++;
						totalMemory+=currFunction.getMemorySize();
						totalMemory+=groupByValue.getMemorySize();
					}
				}
				
				if(currFunction!=null) {
					// The query's own keys are saved so they can be restored in the finally block
					// even if the group function throws.
					final Object[] groupByKeys = query.getGroupByKeys(); 
					
					// The trailing key slots (after columns.length) are passed as the query's
					// group keys so the group function sees its own key values. Example: with 2
					// columns and 1 key, data [host, user, k] gives keys [k].
					if(getFunctionKeysCount()>0) {
						final Object[] data = groupByValue.getData();
						if(data!=null && data.length>0) {
							final Object[] keys = new Object[getFunctionKeysCount()];
							for(int j=0;j<keys.length;j++) {
								// A key slot past the end of the data stays null instead of
								// failing.
								if((columns.length+j)<data.length) {
									keys[j]=data[columns.length+j];
								}
							}
							query.setGroupByKeys(keys);
						}
						
					}
					try {
						currFunction.processEvent(query);
					}finally {
						query.setGroupByKeys(groupByKeys);
					}
					

				}
			}
		}
		
		
		if(totalFunction==null) {
			
			// Under a prefix, the total lives in the group map under a prefix key with null data,
			// so it is shared with, and found again in, the external map.
			if(externalPrefix!=null) {
				SearchResultGroupByValue groupByValue=createGroupByValue(null);
				totalFunction=(SearchDataComputationFunction)groupByMap.get(groupByValue);
				if(totalFunction==null) {
					totalFunction=(SearchDataComputationFunction)delegateFunction.clone();
					totalFunction.setIgnoreEmptyData(true);
					groupByMap.put(groupByValue,totalFunction);
					
					// The total adds to memory here but not to the instance count.
					totalMemory+=totalFunction.getMemorySize();
					totalMemory+=groupByValue.getMemorySize();
				}
			}else {
				// Without a prefix the total lives only in this field and is not a map entry.
				totalFunction=(SearchDataComputationFunction)delegateFunction.clone();
				totalFunction.setIgnoreEmptyData(true);
			}
		}
		currFunction=totalFunction;
		
		
		if(currFunction!=null) {				
			currFunction.processEvent(query);
		}
	}
	
	/**
	 * Makes placeholder groups for an event when no real group exists yet, each holding a template
	 * clone fed through processEmptyEvent, so the output can still show group values. It does
	 * nothing once a real group exists or while no template is set.
	 */
	public void processEmptyEvent(SearchDataComputationFunctionQuery query) throws Exception {
		if(query==null || query.getEvent()==null) {
			return;
		}
		
		if(groupByMap!=null && !groupByMap.isEmpty()) {
			return;
		}
		
		if(reuseFunction==null) {
			return;
		}
		
		
		query.getEvent();
		
		Object data[]=getColumnsData(query);
		
		if(data==null) {
			return ;
		}
		

		if(emptyByMap==null) {
			createEmptyMap();
		}

		SearchDataComputationFunction currFunction=null;
		
		
		List groupByValues=getGroupByValues(data);

		for(int i=0;i<groupByValues.size();i++) {
			
			SearchResultGroupByValue groupByValue=(SearchResultGroupByValue)groupByValues.get(i);
			
			groupByValue.toString();
			currFunction=(SearchDataComputationFunction)reuseFunction.clone();
			currFunction.processEmptyEvent(query);
			
			// A later placeholder with an equal key replaces the earlier one.
			emptyByMap.put(groupByValue,currFunction);
		}
	}	
	
	/**
	 * Returns the prefix of a prefix key, and null for a plain key or null.
	 */
	protected Object getPrefixFromGroupValue(SearchResultGroupByValue groupByValue) {
		if(groupByValue!=null && groupByValue instanceof SearchResultGroupByPrefixValue) {
			return ((SearchResultGroupByPrefixValue)groupByValue).getPrefix();
		}
		return null;
	}
	
	/**
	 * Changes the prefix in place on prefix keys only; plain keys and null are left as they are.
	 */
	protected void updatePrefixFromGroupValue(SearchResultGroupByValue groupByValue,Object prefix) {
		if(groupByValue!=null && groupByValue instanceof SearchResultGroupByPrefixValue) {
			((SearchResultGroupByPrefixValue)groupByValue).setPrefix(prefix);
		}
	}	
	
	
	/**
	 * True when both refer to the same object, both are null, or both are non-null and equal.
	 */
	protected boolean isPrefixEqualsGroupValue(Object externalPrefix,Object tmpPrefix) {
		if(!(tmpPrefix==externalPrefix || ( externalPrefix!=null && tmpPrefix!=null && externalPrefix.equals(tmpPrefix) ))){
			return false;
		}
		return true;
	}

	/**
	 * Hook for subclasses; returning false means an event with no non-null group value is not
	 * grouped.
	 */
	protected boolean isAllowNoGroupByColumnData() {
		return false;
	}
	
	/**
	 * Fills slots 0 to columns.length-1 from the event's columns and the next functionKeysCount
	 * slots from the delegate's keys. A null value becomes "" and does not count as found; long
	 * strings are cut per MAX_KEY_CHARS.
	 */
	protected Object[] getColumnsData(SearchDataComputationFunctionQuery query) throws Exception {
		boolean generateNewStringForObject=false;
		
		SearchDataModelEvent event=query.getEvent();
		
		
		Object data[]=new Object[columns.length+functionKeysCount];
		
		boolean foundColumn=false;
		for(int i=0;i<columns.length;i++) {
			SearchDataMetaQuery metaQuery= columns[i].getMetaQuery();
			Object obj=event.getDataByMeta(metaQuery, true);
			// The column format runs before the null check, so a format that returns null also
			// yields "".
			if(metaCols!=null && metaCols[i]!=null && metaCols[i].getColumnFormat()!=null) {
				obj=metaCols[i].getColumnFormat().format(obj,event);
			}
			
			if(obj==null) {
				data[i]="";
			} else {
				
				if(obj instanceof String) {
					String str = ((String)obj).trim();
					
					if(MAX_KEY_CHARS>0 && str.length()>MAX_KEY_CHARS) {
						obj = str.substring(0, MAX_KEY_CHARS)+" ...";
						
					}else if(generateNewStringForObject) {
						obj=new String(str);	
					}
				}
				
				data[i]=obj;
				foundColumn=true;
			}
			
		}
		
		if(functionKeysCount>0) {
			// The dedicated keys clone is asked first; the delegate itself is used only when no
			// keys clone exists.
			final Object[] keys = keysFunction!=null?keysFunction.getFunctionGroupByKeys(query):delegateFunction.getFunctionGroupByKeys(query);
			
			// When no keys come back, the key slots stay null rather than "".
			if(keys!=null) {
				for(int i=0;i<keys.length;i++) {
					Object obj = keys[i];
					if(obj==null) {
						data[columns.length+i]="";
					} else {
					
						if(obj instanceof String) {
							String str = ((String)obj).trim();
							
							if(MAX_KEY_CHARS>0 && str.length()>MAX_KEY_CHARS) {
								obj = str.substring(0, MAX_KEY_CHARS)+" ...";
								
							}else if(generateNewStringForObject) {
								obj=new String(str);	
							}
						}
						
						data[columns.length+i]=obj;
						foundColumn=true;
					}
					
				}
			}
		}		
		
		// Returns null when every slot was null or no slots exist, unless the subclass allows
		// that.
		if(!foundColumn && !isAllowNoGroupByColumnData()) {
			return null;
		}
		
		return data;
	}	
	
	/**
	 * Builds a key with this function's current prefix, so the same data under different prefixes
	 * gives different keys.
	 */
	protected SearchResultGroupByValue createGroupByValue(Object[] data) {
		return createGroupByValue(externalPrefix,data);
	}
	
	/**
	 * Rebuilds a key received from elsewhere with this function's prefix, keeping its data.
	 */
	protected SearchResultGroupByValue createNewGroupByValue(SearchResultGroupByValue oldEvent) {
		if(oldEvent==null) {
			return null;
		}
		return createGroupByValue(externalPrefix,oldEvent.getData());
	}
	
	/**
	 * A non-null prefix gives a prefix key; otherwise a plain key holding only the data.
	 */
	protected SearchResultGroupByValue createGroupByValue(Object externalPrefix,Object[] data) {
		SearchResultGroupByValue groupByValue=null;
		if(externalPrefix!=null) {
			groupByValue=new SearchResultGroupByPrefixValue(externalPrefix,data);
		}else {
			groupByValue=new SearchResultGroupByValue(data);
		}
		return groupByValue;
	}
	
	/**
	 * Turns one data array into the keys for one event: a single key when no slot holds a List,
	 * else one key per combination of list elements. Example: ["h1", [a,b], [x,y,z]] first becomes
	 * 2 keys for slot 1, then 6 for slot 2. An empty list gives no keys, so the event reaches only
	 * the total.
	 */
	protected List getGroupByValues(Object[] data) {
		boolean foundList=false;
		if(reuseGroupByValues==null) {
			reuseGroupByValues=new ArrayList();
		}else {
			reuseGroupByValues.clear();
		}
		
		SearchResultGroupByValue groupByValue=createGroupByValue(data);
		
		
		reuseGroupByValues.add(groupByValue);
		for(int i=0;i<data.length;i++) {
			// This pass only checks for lists, since without one the single key built above is the
			// whole answer.
			if(data[i] instanceof List) {
				foundList=true;
			}
		}
		
		List newGroupByValues,currentList;
		
		if(foundList) {
			// Expand every list value into one group per element (cartesian product)
			for(int i=0;i<data.length;i++) {
				newGroupByValues=new ArrayList();
				if(reuseGroupByValues.isEmpty()) {
					break;
				}
				// The list for slot i is read from the first key, since earlier passes only
				// replaced earlier slots and every key still holds the same original object at
				// slot i.
				groupByValue=(SearchResultGroupByValue)reuseGroupByValues.get(0);
				
				Object[] currentData=groupByValue.getData();
				SearchResultGroupByValue currentGroupByValue=null,newGroupByValue=null;
				if(currentData[i] instanceof List) {
					currentList=(List)currentData[i];
					Object currentObj=null;
					for(int j=0;j<currentList.size();j++) {
						currentObj=currentList.get(j);
						Object[] tmpData, newData=null;
						for(int k=0;k<reuseGroupByValues.size();k++) {
							currentGroupByValue=(SearchResultGroupByValue)reuseGroupByValues.get(k);
							tmpData=currentGroupByValue.getData();
							newData=new Object[tmpData.length];
							// Each combination gets its own copy of the data, so changing slot i
							// does not touch the keys it was made from.
							System.arraycopy(tmpData, 0, newData, 0, tmpData.length);
							newData[i]=currentObj;
							
							
							newGroupByValue=createGroupByValue(newData);
							newGroupByValues.add(newGroupByValue);
						}
					}
				}else {
					newGroupByValues.addAll(reuseGroupByValues);
				}
				
				// Each pass replaces the list with one multiplied by the size of the List in slot
				// i. Slots that are not lists keep every entry.
				reuseGroupByValues=newGroupByValues;
			}
		}
		return reuseGroupByValues;
	}
	
	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	/**
	 * Builds metaCols in step with the columns so index i matches; null clears both.
	 */
	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
		if(columns==null) {
			metaCols=null;
		}else {
			metaCols=new SearchDataMetaColumnInfo[columns.length];
			for(int i=0;i<columns.length;i++) {
				metaCols[i] = columns[i].createSearchMetaColumn();
			}
		}
	}

	/**
	 * Builds the output table: the inherited finalization first, then a totals row from the total
	 * function, then rows for each group, then rows for placeholder groups. If no request is
	 * derived for the delegate, a request built around the total function is used.
	 */
	public void doFinal(SearchDataDoFinalRequest request) {
		SearchDataDoFinalRequest finalRequest=getDelegateFinalRequest(request);
		if(finalRequest==null && totalFunction!=null) {
			finalRequest = new SearchDataDoFinalRequest(totalFunction);
		}
		
		// When set, each function's result model is cleared right after its rows are taken.
		final boolean clearResultsModel=getDataResult()!=null && getDataResult().isClearResultsModel();
		super.doFinal(finalRequest);
		
		
		// The result model is the table model made by initTableModel.
		SearchResultTableDataModel tableModel=(SearchResultTableDataModel)getResultModel();
		
		SearchResultTableDataRow row;
		
		
		Map groupByMap=getGroupByMap();
		
		
		
		if(groupByMap!=null && tableModel!=null) {
			if(totalFunction!=null) {
				// The direct total is cleared while the total row itself is computed, then set
				// after it when the delegate uses totals, so the groups finalized below can see
				// it.
				if(finalRequest!=null) {
					finalRequest.setDirectTotalFunction(null);	
				}
				// The totals row gets one "" per group column so its cells line up with the group
				// rows.
				Object[] data=new Object[columns.length];
				for(int i=0;i<data.length;i++) {
					data[i]="";
				}
				
				SearchResultGroupByValue groupByValue=new SearchResultGroupByValue(data);
				row=getTableRow(finalRequest,totalFunction,groupByValue);
				
				if(clearResultsModel) {
					totalFunction.clearResultModel();
				}

				if(row!=null) {
					tableModel.setTotalRowsEvent(row);
				}
				if(totalFunction.getResultModel()!=null) {
					
					JSONObject uiPrefs=totalFunction.getResultModel().getUiPrefs();
					if(uiPrefs!=null) {
						tableModel.addUIPrefs(uiPrefs,true);
					}
				}

				boolean useTotal=delegateFunction!=null && delegateFunction.isTotalUsed();
				
				if(useTotal) {
					if(finalRequest==null) {
						finalRequest = new SearchDataDoFinalRequest();
					}
					finalRequest.setDirectTotalFunction(totalFunction);
				}
			}
			
			

			Map.Entry entry;
			SearchResultGroupByValue groupByValue;
			SearchDataComputationFunction func;
			List<SearchResultTableDataRow> rows;
			
			Iterator iterator=groupByMap.entrySet().iterator();
			while(iterator.hasNext()) {

				entry=(Map.Entry)iterator.next();
				
				groupByValue=(SearchResultGroupByValue)entry.getKey();
				
				func=(SearchDataComputationFunction)entry.getValue();
				
				
				// A function that reports several events gives several rows for one group;
				// otherwise only its first row is used.
				if(func.isMultiEvents()) {
					rows=getTableRows(finalRequest,func,groupByValue);
					
					if(clearResultsModel) {
						func.clearResultModel();
					}

					if(rows!=null && !rows.isEmpty()) {
						for(int i=0;i<rows.size();i++) {
							SearchResultTableDataRow messageModel = rows.get(i);
							tableModel.addRow(messageModel);
						}
					}	
					
				}else {
					row=getTableRow(finalRequest,func,groupByValue);
					
					if(clearResultsModel) {
						func.clearResultModel();
					}

					if(row!=null) {
						
						tableModel.addRow(row);
					}
				}
			}

			// Placeholder groups are written after the real groups.
			Map emptyMap=getEmptyByMap();
			if(emptyMap!=null && tableModel!=null) {
				iterator=emptyMap.entrySet().iterator();
				while(iterator.hasNext()) {
					entry=(Map.Entry)iterator.next();
					groupByValue=(SearchResultGroupByValue)entry.getKey();
					func=(SearchDataComputationFunction)entry.getValue();
					
					
					if(func.isMultiEvents()) {
						rows=getTableRows(finalRequest,func,groupByValue);
						
						if(clearResultsModel) {
							func.clearResultModel();
						}

						if(rows!=null && !rows.isEmpty()) {
							for(int i=0;i<rows.size();i++) {
								SearchResultTableDataRow messageModel = rows.get(i);
								tableModel.addRow(messageModel);
							}
						}	
						
					}else {
						row=getTableRow(finalRequest,func,groupByValue);
						
						if(clearResultsModel) {
							func.clearResultModel();
						}

						if(row!=null) {
							tableModel.addRow(row);
						}
					}
				}
			}	
			
		}
		
	}	
	
	/**
	 * Rebuilds a fresh, empty table model when one exists.
	 */
	public void resume() {
		if(getResultModel()!=null) {
			initTableModel();
		}
	}
	
	/**
	 * The template is cleared as well as this function's own model.
	 */
	public void clearResultModel() {
		super.clearResultModel();
		if(reuseFunction!=null) {
			reuseFunction.clearResultModel();
		}
	}
	
	
	/**
	 * Drops groups until the instance count, and memory when a memory limit is given, fall within
	 * the request's limits. Each group is finalized into a row; groups giving no row are removed
	 * outright; the rest are sorted and removed from the end of the sorted order. Dependency
	 * functions are counted together with this one and lose the same keys.
	 */
	public void truncate(SearchDataTruncateRequest truncateRequest) {
		
		// A limit of zero or less means no truncation.
		if(truncateRequest.getTruncateNumber()<=0) {
			return;
		}
		
		LinkedList removedList=new LinkedList();
		LinkedList eventsList=new LinkedList();
		final HashMap rowToGroupByMap = new HashMap();
		
		Map.Entry entry;
		
		SearchResultGroupByValue groupByValue;
		SearchDataComputationFunction func; 
		
		SearchResultTableDataRow row;
		
		SearchResultTableDataModel tableModel=(SearchResultTableDataModel)getResultModel();
		SearchDataModelMeta meta = getMeta();
		
		SearchDataDoFinalRequest finalRequest=getDelegateFinalRequest(truncateRequest.getFinalRequest());
		if(finalRequest==null && totalFunction!=null) {
			finalRequest = new SearchDataDoFinalRequest(totalFunction);
		}
		
		
		Map currGroupByMap=groupByMap;
		
		if(currGroupByMap!=null && tableModel!=null) {
			Iterator iterator=currGroupByMap.entrySet().iterator();
			while(iterator.hasNext()) {
				
				entry=(Map.Entry)iterator.next();
				
				
				
				groupByValue=(SearchResultGroupByValue)entry.getKey();
				func=(SearchDataComputationFunction)entry.getValue();
				// Each group is finalized here to get the row that the sort uses.
				row=getTableRow(finalRequest,func,groupByValue);
				if(row!=null) {
					row.setMeta(meta);
	
					eventsList.add(row);
					rowToGroupByMap.put(row, groupByValue);
				}else {
					removedList.add(groupByValue);
				}
			}
		}
		
		// Groups without a row are removed after the map walk, so the map is not changed while it
		// is being iterated.
		for(int i=0;i<removedList.size();i++) {
			groupByValue=(SearchResultGroupByValue)removedList.get(i);
			removeGroupByValue(groupByValue);
		}
		
		SearchResultTableDataRow rows[]=(SearchResultTableDataRow[])eventsList.toArray(new SearchResultTableDataRow[eventsList.size()]);
		
		
		int i;
		List dependencyList=truncateRequest.getDependencyFunctions();

		
		if(dependencyList!=null && dependencyList.size()>0) {
			// Rows are sorted by the request's comparator, or by event time by default, and
			// removal starts from the last row.
			Arrays.sort(rows,truncateRequest.getEventsComparator()!=null?truncateRequest.getEventsComparator():new SearchDataModelEventTimeComparator());
			long instances,memory,funcInstances,funcMemory;
				
			instances=getNumberOfInstances();
			memory=getMemorySize();
			
			SearchResultGroupByFunction functions[]= (SearchResultGroupByFunction[])dependencyList.toArray(new SearchResultGroupByFunction[dependencyList.size()]);
			// Collects the prefixes of dependency totals, which are prefix keys with null data, so
			// the same group data can also be removed under each of those prefixes.
			Set prefixesSet = new HashSet();
			for(i=0;i<functions.length;i++) {
				SearchResultGroupByFunction searchResultGroupByFunction = functions[i];
				instances=instances+searchResultGroupByFunction.getNumberOfInstances();
				memory=memory+searchResultGroupByFunction.getMemorySize();
				if(searchResultGroupByFunction.isExternalUsed) {
					final Map map = searchResultGroupByFunction.getGroupByMap();
					if(map!=null) {
						for(Object obj:map.keySet()) {
							if(obj instanceof SearchResultGroupByPrefixValue) {
								SearchResultGroupByPrefixValue prefixValue = (SearchResultGroupByPrefixValue)obj;
								if(prefixValue.getData()==null &&  prefixValue.getPrefix()!=null){
									prefixesSet.add(prefixValue.getPrefix());
								}
								
							}
						}
					}
				}
			}

			// Stops once the combined count, and memory when a memory limit is given, are within
			// limits, or when rows run out. Example: a combined count of 6 with limit 3 removes
			// the last three rows.
			for(i=rows.length;--i>=0 && (instances>truncateRequest.getTruncateNumber() || (truncateRequest.getTruncateMemory()>0 && memory>truncateRequest.getTruncateMemory()));) {
				
				groupByValue=(SearchResultGroupByValue)rowToGroupByMap.get(rows[i]);
				funcInstances=getNumberOfInstances();
				funcMemory=getMemorySize();
				removeGroupByValue(groupByValue);
				// Counts and memory are measured before and after each removal so the running
				// totals follow the real change.
				instances=instances+getNumberOfInstances()-funcInstances;
				memory=memory+getMemorySize()-funcMemory;


				for(int j=0;j<functions.length;j++) {
					SearchResultGroupByFunction searchResultGroupByFunction = functions[j];
					funcInstances=searchResultGroupByFunction.getNumberOfInstances();
					funcMemory=searchResultGroupByFunction.getMemorySize();
					searchResultGroupByFunction.removeGroupByValue(groupByValue);
					if(!prefixesSet.isEmpty()) {
						SearchResultGroupByPrefixValue prefixValue=null;
						for(Object obj:prefixesSet) {
							if(prefixValue==null) {
								// One prefix key is built and then re-pointed at each prefix;
								// removal only looks it up, so reusing it is enough.
								prefixValue=(SearchResultGroupByPrefixValue) createGroupByValue(obj,groupByValue.getData());
							}else {
								prefixValue.setPrefix(obj);
							}
							searchResultGroupByFunction.removeGroupByValue(prefixValue);	
						}
					}
					instances=instances+searchResultGroupByFunction.getNumberOfInstances()-funcInstances;
					memory=memory+searchResultGroupByFunction.getMemorySize()-funcMemory;
				}
			}
			
			
		}else {		
			// Sorting is skipped when this function is already within limits.
			if(numberOfInstances>truncateRequest.getTruncateNumber() || (truncateRequest.getTruncateMemory()>0 && totalMemory>truncateRequest.getTruncateMemory())) {
				Arrays.sort(rows,truncateRequest.getEventsComparator()!=null?truncateRequest.getEventsComparator():new SearchDataModelEventTimeComparator());
				for(i=rows.length;--i>=0 && (numberOfInstances>truncateRequest.getTruncateNumber() || (truncateRequest.getTruncateMemory()>0 && totalMemory>truncateRequest.getTruncateMemory()));) {
					groupByValue=(SearchResultGroupByValue)rowToGroupByMap.get(rows[i]);
					removeGroupByValue(groupByValue);
				}
			}
		}

	}

	
	/**
	 * Removes a group and lowers the count and memory only when a group was really there; memory
	 * never goes below zero. A missing map or key does nothing.
	 */
	public void removeGroupByValue(SearchResultGroupByValue groupByValue) {
		if(groupByMap==null) {
			return;
		}
		SearchDataComputationFunction func= (SearchDataComputationFunction)groupByMap.remove(groupByValue);
		if(func!=null) {
			numberOfInstances--;
			totalMemory-=func.getMemorySize();
			totalMemory-=groupByValue.getMemorySize();
			if(totalMemory<0) {
				totalMemory=0L;
			}
		}
	}
	
	
	/**
	 * Resets the reused key list, builds a new table model, and makes the template and, when the
	 * delegate needs keys, the keys clone. If cloning fails, the delegate itself is used.
	 */
	public void init() {
		super.init();
		reuseGroupByValues=null;
		initTableModel();
		if(delegateFunction!=null) {
			try {
				reuseFunction=(SearchDataComputationFunction)delegateFunction.clone();
			}catch(CloneNotSupportedException e) {
				log.error("Failed to clone delegate function "+delegateFunction,e);
				reuseFunction=delegateFunction;
			}
			reuseFunction.setReusable(true);
			
			if(getFunctionKeysCount()>0) {
				try {
					keysFunction=(SearchDataComputationFunction)delegateFunction.clone();
				}catch(CloneNotSupportedException e) {
					log.error("Failed to clone keys function "+delegateFunction,e);
					keysFunction=delegateFunction;
				}
				keysFunction.setReusable(true);
			}
		}
	}
	
	/**
	 * Refreshes the template only when one already exists, which init ensures, and always takes
	 * the key count from the new delegate.
	 */
	public void setDelegateFunction(SearchDataComputationFunction delegateFunction) {
		super.setDelegateFunction(delegateFunction);
		if(reuseFunction!=null && delegateFunction!=null) {
			try {
				reuseFunction=(SearchDataComputationFunction)delegateFunction.clone();
			}catch(CloneNotSupportedException e) {
				log.error("Failed to clone delegate function "+delegateFunction,e);
				reuseFunction=delegateFunction;
			}
			reuseFunction.setReusable(true);
		}
		if(delegateFunction!=null) {
			
			// A non-zero count makes each key carry that many extra slots after the columns.
			this.setFunctionKeysCount(delegateFunction.getFunctionGroupByKeyCount());
			if(getFunctionKeysCount()>0) {
				try {
					keysFunction=(SearchDataComputationFunction)delegateFunction.clone();
				}catch(CloneNotSupportedException e) {
					log.error("Failed to clone keys function "+delegateFunction,e);
					keysFunction=delegateFunction;
				}
				keysFunction.setReusable(true);
			}			
			
		}
	}
	
	
	/**
	 * Hook; returning false removes links from the group columns added by updateTableListColumns.
	 */
	protected boolean allowLinkable() {
		return true;
	}
	
	protected boolean allowExtraColumnLinkable() {
		return allowLinkable();
	}
	
	/**
	 * Output columns are the group columns, then the extra columns, then the delegate's meta
	 * columns, which matches the slot order used in getTableRow.
	 */
	protected void initTableModel() {
		SearchResultTableDataModel tableModel=new SearchResultTableDataModel();
		resultModel=tableModel;
		if(resultModel!=null) {
			resultModel.setCpuLimit(getCpuLimit());	
		}
		
		SearchDataModelMeta meta = delegateFunction==null?null:delegateFunction.getMeta();
		if(meta==null) {
			// Without delegate meta, a default table meta is used instead.
			meta=new SearchDataModelTableMeta();
		}
		ArrayList list = new ArrayList();
		
		updateTableListColumns(list,getColumns(),allowLinkable(),metaCols);
		
		updateTableListColumns(list,getExtraColumns(),allowExtraColumnLinkable(),null);

		if(meta!=null) {
			//----------------- Update from function meta data
			SearchDataMetaColumnInfo[] functionColumns = meta.getColumns();
			if(functionColumns!=null) {
				for(int i=0;i<functionColumns.length;i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = functionColumns[i];
					list.add(searchDataMetaColumnInfo);
					
				}
			}
		}
		
		tableModel.setMeta((SearchDataMetaColumnInfo[])list.toArray(new SearchDataMetaColumnInfo[list.size()]));
		
		final SearchResultDataModel delModel = delegateFunction==null?null:delegateFunction.getResultModel();
		// The over-time flag is copied from the delegate's model.
		if(delModel instanceof SearchResultTableDataModel && ((SearchResultTableDataModel)delModel).isOverTime()) {
			tableModel.setOverTime(true);
		}
	}
	
	/**
	 * Appends one group column per entry, named from metaCols when present or from the show name
	 * typed "string". A link is considered when the input model asks for one, the upstream output
	 * is a records model, or the upstream column is linkable. The display format then decides:
	 * none gives an equals link; "regexp" needs REGEXP_LINKABLE; "apptag" is always linkable; any
	 * other needs FORMAT_LINKABLE.
	 */
	protected void updateTableListColumns(List list,SearchComputationColumnInfo[] columns,boolean allowLinkable,SearchDataMetaColumnInfo[] metaCols) {
		if(columns==null) {
			return;
		}
		// Remembers where this call's columns start so the unlink pass below only touches them.
		int startList=list.size();
		for(int i=0;columns!=null && i<columns.length;i++) {
			
			SearchDataMetaColumnInfo columnInfo = null;
			if(  metaCols!=null &&  metaCols[i]!=null ) {
				columnInfo= new SearchDataMetaColumnInfo(metaCols[i].getColumnName(),metaCols[i].getColumnType(),"");
				columnInfo.setRealName(columns[i].getColumnName());
			}else {
				columnInfo= new SearchDataMetaColumnInfo(columns[i].getShowName(),"string","");
				columnInfo.setRealName(columns[i].getColumnName());
			}
			if(columnInfo!=null) {
				columnInfo.setFunctionColumn(false);
				columnInfo.setGroupColumn(true);
				
				
				boolean addLink = inputModel!=null && inputModel.shouldAddLink();
				
				String linkableName =null;
				
				if(inputModel instanceof SearchComputationDataModel) {
					final SearchResultDataModel outModel = ((SearchComputationDataModel)inputModel).getOutputModel();
					SearchDataModelMeta m = outModel==null?null:outModel.getMetaData();
					if(outModel instanceof SearchResultRecordsModel) {
						addLink=true;
					}else if(m!=null) {
						SearchDataMetaColumnInfo inputMeta = m.getColumnInfoByMeta(columnInfo.getMetaQuery());
						if(inputMeta!=null && inputMeta.isLinkable()) {
							addLink=true;
							linkableName = inputMeta.getLinkableColumnName();
						}
					}
				}

				if(addLink) {
					
					String displayFormat = columns[i].getDisplayFormat();
					if(displayFormat==null || displayFormat.length()==0) {
						columnInfo.setLinkable(isColumnInfoLinkable(columns[i]));
						columnInfo.setEqualsColumn(true);
					}else  {
							if(displayFormat.startsWith("regexp")) {
								if(REGEXP_LINKABLE) {
									columnInfo.setLinkable(isColumnInfoLinkable(columns[i]));
									columnInfo.setEqualsColumn(false);
								}
							}else if(displayFormat.startsWith("apptag")) {
									columnInfo.setLinkable(true);
									columnInfo.setEqualsColumn(false);
							}else {
								if(FORMAT_LINKABLE) {
									columnInfo.setLinkable(isColumnInfoLinkable(columns[i]));
									columnInfo.setEqualsColumn(false);
								}
							}
						
					}
					if(columnInfo.isLinkable() && linkableName != null) {
						columnInfo.setLinkableName(linkableName);
					}
				}
				
				
				list.add(columnInfo);
			}
		}
		// When links are not allowed, every column added by this call is unlinked, whatever the
		// format rules said.
		if(!allowLinkable){
			
			
			
			for(int i=startList;i<list.size();i++) {
				SearchDataMetaColumnInfo info=(SearchDataMetaColumnInfo)list.get(i);
				info.setLinkable(false);
			}
		}
	}
	
	protected boolean isColumnInfoLinkable(SearchComputationColumnInfo columnInfo) {
		return true;	
		
	}
	

	/**
	 * Gives the copy a new table model and new maps whose functions are cloned entry by entry,
	 * while the key objects are shared with this instance.
	 */
	public Object clone() throws CloneNotSupportedException {
		SearchResultGroupByFunction result=(SearchResultGroupByFunction)super.clone();
		result.initTableModel();
		Object key;
		SearchDataComputationFunction timeFunc;
		Map.Entry entry;
		if(groupByMap!=null) {
			result.createGroupsMap();
			Iterator iterator=groupByMap.entrySet().iterator();
			while(iterator.hasNext()) {
				
				entry=(Map.Entry)iterator.next();
				key=entry.getKey();
				timeFunc=(SearchDataComputationFunction)((SearchDataComputationFunction)entry.getValue()).clone();
				result.groupByMap.put(key,timeFunc);
			}
		}		
		
		if(emptyByMap!=null) {
			result.createEmptyMap();
			Iterator iterator=emptyByMap.entrySet().iterator();
			while(iterator.hasNext()) {
				
				entry=(Map.Entry)iterator.next();
				key=entry.getKey();
				timeFunc=(SearchDataComputationFunction)((SearchDataComputationFunction)entry.getValue()).clone();
				result.emptyByMap.put(key,timeFunc);
			}
		}
		
		return result;
	}
	
	/**
	 * Plain HashMap; other methods check for NavigableMap to tell a sorted source or target map
	 * apart.
	 */
	protected void createGroupsMap() {
		groupByMap=new HashMap();
	}

	
	protected void createEmptyMap() {
		emptyByMap=new HashMap();
	}	
	
	/**
	 * Finalizes the function and returns only the first table row of its model, or null when it
	 * has none. Layout: group slots, extra slots, then the delegate's columns. Example: 2 columns,
	 * 1 key, 1 extra, 3 delegate columns gives 6 cells [c0, c1, "", d0, d1, d2].
	 */
	protected SearchResultTableDataRow getTableRow(SearchDataDoFinalRequest request,SearchDataComputationFunction func,SearchResultGroupByValue groupByValue) {
		if(func!=null && groupByValue!=null) {
			Object[] groupByValues=groupByValue.getData();
			if(groupByValues==null){
				groupByValues=new Object[0];
			}
			// With function keys, only the column slots are shown and the trailing key slots are
			// left out.
			final int groupColumnLength=getFunctionKeysCount()>0?columns.length:groupByValues.length;
			
			func.doFinal(request);
			SearchResultDataModel functionModel=func.getResultModel();
			if(functionModel!=null) {
				
				
				// An over-time model is converted to a table model before its rows are read.
				if(functionModel instanceof SearchResultOverTimeDataModel) {
					functionModel = ((SearchResultOverTimeDataModel)functionModel).convertOverTimeToTableDataModel();
				}
				functionModel.goStart();
				SearchDataModelEvent event=null;
				int colsCount = functionModel.getMetaData().getColumnsCount();
				SearchResultTableDataRow tableRow;
				Object data[];
				
				final int extraCount = extraColumns!=null?extraColumns.length:0;
				
				
				
				while((event=functionModel.nextEvent())!=null) {
					if(event instanceof SearchResultTableDataRow) {
						data=new Object[groupColumnLength+extraCount+colsCount];
						for(int i=0;i<groupColumnLength && i<groupByValues.length;i++) {
							data[i]=groupByValues[i];
						}
						SearchResultTableDataRow rowEvent=(SearchResultTableDataRow)event;
						tableRow=createTableDataRow(groupByValue);
						tableRow.setData(data);
						
						Object[] tableRowExtraData = getTableRowExtraData(request,func,groupByValue);
						if(tableRowExtraData!=null) {
							for(int i=0;i<tableRowExtraData.length;i++) {
								data[groupColumnLength+i]=tableRowExtraData[i];
							}
						}
						
						for(int i=0;i<colsCount;i++) {
					
							// Per-cell link wrappers move along with their cells, shifted by the
							// same offset.
							data[groupColumnLength+extraCount+i]=rowEvent.getValueAt(i);
							if(rowEvent.getLinkWrapperAt(i)!=null) {
								tableRow.addLinkWrapper(groupColumnLength+extraCount+i,rowEvent.getLinkWrapperAt(i));
							}
						}
						
						final GridValueWrapper linkWrapper = rowEvent.getLinkWrapper();
						if(linkWrapper!=null) {
							tableRow.setLinkWrapper(linkWrapper);
						}
						
						// The row takes its time span and event count from the group's function.
						tableRow.setStartTime(func.getStartTime());
						tableRow.setEndTime(func.getEndTime());
						tableRow.setEventsCount(func.getNumberOfEvents());
						
						if(rowEvent!=null) {
							tableRow.setTime(rowEvent.getTime());
						}
						
						return tableRow;
					}	
				}
			}
 		}
		return null;
	}
	
	/**
	 * Gives one "" per extra column; a subclass can supply real values.
	 */
	protected Object[] getTableRowExtraData(SearchDataDoFinalRequest request,SearchDataComputationFunction func,SearchResultGroupByValue groupByValue){
		if(extraColumns!=null && extraColumns.length>0) {
			Object[] data = new Object[extraColumns.length];
			for(int i=0;i<extraColumns.length;i++) {
				data[i]="";
			}
			return data;
		}
		return null;
	}

	/**
	 * Same layout as getTableRow but collects every table row the function yields; an empty list
	 * means no rows and null means a null function or key.
	 */
	protected List<SearchResultTableDataRow> getTableRows(SearchDataDoFinalRequest request,SearchDataComputationFunction func,SearchResultGroupByValue groupByValue) {
		if(func!=null && groupByValue!=null) {
			
			List<SearchResultTableDataRow> result=new ArrayList<>();
			
			Object[] groupByValues=groupByValue.getData();
			final int groupColumnLength=getFunctionKeysCount()>0?columns.length:groupByValues!=null?groupByValues.length:0;
			
			func.doFinal(request);
			SearchResultDataModel functionModel=func.getResultModel();
			
			if(functionModel!=null) {
				if(functionModel instanceof SearchResultOverTimeDataModel) {
					functionModel = ((SearchResultOverTimeDataModel)functionModel).convertOverTimeToTableDataModel();
				}
				
				
				functionModel.goStart();
				SearchDataModelEvent event=null;
				int colsCount = functionModel.getMetaData().getColumnsCount();
				SearchResultTableDataRow tableRow;
				Object data[];
				
				final int extraCount = extraColumns!=null?extraColumns.length:0;
				
				
				while((event=functionModel.nextEvent())!=null) {
					if(event instanceof SearchResultTableDataRow) {
						data=new Object[groupColumnLength+extraCount+colsCount];
						for(int i=0;i<groupColumnLength && i<groupByValues.length;i++) {
							data[i]=groupByValues[i];
						}
						SearchResultTableDataRow rowEvent=(SearchResultTableDataRow)event;
						tableRow=createTableDataRow(groupByValue);
						tableRow.setData(data);
						
						Object[] tableRowExtraData = getTableRowExtraData(request,func,groupByValue);
						if(tableRowExtraData!=null) {
							for(int i=0;i<tableRowExtraData.length;i++) {
								data[groupColumnLength+i]=tableRowExtraData[i];
							}
						}						
						
						for(int i=0;i<colsCount;i++) {
					
							data[groupColumnLength+extraCount+i]=rowEvent.getValueAt(i);
							if(rowEvent.getLinkWrapperAt(i)!=null) {
								tableRow.addLinkWrapper(groupColumnLength+extraCount+i,rowEvent.getLinkWrapperAt(i));
							}
						}
						tableRow.setStartTime(func.getStartTime());
						tableRow.setEndTime(func.getEndTime());
						tableRow.setEventsCount(func.getNumberOfEvents());
						
						if(rowEvent!=null) {
							tableRow.setTime(rowEvent.getTime());
						}
						
						result.add(tableRow);
					}	
				}
			}
			
			
			return result;
 		}
		return null;
	}	
	
	/**
	 * Hook that lets a subclass choose the row type per group.
	 */
	protected SearchResultTableDataRow createTableDataRow(SearchResultGroupByValue groupByValue) {
		return new SearchResultTableDataRow();
	}
	
	/**
	 * Merges another group-by's groups into this one: matching keys merge their functions, new
	 * keys get clones. Real groups also merge into the total, and placeholders are copied by
	 * reference.
	 */
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		long instanceNum=getNumberOfInstances();
		mergeEventData(func);
		
		// The count is set back to its value before mergeEventData, so only groups added below
		// raise it.
		numberOfInstances=instanceNum;

		if(groupByMap==null) {
			createGroupsMap();
		}
		
		
		Map map;
		Iterator iterator;

		Map.Entry entry;
		SearchResultGroupByValue key;
		SearchDataComputationFunction entryFunc,currentGroupByFunc,timeFunc;
		
		if(func instanceof SearchResultGroupByFunction) {
			SearchResultGroupByFunction groupByFunc=(SearchResultGroupByFunction)func;
			map=groupByFunc.getGroupByMap();
			if(map!=null) {
				iterator=map.entrySet().iterator();
				while(iterator.hasNext()) {
					entry=(Map.Entry)iterator.next();
					key=(SearchResultGroupByValue)entry.getKey();
					// Without external maps, total keys (null data) are skipped and the other keys
					// are rebuilt with this function's prefix; with external maps, keys are used
					// as they come.
					if(!isExternalUsed && key.getData()==null) {
						continue;
					}
					if(!isExternalUsed) {
						key=createNewGroupByValue(key);	
					}
					entryFunc=(SearchDataComputationFunction)entry.getValue();
					
					currentGroupByFunc=(SearchDataComputationFunction)groupByMap.get(key);
					if(currentGroupByFunc!=null) {
						currentGroupByFunc.mergeFunction(entryFunc);
					}else {
						
						timeFunc=(SearchDataComputationFunction)entryFunc.clone();

						if(isReuseLocalOnMerging() && reuseFunction!=null) {
							SearchDataComputationFunction currentTimeFunc;
							
							currentTimeFunc=(SearchDataComputationFunction)reuseFunction.clone();
							currentTimeFunc.mergeFunction(timeFunc);
							timeFunc=currentTimeFunc;
							
						}
						
						groupByMap.put(key, timeFunc);
						numberOfInstances++;
						// Memory is counted from the incoming function's size.
						totalMemory+=entryFunc.getMemorySize();
						if(key instanceof SearchResultGroupByValue ) {
							totalMemory+=key.getMemorySize();	
						}
						
					}
					
					if(totalFunction==null) {
						totalFunction=(SearchDataComputationFunction)delegateFunction.clone();
						totalFunction.setIgnoreEmptyData(true);
					}
					// Total keys are never merged into the total, so no total is counted twice.
					if(key.getData()!=null) {
						totalFunction.mergeFunction(entryFunc);	
					}
				}
			}
			if(groupByFunc.emptyByMap!=null && !groupByFunc.emptyByMap.isEmpty()) {
				if(emptyByMap==null) {
					createEmptyMap();
				}
				emptyByMap.putAll(groupByFunc.emptyByMap);
			}
			
		}	
	}
	
	
	
	
	public Map getGroupByMap() {
		return groupByMap;
	}
	
	public Map getEmptyByMap() {
		return emptyByMap;
	}	


	/**
	 * Rebuilds groups from a serialized group-by: each stored function is restored into a clone of
	 * the template, so the template must exist first. The map is recreated unless an external map
	 * is in use. Every restored group is also merged into the total.
	 */
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		Map tmpMap;
		Iterator iterator;

		Map.Entry entry;
		SearchResultGroupByValue key;
		SearchDataComputationFunction func;
		Serializable funcSer;
		
		if(ser instanceof SearchResultGroupByFunction) {
			SearchResultGroupByFunction groupBySer = (SearchResultGroupByFunction)ser;
			if(groupByMap==null || !isExternalUsed) {
				createGroupsMap();
			}
			tmpMap=groupBySer.getGroupByMap();
			if(tmpMap!=null) {
				// A key coming from an unsorted map into a sorted one is rebuilt with this
				// function's prefix.
				boolean updateFromOldMap=!(tmpMap instanceof NavigableMap) && (groupByMap instanceof NavigableMap);
				
				iterator=tmpMap.entrySet().iterator();
				while(iterator.hasNext()) {
					entry=(Map.Entry)iterator.next();
					funcSer=(Serializable)entry.getValue();
					key=(SearchResultGroupByValue)entry.getKey();
					if(updateFromOldMap && externalPrefix!=null) {
						key=createNewGroupByValue(key);	
					}
					
					
					func=(SearchDataComputationFunction)reuseFunction.clone();
					func.updateFromFunctionSerialiaze(funcSer);
					if(reuseKeys!=null) {
						final String key1 = key.toString();
						final SearchResultGroupByValue newGroupByValue = (SearchResultGroupByValue)reuseKeys.get(key1);
						if(newGroupByValue==null) {
							reuseKeys.put(new String(key1), key);
						}else {
							key=newGroupByValue;
						}
					}
					
					// Under a prefix, data for a key already present is merged into the existing
					// function.
					if(externalPrefix!=null) {
						SearchDataComputationFunction tmp = (SearchDataComputationFunction)groupByMap.get(key);
						if(tmp!=null) {
							tmp.mergeFunction(func);
							func=tmp;
						}
					}
					// The count and memory rise only when the key was new.
					if(groupByMap.put(key, func)==null) {
						numberOfInstances++;
						totalMemory+=func.getMemorySize();
						totalMemory+=key.getMemorySize();
					}
		
					
					if(totalFunction==null) {
						totalFunction=(SearchDataComputationFunction)delegateFunction.clone();
						totalFunction.setIgnoreEmptyData(true);
					}
					totalFunction.mergeFunction(func);	
				}				
			}
			tmpMap=groupBySer.getEmptyByMap();
			if(tmpMap!=null && !tmpMap.isEmpty()) {
				createEmptyMap();
				iterator=tmpMap.entrySet().iterator();
				while(iterator.hasNext()) {
					entry=(Map.Entry)iterator.next();
					funcSer=(Serializable)entry.getValue();
					key=(SearchResultGroupByValue)entry.getKey();
					
					func=(SearchDataComputationFunction)reuseFunction.clone();
					func.updateFromFunctionSerialiaze(funcSer);
					emptyByMap.put(key, func);
				}				
			}	
		}	
		
	}
	
	/**
	 * The function serializes itself, carrying the fields not marked transient, such as the group
	 * map, placeholders and prefix.
	 */
	public Serializable getFunctionSerialiaze() throws Exception {
		return this;
	}
	
	public String toString() {
		return "group by "+super.toString()+" - "+groupByMap;
	}
	
	
	protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
		return getColumns();
	}
	
	
	/**
	 * Takes the parent's key cache, so equal keys are shared across both functions.
	 */
	public void updateFromParentFunction(SearchDataComputationFunction parent) {
		super.updateFromParentFunction(parent);
		if(parent instanceof SearchResultGroupByFunction) {
			final SearchResultGroupByFunction groupByFunction = (SearchResultGroupByFunction)parent;
			if(groupByFunction.reuseKeys!=null) {
				reuseKeys=groupByFunction.reuseKeys;
			}
		}
	}
	
	/**
	 * Clears the key cache, which may also be the parent's shared map.
	 */
	public void dispose() {
		super.dispose();
		if(reuseKeys!=null && !reuseKeys.isEmpty()) {
			reuseKeys.clear();
		}
	}

	/**
	 * external resources funcs
	 */
	
	
	public boolean isUsingExternalResources() {
		return true;
	}
	
	public ExternalResourcesFunction getExternalFunction() {
		return this;
	}
	
	/**
	 * The total is dropped when the prefix object differs, so the next event finds or creates the
	 * total under the new prefix.
	 */
	public void setExternalResources(SearchDataFunctionExternalResources resources) {
		if(resources!=null) {
			isExternalUsed=true;
			if(externalPrefix!=resources.getPrefix()) {
				totalFunction=null;
			}
			externalPrefix=resources.getPrefix();
			if(resources.getMap()!=null) {
				groupByMap=resources.getMap();
			}
		}
	}
	
	
	/**
	 * The group map must already be set when this is called.
	 */
	public ExternalResourcesMapIterator getExternalResourcesMapIterator() {
		return new ExternalResourcesMapIterator(groupByMap.entrySet().iterator());
	}


	/**
	 * Writes the placeholder rows, then the rows for one prefix taken from the shared iterator,
	 * and returns that prefix, or null when no entry is left. An entry with null data at the start
	 * of a run becomes the totals row. The run ends at the first entry with a different prefix.
	 */
	public Object doExternalFinal(ExternalResourcesMapIterator iterator) {
		
		SearchDataDoFinalRequest finalRequest=getDelegateFinalRequest(iterator.getFinalRequest());
		
		
		final boolean clearResultsModel=getDataResult()!=null && getDataResult().isClearResultsModel();
		
		super.doFinal(finalRequest);
		
		SearchResultTableDataModel tableModel=(SearchResultTableDataModel)getResultModel();
		
		
		
		if(tableModel!=null) {
			Map emptyMap=getEmptyByMap();
			if(emptyMap!=null && tableModel!=null) {
				SearchResultGroupByValue groupByValue;
				SearchDataComputationFunction func;
				List<SearchResultTableDataRow> rows;
				SearchResultTableDataRow row;
				
				Iterator iter=emptyMap.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					groupByValue=(SearchResultGroupByValue)entry.getKey();
					func=(SearchDataComputationFunction)entry.getValue();
					
					
					if(func.isMultiEvents()) {
						rows=getTableRows(finalRequest,func,groupByValue);
						
						if(clearResultsModel) {
							func.clearResultModel();
						}

						if(rows!=null && !rows.isEmpty()) {
							for(int i=0;i<rows.size();i++) {
								SearchResultTableDataRow messageModel = rows.get(i);
								tableModel.addRow(messageModel);
							}
						}	
						
					}else {
						row=getTableRow(finalRequest,func,groupByValue);
						
						if(clearResultsModel) {
							func.clearResultModel();
						}

						if(row!=null) {
							tableModel.addRow(row);
						}
					}
				}
			}				
		}
		
		if(iterator!=null && tableModel!=null) {
			
			Map.Entry entry;
			SearchResultGroupByValue groupByValue;
			SearchDataComputationFunction func;

			List<SearchResultTableDataRow> rows;
			SearchResultTableDataRow row;
			Object prefix;
			
			boolean useTotal=delegateFunction!=null && delegateFunction.isTotalUsed();
			entry = iterator.getLastEntry(true);
			if(entry==null && iterator.hasNext()) {
				entry=iterator.next();
				iterator.getLastEntry(true);
			}

			if(entry!=null) {
				if(finalRequest!=null) {
					finalRequest.setDirectTotalFunction(null);
				}
				groupByValue=(SearchResultGroupByValue)entry.getKey();
				func=(SearchDataComputationFunction)entry.getValue();
				prefix=getPrefixFromGroupValue(groupByValue);
				// A key without data holds the total of this prefix
				if(groupByValue.getData()==null) {
					Object[] data=new Object[columns.length];
					for(int i=0;i<data.length;i++) {
						data[i]="";
					}
					
					SearchResultGroupByValue rowValue=new SearchResultGroupByValue(data);
					row=getTableRow(finalRequest,func,rowValue);
					if(clearResultsModel) {
						func.clearResultModel();
					}

					if(row!=null) {
						tableModel.setTotalRowsEvent(row);
					}
					
					
					if(totalFunction!=null && totalFunction.getResultModel()!=null) {
						JSONObject uiPrefs=totalFunction.getResultModel().getUiPrefs();
						if(uiPrefs!=null) {
							tableModel.addUIPrefs(uiPrefs,true);
						}
					}
					
					// The prefix's total function is handed to the other groups as the direct
					// total.
					if(useTotal) {
						if(finalRequest==null) {
							finalRequest = new SearchDataDoFinalRequest();
						}
						finalRequest.setDirectTotalFunction(func);
					}
					
					
					entry=null;
				}				
			
			
				Object newPrefix;
				
				while(entry!=null || iterator.hasNext()) {

					if(entry==null) {
						entry=iterator.next();
					}
					groupByValue=(SearchResultGroupByValue)entry.getKey();
					
					newPrefix=getPrefixFromGroupValue(groupByValue);
					// Entries for one prefix are read one after another; the first entry with a
					// different prefix ends this call's run.
					if(!isPrefixEqualsGroupValue(newPrefix, prefix)) {
						break;
					}
					
					iterator.getLastEntry(true);

					func=(SearchDataComputationFunction)entry.getValue();
					
					
					if(func.isMultiEvents()) {
						rows=getTableRows(finalRequest,func,groupByValue);
						
						if(rows!=null && !rows.isEmpty()) {
							for(int i=0;i<rows.size();i++) {
								SearchResultTableDataRow messageModel = rows.get(i);
								tableModel.addRow(messageModel);
							}
						}	
						
					}else {
				
						row=getTableRow(finalRequest,func,groupByValue);
						
						if(clearResultsModel) {
							func.clearResultModel();
						}

						if(row!=null) {
							tableModel.addRow(row);
						}
					}
					entry=null;
				}
				return prefix;
			}
		}
		
		return null;
	}

	/**
	 * No comparator is supplied for external keys.
	 */
	public Comparator getExternalKeysComparator() {
		return null;
	}

	/**
	 * A group key with null data marks a total entry; anything else is not a total.
	 */
	public boolean isTotalKey(Object key) {
		if(key instanceof SearchResultGroupByValue) {
			return ((SearchResultGroupByValue)key).getData()==null;
		}
		return false;
	}

	
	/**
	 * Hook that lets a subclass adjust each restored key.
	 */
	protected SearchResultGroupByValue updateKeyFromFunctionSerialiaze(SearchResultGroupByValue key) {
		return key;
	}
	
	/**
	 * Like updateFromFunctionSerialiaze but reads from external resources, optionally limited to
	 * the inclusive range between prefix-only keys for the from and to prefixes. A prefix updater
	 * may rename each key's prefix; the key is cloned first so the source map's key is left
	 * untouched.
	 */
	public void updateExternalFromFunctionSerialiaze(SearchDataFunctionExternalResources resources) throws Exception {
		if(resources!=null && resources.getMap()!=null) {
			if(groupByMap==null) {
				createGroupsMap();
			}
			Map tmpMap=resources.getMap();
			if(tmpMap!=null) {
					
				if(tmpMap instanceof NavigableMap) {
					if(resources.getFromPrefix()!=null && resources.getToPrefix()!=null) {
						NavigableMap navMap = (NavigableMap)tmpMap;
						tmpMap=navMap.subMap(createGroupByValue(resources.getFromPrefix(),null),true,createGroupByValue(resources.getToPrefix(),null), true);
					}
				}
				boolean updateFromOldMap=!(tmpMap instanceof NavigableMap) && (groupByMap instanceof NavigableMap);
				boolean updateFromCache=getDataResult()!=null && getDataResult().getRequest()!=null && getDataResult().getRequest().isLoadingFromCacheResults();
				
				SearchDataComputationFunction func;
				Serializable funcSer;
				Iterator iterator=tmpMap.entrySet().iterator();
				Map.Entry entry;
				SearchResultGroupByValue key;
				
				// Declared outside the loop, so it stays null while no updater is set.
				Object prefixObject=null;
				while(iterator.hasNext()) {
					entry=(Map.Entry)iterator.next();
					funcSer=(Serializable)entry.getValue();
					key=(SearchResultGroupByValue)entry.getKey();
					if(updateFromOldMap && externalPrefix!=null) {
						key=createNewGroupByValue(key);	
					}
					
					if(resources.getPrefixUpdater()!=null) {
						Object currPrefixObject=getPrefixFromGroupValue(key);
						prefixObject = resources.getPrefixUpdater().updatePrefix(currPrefixObject);
						if(currPrefixObject!=prefixObject) {
							key=key.clone();
						}
					}
					if(prefixObject!=null) {
						updatePrefixFromGroupValue(key,prefixObject);
					}
					key=updateKeyFromFunctionSerialiaze(key);
					
					func=(SearchDataComputationFunction)reuseFunction.clone();
					func.updateFromFunctionSerialiaze(funcSer);
					if(reuseKeys!=null) {
						final String key1 = key.toString();
						final SearchResultGroupByValue newGroupByValue = (SearchResultGroupByValue)reuseKeys.get(key1);
						if(newGroupByValue==null) {
							reuseKeys.put(new String(key1), key);
						}else {
							key=newGroupByValue;
						}
					}
					
					// With an updater, several source keys can map to one key, so an existing
					// function absorbs the new one and its counts are taken off before being added
					// back below.
					if(resources.getPrefixUpdater()!=null) {
						SearchDataComputationFunction tmp = (SearchDataComputationFunction)groupByMap.get(key);
						if(tmp!=null) {
							tmp.mergeFunction(func);
							numberOfInstances--;
							totalMemory-=tmp.getMemorySize();
							totalMemory-=key.getMemorySize();
							func=tmp;
						}
					}
					
					numberOfInstances++;
					totalMemory+=func.getMemorySize();
					totalMemory+=key.getMemorySize();

					groupByMap.put(key, func);
		
					
					if(totalFunction==null) {
						totalFunction=(SearchDataComputationFunction)delegateFunction.clone();
						totalFunction.setIgnoreEmptyData(true);
					}
					totalFunction.mergeFunction(func);	
				}				
			}
		}
		
	}	
	

	/**
	 * Like mergeFunction but takes entries from a resource map, optionally limited to a prefix
	 * range, uses keys as they come, and merges every entry into the total.
	 */
	public void mergeExternalFunction(SearchDataFunctionExternalResources resources) throws Exception{
		if(resources!=null && resources.getMap()!=null) {
			if(groupByMap==null) {
				createGroupsMap();
			}
			Map tmpMap=resources.getMap();
			if(tmpMap!=null) {
				if(tmpMap instanceof NavigableMap) {
					if(resources.getFromPrefix()!=null && resources.getToPrefix()!=null) {
						NavigableMap navMap = (NavigableMap)tmpMap;
						tmpMap=navMap.subMap(createGroupByValue(resources.getFromPrefix(),null),true,createGroupByValue(resources.getToPrefix(),null), true);
					}
				}
				Map.Entry entry;
				Iterator iterator=tmpMap.entrySet().iterator();
				Object key;
				SearchDataComputationFunction timeFunc;
				SearchDataComputationFunction currentTimeFunc;
				while(iterator.hasNext()) {
					entry=(Map.Entry)iterator.next();
					key=entry.getKey();
					timeFunc=(SearchDataComputationFunction)((SearchDataComputationFunction)entry.getValue()).clone();
					currentTimeFunc=(SearchDataComputationFunction)groupByMap.get(key);
					if(currentTimeFunc!=null) {
						currentTimeFunc.mergeFunction(timeFunc);
					}else {
						
						if(isReuseLocalOnMerging() && reuseFunction!=null) {
							currentTimeFunc=(SearchDataComputationFunction)reuseFunction.clone();
							currentTimeFunc.mergeFunction(timeFunc);
							timeFunc=currentTimeFunc;
							
						}						
						
						groupByMap.put(key, timeFunc);
						numberOfInstances++;
						totalMemory+=timeFunc.getMemorySize();
						if(key instanceof SearchResultGroupByValue ) {
							totalMemory+=((SearchResultGroupByValue)key).getMemorySize();	
						}
						
					}
					
					if(totalFunction==null) {
						totalFunction=(SearchDataComputationFunction)delegateFunction.clone();
						totalFunction.setIgnoreEmptyData(true);
					}
					totalFunction.mergeFunction(timeFunc);	
				}
			}
		}
	}
	
	
	/**
	 * Always reports multiple rows.
	 */
	public boolean isMultiRowsFunction() {
		return true;
	}

	public Object getExternalPrefix() {
		return externalPrefix;
	}

	public void setExternalPrefix(Object externalPrefix) {
		this.externalPrefix = externalPrefix;
	}

	public SearchComputationColumnInfo[] getExtraColumns() {
		return extraColumns;
	}

	public void setExtraColumns(SearchComputationColumnInfo[] extraColumns) {
		this.extraColumns = extraColumns;
	}
	
	
	/**
	 * A group-by asks for no group keys of its own, so updateGroupByIfNeededByDelegateFunction
	 * never wraps one.
	 */
	public int getFunctionGroupByKeyCount() {
		return 0;
	}

	
	public int getFunctionKeysCount() {
		return functionKeysCount;
	}

	public void setFunctionKeysCount(int functionKeysCount) {
		this.functionKeysCount = functionKeysCount;
	}

	/**
	 * Wraps a delegate that needs its own group keys in a group-by with zero columns, so events
	 * are grouped only by the delegate's keys. Any other function is returned unchanged.
	 */
	public static SearchDataComputationFunction updateGroupByIfNeededByDelegateFunction(SearchDataComputationFunction delegateFunction) {
		if(delegateFunction!=null && delegateFunction.getFunctionGroupByKeyCount()>0 && !(delegateFunction instanceof SearchResultGroupByFunction)) {
			
			SearchResultGroupByFunction groupByFunction = new SearchResultGroupByFunction();
			groupByFunction.setColumns(new SearchComputationColumnInfo[0]);
			
			groupByFunction.setDelegateFunction(delegateFunction);
			delegateFunction = groupByFunction;							
		}
		return delegateFunction;
	}

	public void setReuseLocalOnMerging(boolean reuseLocal) {
		this.reuseLocalOnMerging=reuseLocal;
	}
	
	public boolean isReuseLocalOnMerging() {
		return reuseLocalOnMerging;
	}	
	
	
	/**
	 * Writes the total and then each group's function state as nested, indented text, for
	 * inspection.
	 */
	public void printData(StringBuffer buffer,String prefix) {
		if(totalFunction!=null) {
			buffer.append(prefix+"total { \n");
			totalFunction.printData(buffer, prefix+"\t");
			buffer.append(prefix+"}\n");
		}
		
		if(groupByMap!=null) {
			buffer.append(prefix+"group { \n");
			for(Object o:groupByMap.entrySet()) {
				Map.Entry entry=(Map.Entry)o;
				String key = entry.getKey().toString();
				Object value = entry.getValue();
				if(value!=null) {
					buffer.append(prefix+"\t"+key+" { \n");
					if(value instanceof SearchDataComputationFunction) {
						SearchDataComputationFunction timeFunc = (SearchDataComputationFunction)value;
						timeFunc.printData(buffer,prefix+"\t\t");
					}else {
						buffer.append(value);
					}
					buffer.append(prefix+"\t}\n");
				}
			}
			buffer.append("}\n");
		}			
	}
}
