/*
 * Runs a script over search events and turns its final output into table rows. For each event,
 * processEvent reads the values of the configured input columns and passes them to a
 * SearchDataScriptContext. doFinal then converts the script's final data into rows of a
 * SearchResultTableDataModel. init or clone creates the script context if it is absent, and init
 * builds the result model from the output column infos, so init must run before doFinal. The final
 * data may be an array of arrays, an array of objects, a flat array, a single object or a scalar,
 * and any cell may be a flagged JSON object that is unwrapped into a value plus display data.
 * Merging and serialization go through the script context, and writeObject stores the context's
 * state in storeObj.
 */
package zalmerio.eye.search.computation.function.script;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.query.operation.script.ScriptOperationContext;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchDataComputationScriptFunction extends SearchDataComputationFunction{

	private static final long serialVersionUID = 3095601045225975943L;
	
	/**
	 * The transient fields are not written by default serialization; only storeObj is.
	 */
	protected transient ScriptOperationContext operationContext = null;
	protected transient SearchDataScriptContext scriptContext = null;
	protected transient SearchComputationColumnInfo[] columnsInfo = null;
	protected transient SearchComputationColumnInfo[] ouputColumnsInfo = null;
    protected Serializable storeObj = null;
    /**
     * Limits the logging of style-parse errors to the first failure per instance.
     */
    protected transient boolean wroteError = false;
	
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		if(query != null && query.getEvent() != null) {
			updateEventData(query.getEvent());
			SearchDataModelEvent event = query.getEvent();
			// One slot per input column, in column order, so the script sees values positionally;
			// null columnsInfo gives an empty array.
			Object[] data = new Object[columnsInfo == null?0:columnsInfo.length];
			if(columnsInfo != null) {
				for(int i=0;i<data.length;i++) {
					SearchDataMetaQuery metaQuery = columnsInfo[i].getMetaQuery();
					data[i] = event.getDataByMeta(metaQuery);
				}
			}
			if(scriptContext != null) {
				scriptContext.processEventData(data);
			}
			
			return;
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone gets its own script context, copied or freshly created, so script state is not
		// shared with this instance. If the new context fails to init, the error is logged and the
		// clone is still returned.
		SearchDataComputationScriptFunction function = (SearchDataComputationScriptFunction)super.clone();
		if(scriptContext != null) {
			function.scriptContext = (SearchDataScriptContext)scriptContext.clone();
		} else {
			function.scriptContext = new SearchDataScriptContext(operationContext);
			try {
				function.scriptContext.init();
			} catch(Exception ex) {
				log.error("Failed to init script context",ex);
			}
		}
		// Only non-reusable functions get a fresh result model; otherwise the clone keeps whatever
		// result model super.clone gave it.
		if(!isReusable()) {
			function.resultModel = function.createResultModel();
		}
		
		return function;
	}
	
	
	@Override
	public void resume() {
		// Casts on the assumption that the result model is a table model, and clears its rows if
		// one exists.
		SearchResultTableDataModel model = (SearchResultTableDataModel)resultModel;
		if(model != null) {
			model.clear();
		}
	}
	
	@Override
	public void init() {
		super.init();
		// A context supplied through setScriptContext is kept; one is created only when none is
		// set.
		if(scriptContext == null) {
			scriptContext = new SearchDataScriptContext(operationContext);
			try {
				scriptContext.init();
			} catch(Exception ex) {
				log.error("Failed to init script context",ex);
			}
		}
				
		// The result model is always rebuilt here, which drops any earlier rows.
		resultModel = createResultModel();
		if(resultModel != null) {
			resultModel.setCpuLimit(getCpuLimit());
		}
	}
	
	/**
	 * Builds one meta column per output column info. When that array is null or empty, it falls
	 * back to a single numeric "Value" column in the "function" group, so the model always has at
	 * least one column, which the scalar branch of doFinal relies on.
	 */
	protected SearchResultTableDataModel createResultModel() {
		SearchResultTableDataModel model = new SearchResultTableDataModel();
		SearchComputationColumnInfo[] viewColumns = getOuputColumnsInfo();
        SearchDataMetaColumnInfo[] columns = null;
        if(viewColumns != null && viewColumns.length > 0) {
        	columns = new SearchDataMetaColumnInfo[viewColumns.length];
            for(int i=0;i<viewColumns.length;i++) {
            	columns[i] = viewColumns[i].createSearchMetaColumn();
            }
        }
        if(columns == null) {
        	SearchDataMetaColumnInfo column = new SearchDataMetaColumnInfo("Value","number","");
        	column.setGroupTypeKey("function");
        	columns = new SearchDataMetaColumnInfo[] {column};
        }
		model.setMeta(columns);
		return model;
	}
	
	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		SearchResultTableDataModel model = (SearchResultTableDataModel)resultModel;
		// A reusable model is cleared so repeated doFinal calls do not pile up rows; a
		// non-reusable model keeps its earlier rows.
		if(isReusable()) {
			model.clear();
		}
		if(scriptContext != null) {
			Object data = scriptContext.getFinalData();
			if(data != null) {
				if(data instanceof JSONArray) {
					JSONArray jsonArr = (JSONArray)data;
					if(jsonArr.size() > 0) {
						// The data shape is chosen from the first element only, and every later
						// element is cast to that same type.
						if(jsonArr.get(0) instanceof JSONArray) {
							for(int j=0;j<jsonArr.size();j++) {
								JSONArray jsonArr0 = (JSONArray)jsonArr.get(j);
								Object[] arr = new Object[model.getMetaData().getColumnsCount()];
								SearchResultTableDataRow row = new SearchResultTableDataRow();
								row.setData(arr);
								// Copies up to the shorter of the column count and the inner array
								// length. For example, [[1,"a"],[2,"b"]] with three columns gives
								// the rows {1,"a",null} and {2,"b",null}.
								for(int i=0;i<arr.length && i < jsonArr0.size();i++) {
									arr[i] = jsonArr0.get(i);
									GridValueWrapper wrapper = getValueWrapper(arr[i]);
									if(wrapper != null) {
										arr[i] = wrapper.getValue();
										row.addLinkWrapper(i, wrapper);
									}
									
								}
								model.addRow(row);
							}
							
						} else  if(jsonArr.get(0) instanceof JSONObject) {
							// Each non-empty object becomes one row, and each cell is read by its
							// column's real name. Keys with no matching column are ignored,
							// missing keys leave null, and empty objects add no row.
							for(int j=0;j<jsonArr.size();j++) {
								JSONObject jsonObj = (JSONObject)jsonArr.get(j);
								if(jsonObj.size() > 0) {
									Object[] arr = new Object[model.getMetaData().getColumnsCount()];
									SearchResultTableDataRow row = new SearchResultTableDataRow();
									row.setData(arr);
									updateRowMeta(jsonObj, row);
									for(int i=0;i<arr.length;i++) {
										SearchDataMetaColumnInfo info = model.getMetaData().getColumnInfoAt(i);
										if(info != null) {
											arr[i] = jsonObj.get(info.getRealName());
											GridValueWrapper wrapper = getValueWrapper(arr[i]);
											if(wrapper != null) {
												arr[i] = wrapper.getValue();
												row.addLinkWrapper(i, wrapper);
											}
										}
									}
									model.addRow(row);
								}
								
								
							}
							
						} else {
							// A flat array of plain values becomes one row, position i to column
							// i; for example, [5,7] with one column gives {5}.
							Object[] arr = new Object[model.getMetaData().getColumnsCount()];
							SearchResultTableDataRow row = new SearchResultTableDataRow();
							row.setData(arr);
							for(int i=0;i<arr.length && i < jsonArr.size();i++) {
								arr[i] = jsonArr.get(i);
								GridValueWrapper wrapper = getValueWrapper(arr[i]);
								if(wrapper != null) {
									arr[i] = wrapper.getValue();
									row.addLinkWrapper(i, wrapper);
								}
								
							}
							model.addRow(row);
						}
						
					}
				} else  if(data instanceof JSONObject) {
					// Same mapping as the array-of-objects branch, but for a single row; an empty
					// object adds nothing.
					JSONObject jsonObj = (JSONObject)data;
					if(jsonObj.size() > 0) {
						Object[] arr = new Object[model.getMetaData().getColumnsCount()];
						SearchResultTableDataRow row = new SearchResultTableDataRow();
						row.setData(arr);
						updateRowMeta(jsonObj, row);
						for(int i=0;i<arr.length;i++) {
							SearchDataMetaColumnInfo info = model.getMetaData().getColumnInfoAt(i);
							if(info != null) {
								arr[i] = jsonObj.get(info.getRealName());
								GridValueWrapper wrapper = getValueWrapper(arr[i]);
								if(wrapper != null) {
									arr[i] = wrapper.getValue();
									row.addLinkWrapper(i, wrapper);
								}
							}
						}
						model.addRow(row);
						
					}
				} else {
					// Any other non-null value goes into the last column with the other cells left
					// null; for example, 42 with columns A and B gives {null,42}.
					Object[] arr = new Object[model.getMetaData().getColumnsCount()];
					arr[arr.length-1] = data;
					SearchResultTableDataRow row = new SearchResultTableDataRow();
					row.setData(arr);
					GridValueWrapper wrapper = getValueWrapper(arr[arr.length-1]);
					if(wrapper != null) {
						arr[arr.length-1] = wrapper.getValue();
						row.addLinkWrapper(arr.length-1, wrapper);
					}
					model.addRow(row);
					
				}
				
				
			}
		}
		
		// UI prefs are applied only when the request has no direct or total function. A result
		// that is not a JSONObject clears the model's prefs.
		if(request == null || request.getDirectOrTotalFunction() == null) {
			Object uiPrefs = scriptContext.getFinalUIPrefs();
			if(uiPrefs != null && uiPrefs instanceof JSONObject) {
				model.addUIPrefs((JSONObject) uiPrefs,true);
			} else {
				model.setUiPrefs(null);
			}
			
		}
	
		
		setResultModel(model);
	}
	
	/**
	 * Reads an optional "rowMetaTime" as a number or a trimmed numeric string; for example, " 1700
	 * " sets time 1700. Long.MIN_VALUE marks a missing or unparseable value, so in that case the
	 * row time is left unchanged.
	 */
	protected void updateRowMeta(JSONObject jsonObj,SearchResultTableDataRow row) {
		Object timeObj = jsonObj.get("rowMetaTime");
		if(timeObj != null) {
			long time = Long.MIN_VALUE;
			if(timeObj instanceof Number) {
				time =  ((Number)timeObj).longValue();
			} else if(timeObj instanceof String) {
				try {
					time = Long.parseLong(timeObj.toString().trim());
				} catch (Exception e) {}
			}
			if(time != Long.MIN_VALUE) {
				row.setTime(time);
			}
		}
	}
	
	/**
	 * Returns null unless the value is a JSONObject whose "isWrapper" reads "true" in any letter
	 * case. Its "value" becomes the cell value, and every other key is optional.
	 */
	protected GridValueWrapper getValueWrapper(Object data) {
		if(data instanceof JSONObject) {
			JSONObject obj = (JSONObject)data;
			Object isWrapper = obj.get("isWrapper");
			if(isWrapper != null && isWrapper.toString().equalsIgnoreCase("true")) {
				GridValueWrapper wrapper = new GridValueWrapper();
				Object val = obj.get("value");
				wrapper.setValue(val);
				Object style = obj.get("styles");
				// "styles" may be a JSON object or a JSON string. If parsing fails, style stays a
				// String and no styles are added.
				if(style instanceof String) {
					String str = style.toString().trim();
					if(str.length() > 0) {
						try {
							JSONParser parser = new JSONParser();
							style = parser.parse(str);
						} catch(Exception ex) {
							if(!wroteError) {
								wroteError = true;
								log.error("Failed to parse style string to json object "+str,ex);
							}
						}
						
					}
				}
				
				if(style != null && style instanceof JSONObject) {
					JSONObject styleJson = (JSONObject)style;
					Iterator iterator = styleJson.keySet().iterator();
					while(iterator.hasNext()) {
						String key = (String)iterator.next();
						// Each style key and value must be a String, since both are cast.
						String value = (String)styleJson.get(key);
						wrapper.addStyle(key, value);
					}
				}
				String classes = (String)obj.get("classes");
				if(classes != null && classes.length() > 0) {
					// Splits class names on runs of whitespace, so "bold  red" gives "bold" and
					// "red"; a leading space gives an empty first name, which is still added.
					String[] names = classes.split("\\s+");
					if(names != null) {
						for (int i = 0; i < names.length; i++) {
							String string = names[i].trim();
							wrapper.addClassName(string);
						}
					}
				}
				
				Object link = obj.get("link");
				// "link" may be one string or an array of strings; any other type is ignored.
				if(link != null) {
					if(link instanceof String) {
						wrapper.setLinks(new String[] {link.toString()});
					} else if(link instanceof JSONArray) {
						JSONArray arr = (JSONArray)link;
						String[] links = new String[arr.size()];
						for (int i = 0; i < links.length; i++) {
							links[i] = (String)arr.get(i);
						}
						wrapper.setLinks(links);
					}
				}
				
				Object images = obj.get("images");
				// "images" follows the same string-or-array rule as "link".
				if(images != null) {
					if(images instanceof String) {
						wrapper.setImagePaths(new String[] {images.toString()});
					} else if(images instanceof JSONArray) {
						JSONArray arr = (JSONArray)images;
						String[] imagesArr = new String[arr.size()];
						for (int i = 0; i < imagesArr.length; i++) {
							imagesArr[i] = (String)arr.get(i);
						}
						wrapper.setImagePaths(imagesArr);
					}
				}
				
				// "customType" and "tooltip" are cast to String, and empty values are skipped.
				String customType = (String)obj.get("customType");
				if(customType != null && customType.length() > 0) {
					wrapper.setCustomType(customType);
				}
				
				String tooltip = (String)obj.get("tooltip");
				if(tooltip != null && tooltip.length() > 0) {
					wrapper.setTooltip(tooltip);
				}
				return wrapper;
			}
		}
		return null;
	}

	public SearchDataScriptContext getScriptContext() {
		return scriptContext;
	}

	public void setScriptContext(SearchDataScriptContext scriptContext) {
		this.scriptContext = scriptContext;
	}
	public SearchComputationColumnInfo[] getColumnsInfo() {
		return columnsInfo;
	}
	public void setColumnsInfo(SearchComputationColumnInfo[] columnsInfo) {
		this.columnsInfo = columnsInfo;
	}
	public SearchComputationColumnInfo[] getOuputColumnsInfo() {
		return ouputColumnsInfo;
	}
	public void setOuputColumnsInfo(SearchComputationColumnInfo[] ouputColumnsInfo) {
		this.ouputColumnsInfo = ouputColumnsInfo;
	}

	@Override
	public boolean isMergeFunction() {
		// Without a script context the function never merges.
		return scriptContext != null?scriptContext.isMerge():false;
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		// Merges only with another script function that has a context; any other function is
		// ignored.
		if(scriptContext != null && func instanceof SearchDataComputationScriptFunction) {
			SearchDataScriptContext funcContext = ((SearchDataComputationScriptFunction)func).getScriptContext();
			if(funcContext != null) {
				scriptContext.mergeFunction(funcContext.getFunctionObject());
			}
		}
	}

	@Override
	public Serializable getFunctionSerialiaze() throws Exception {
		// With a context, the serialized form is the context's state; without one, it is the
		// function object itself.
		if(scriptContext != null) {
			return scriptContext.getFunctionSerialiaze();
		}
		return this;
	}

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		// A whole function object, such as one restored through writeObject, is unwrapped to its
		// storeObj. A null storeObj means there is nothing to restore, so the method returns
		// without touching the context.
		if(ser instanceof SearchDataComputationScriptFunction) {
			SearchDataComputationScriptFunction serFunc = (SearchDataComputationScriptFunction)ser;
			if(serFunc.storeObj == null) {
				return;
			} else {
				ser = serFunc.storeObj;
			}
		}
		if(scriptContext != null) {
			scriptContext.updateFromFunctionSerialiaze(ser);
		}
	}

	@Override
	public boolean isAllowToSplitPerLog() {
		return true;
	}

	public ScriptOperationContext getOperationContext() {
		return operationContext;
	}

	public void setOperationContext(ScriptOperationContext operationContext) {
		this.operationContext = operationContext;
	}
	
	@Override
	public boolean isMultiRowsFunction() {
		return true;
	}
	
	@Override
	public boolean isMultiEvents() {
		return true;
	}

	/**
	 * Only storeObj and the non-transient state come back, and scriptContext is null afterwards,
	 * so updateFromFunctionSerialiaze does nothing until a context is set again.
	 */
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        aInputStream.defaultReadObject();
    }
    
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        try {
			// storeObj is filled before the default write so that it is included. If this fails,
			// the error is logged and the previous storeObj is written; without a context,
			// storeObj points back to this object.
			storeObj = getFunctionSerialiaze();
		} catch (Exception e) {
			log.error("failed to write script ser",e);
		}
        aOutputStream.defaultWriteObject();
    }

	@Override
	public boolean isFunction() {
		return true;
	}
	
}
