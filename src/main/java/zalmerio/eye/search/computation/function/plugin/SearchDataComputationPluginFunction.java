package zalmerio.eye.search.computation.function.plugin;

import com.zalmerio.plugins.common.interfaces.functions.complex.ComplexFunction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

/**
 * Feeds search events to a plugin function and turns its final output into rows of a result table.
 * For each event, processEvent reads one value per configured input column, in column order, and
 * hands the array to the plugin. init starts the plugin and builds a result model, with columns
 * taken from the output column list or a single default "Value" column. doFinal reads the plugin's
 * final data, which may be a JSON array, a JSON object, an Object array or a single value, and
 * adds rows to that model. Serialization stores the plugin's state in storeObj, because the plugin
 * reference itself is transient.
 */
public class SearchDataComputationPluginFunction extends SearchDataComputationFunction {
	
	private static final long serialVersionUID = -5574357093085029888L;
	protected transient PluginKey pluginKey=null;
	protected transient ComplexFunction pluginFunction=null;
	/**
	 * Input columns; each entry's meta query selects one value from an event, and their order sets
	 * the order of the array given to the plugin.
	 */
	protected transient SearchComputationColumnInfo[] columnsInfo=null;
	/**
	 * Output columns that shape the result table; when this is null or empty, createResultModel
	 * falls back to a single default column.
	 */
	protected transient SearchComputationColumnInfo[] ouputColumnsInfo=null;
	/**
	 * Holds the plugin state captured during writeObject, because pluginFunction is transient and
	 * does not survive serialization.
	 */
	protected Serializable storeObj=null;
	/**
	 * Makes a style parse failure be logged only once per instance instead of once per cell.
	 */
	protected transient boolean wroteError=false;

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
	
		if(query==null || query.getEvent()==null){return;}
		
		// The event is refreshed before any values are read from it.
		updateEventData(query.getEvent());
		
		SearchDataModelEvent event=query.getEvent();

		// With no input columns the plugin still receives the event, as an empty array.
		Object[] data=new Object[columnsInfo==null?0:columnsInfo.length];
		if(columnsInfo!=null)
		{
			for (int i = 0; i < data.length; i++) 
			{
				SearchDataMetaQuery metaQuery=columnsInfo[i].getMetaQuery();
				data[i]=event.getDataByMeta(metaQuery);
			}
		}
		
		if(pluginFunction!=null)
		{
			pluginFunction.processEventData(data);	
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataComputationPluginFunction function=(SearchDataComputationPluginFunction)super.clone();
		// The plugin function is copied only when it is Cloneable; otherwise the clone keeps the
		// same plugin instance as the original.
		if( pluginFunction!=null && pluginFunction instanceof Cloneable){
			function.pluginFunction=(ComplexFunction)pluginFunction.clone();
		}
		
		// A function that is not reusable gets a fresh result model, so rows added by the clone
		// stay out of the original's table.
		if(!isReusable())
		{
			function.resultModel=function.createResultModel();
		}
		
		return function;
	}

	@Override
	public void resume() {
		SearchResultTableDataModel model=(SearchResultTableDataModel) resultModel;
		if(model!=null)
		{
			// Clearing drops every row built so far; the column meta is kept.
			model.clear();
		}
	}

	@Override
	public void init() {
		super.init();
		if(pluginFunction!=null)
		{
			// A plugin that fails to initialize is only logged, and the result model below is
			// still built.
			try {
				pluginFunction.init();
				
			} catch (Exception e) {
				log.error("Failed to init plugin function",e);
			}
		}
		
		resultModel=createResultModel();

		if(resultModel!=null)
		{
			resultModel.setCpuLimit(getCpuLimit());
		}

	}
	

	protected SearchResultTableDataModel createResultModel()
	{
		SearchResultTableDataModel model=new SearchResultTableDataModel();

		SearchComputationColumnInfo[] viewColumns=getOuputColumnsInfo();
		SearchDataMetaColumnInfo[] columns=null;
		
		// One table column is created per output column, in the same order, and doFinal fills
		// cells by that position.
		if(viewColumns!=null && viewColumns.length>0)
		{
			columns=new SearchDataMetaColumnInfo[viewColumns.length];
			for (int i = 0; i < viewColumns.length; i++) 
			{
				columns[i]=viewColumns[i].createSearchMetaColumn();
			}
		}
		if(columns==null)
		{
			// Default column used when no output columns are configured; scalar results end up in
			// it because doFinal writes a single value to the last column.
			SearchDataMetaColumnInfo column=new SearchDataMetaColumnInfo("Value", "number", "");
			column.setGroupTypeKey("function");
			columns=new SearchDataMetaColumnInfo[]{column};
		}
		
		model.setMeta(columns);
		return model;
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		
		// doFinal works on the model that init or clone created.
		SearchResultTableDataModel model=(SearchResultTableDataModel) resultModel;
		if(isReusable())
		{
			// A reusable function clears earlier rows so that repeated doFinal calls do not pile
			// up rows.
			model.clear();
		}

		if(pluginFunction!=null)
		{
			Object data=pluginFunction.getFinalData();
			if(data!=null)
			{
				if(data instanceof JSONArray)
				{
					JSONArray jsonArr=(JSONArray) data;
					if(jsonArr.size()>0)
					{
						// The first element alone decides how the whole array is read; an empty
						// array adds no rows.
						if(jsonArr.get(0) instanceof JSONArray)
						{
							for (int j = 0; j <jsonArr.size(); j++) 
							{
								JSONArray jsonArr0=(JSONArray) jsonArr.get(j);
								
								// Inner arrays are matched to columns by position; extra values
								// are dropped and missing ones stay null, e.g. [5,"x"] with three
								// columns gives [5,"x",null].
								Object[] arr=new Object[model.getMetaData().getColumnsCount()];
								SearchResultTableDataRow row=new SearchResultTableDataRow();
								row.setData(arr);
								
								for (int i = 0; i < arr.length && i<jsonArr0.size(); i++) 
								{								
									arr[i]=jsonArr0.get(i);
									GridValueWrapper wrapper=getValueWrapper(arr[i]);
									if(wrapper!=null)
									{
										arr[i]=wrapper.getValue();
										row.addLinkWrapper(i, wrapper);
									}
								}
								model.addRow(row);								
							}
						}else if(jsonArr.get(0) instanceof JSONObject){
							for (int j = 0; j <jsonArr.size(); j++) 
							{
								JSONObject jsonObj=(JSONObject) jsonArr.get(j);
								
								 // Empty objects produce no row.
								 if(jsonObj.size()==0)
								 {
									 continue;
								 }
								 
									Object[] arr=new Object[model.getMetaData().getColumnsCount()];
									SearchResultTableDataRow row=new SearchResultTableDataRow();
									row.setData(arr);
									updateRowMeta(jsonObj,row);
			
									for (int i = 0; i < arr.length; i++) 
									{
										SearchDataMetaColumnInfo info=model.getMetaData().getColumnInfoAt(i);
										if(info!=null)
										{
											// Objects are matched by the column's real name, so
											// keys that match no column are ignored and columns
											// with no key stay null.
											arr[i]=jsonObj.get(info.getRealName());
											
											GridValueWrapper wrapper=getValueWrapper(arr[i]);
											if(wrapper!=null)
											{
												arr[i]=wrapper.getValue();
												row.addLinkWrapper(i, wrapper);
											}
										}
									}
									model.addRow(row);	
							}
							
						}else{
							// An array of plain values becomes one single row, matched by
							// position.
							Object[] arr=new Object[model.getMetaData().getColumnsCount()];
							SearchResultTableDataRow row=new SearchResultTableDataRow();
							row.setData(arr);
							
							for (int i = 0; i < arr.length && i<jsonArr.size(); i++) 
							{								
								arr[i]=jsonArr.get(i);
								GridValueWrapper wrapper=getValueWrapper(arr[i]);
								if(wrapper!=null)
								{
									arr[i]=wrapper.getValue();
									row.addLinkWrapper(i, wrapper);
								}
							}
							model.addRow(row);
						}
					}
				}else if(data instanceof JSONObject)
				{
					JSONObject jsonObj=(JSONObject) data;
					// A non-empty object becomes one row keyed by column real name, the same way
					// as objects inside an array.
					if(jsonObj.size()>0)
					{
			
						Object[] arr=new Object[model.getMetaData().getColumnsCount()];
						SearchResultTableDataRow row=new SearchResultTableDataRow();
						row.setData(arr);
						updateRowMeta(jsonObj,row);

						for (int i = 0; i < arr.length; i++) 
						{
							SearchDataMetaColumnInfo info=model.getMetaData().getColumnInfoAt(i);
							if(info!=null)
							{
								arr[i]=jsonObj.get(info.getRealName());
								
								GridValueWrapper wrapper=getValueWrapper(arr[i]);
								if(wrapper!=null)
								{
									arr[i]=wrapper.getValue();
									row.addLinkWrapper(i, wrapper);
								}
								
							}
						}
						model.addRow(row);
					}
				}
				else{
					Object[] arr=new Object[model.getMetaData().getColumnsCount()];
					SearchResultTableDataRow row=new SearchResultTableDataRow();
					row.setData(arr);
					
					if(data instanceof Object[]){
						Object[] rowArr=(Object[])data;
						// fill the row from its last column backwards
						for (int index=arr.length-1,i=rowArr.length;--i>=0&&index>=0;index--) 
						{
							arr[index]=rowArr[i];

							GridValueWrapper wrapper=getValueWrapper(arr[index]);
							if(wrapper!=null)
							{
								arr[index]=wrapper.getValue();
								row.addLinkWrapper(index, wrapper);
							}
						}
					}else{
						// A single value is written to the last column, which is the only column
						// of the default model.
						arr[arr.length-1]=data;
						
						GridValueWrapper wrapper=getValueWrapper(arr[arr.length-1]);
						if(wrapper!=null)
						{
							arr[arr.length-1]=wrapper.getValue();
							row.addLinkWrapper(arr.length-1, wrapper);
						}
					}
					
					model.addRow(row);
				}
			}
		}


		// The model is set again even when the plugin is missing or returned nothing, and it is
		// then empty when reusable.
		setResultModel(model);
	}
	
	/**
	 * Takes the row time from "rowMetaTime", given either as a number or as a numeric string such
	 * as " 1700 ".
	 */
	protected void updateRowMeta(JSONObject jsonObj,SearchResultTableDataRow row)
	{
		Object timeObj=jsonObj.get("rowMetaTime");
		if( timeObj!=null)
		{
			// Long.MIN_VALUE means "no time", so a missing, non-numeric or unparseable value
			// leaves the row time unset.
			long  time=Long.MIN_VALUE;
			if(timeObj instanceof Number)
			{
				time=((Number)timeObj).longValue();
			}else if(timeObj instanceof String){
				
				try{
					time=Long.parseLong(timeObj.toString().trim());
				}catch (Exception e) {
				}
			}
			if(time!=Long.MIN_VALUE)
			{
				row.setTime(time);
			}
		}
	}
	
	/**
	 * Returns a display wrapper only for a JSON object whose "isWrapper" value reads "true" in any
	 * case, string or boolean; in every other case it returns null and the cell keeps its raw
	 * value.
	 */
	protected GridValueWrapper getValueWrapper(Object data)
	{
		if(data instanceof JSONObject)
		{
			JSONObject obj=(JSONObject) data;
			Object isWrapper=obj.get("isWrapper");
			if(isWrapper!=null && isWrapper.toString().equalsIgnoreCase("true"))
			{
				GridValueWrapper wrapper=new GridValueWrapper();
				// The wrapped "value" replaces the whole object as the cell value, and the wrapper
				// carries the display extras.
				Object val=obj.get("value");
				wrapper.setValue(val);
				
				// "styles" may be a JSON object or a string holding JSON; a string that fails to
				// parse adds no styles.
				Object style=obj.get("styles");
				if(style instanceof String){
					String str=style.toString().trim();
					if(str.length()>0){
						try{
							JSONParser parser = new JSONParser();
							style=parser.parse(str);						
						}catch (Exception e) {
							if(!wroteError)
							{
								wroteError=true;
								log.error("Failed to parse style string to json object "+str,e);
							}
						}
					}
				}
				if(style!=null && style instanceof JSONObject)
				{
					JSONObject styleJson=(JSONObject) style;
					Iterator iterator=styleJson.keySet().iterator();
					while(iterator.hasNext())
					{
						String key=(String)iterator.next();
						// Style values are stored as text; null values stay null.
						String value=styleJson.get(key)!=null?styleJson.get(key).toString():null;
						wrapper.addStyle(key, value);
					}
				}
				

				String classes=(String)obj.get("classes");
				if(classes!=null && classes.length()>0)
				{
					// Class names are separated by any run of whitespace, e.g. "bold  red" gives
					// "bold" and "red".
					String[] names=classes.split("\\s+");
					if(names!=null)
					{
						for (int i = 0; i < names.length; i++) 
						{
							String string=names[i].trim();
							wrapper.addClassName(string);
						}
					}
				}
				
				Object link=obj.get("link");
				if(link!=null)
				{
					// "link" and "images" accept either one string or an array of strings.
					if(link instanceof String )
					{
						wrapper.setLinks(new String[] {link.toString()});
					}else if(link instanceof JSONArray)
					{
						JSONArray arr=(JSONArray)link;
						String[] links=new String[arr.size()];
						
						for (int i = 0; i < links.length; i++) 
						{
							links[i]=(String) arr.get(i);
						}
						wrapper.setLinks(links);
					}
				}
				
				Object images=obj.get("images");
				if(images!=null)
				{
					if(images instanceof String )
					{
						wrapper.setImagePaths(new String[] {images.toString()});
					}else if(images instanceof JSONArray)
					{
						JSONArray arr=(JSONArray)images;
						String[] imagesArr=new String[arr.size()];
						
						for (int i = 0; i < imagesArr.length; i++) 
						{
							imagesArr[i]=(String) arr.get(i);
						}
						wrapper.setImagePaths(imagesArr);
					}
				}
				
				String customType=(String) obj.get("customType");
				// customType and tooltip are set only when they are non-empty.
				if(customType!=null && customType.length()>0)
				{
					wrapper.setCustomType(customType);
				}
				
				String tooltip=(String)obj.get("tooltip");
				if(tooltip!=null && tooltip.length()>0)
				{
					wrapper.setTooltip(tooltip);
				}
				
				return wrapper;
			}
			
		}
	
		return null;
	}

	public SearchComputationColumnInfo[] getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(SearchComputationColumnInfo[] columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	public ComplexFunction getPluginFunction() {
		return pluginFunction;
	}

	public void setPluginFunction(ComplexFunction pluginFunction) {
		this.pluginFunction = pluginFunction;
	}

	public SearchComputationColumnInfo[] getOuputColumnsInfo() {
		return ouputColumnsInfo;
	}

	public void setOuputColumnsInfo(SearchComputationColumnInfo[] ouputColumnsInfo) {
		this.ouputColumnsInfo = ouputColumnsInfo;
	}
	
	@Override
	public boolean isMergeFunction() {
		// A function without a plugin is never treated as mergeable.
		return pluginFunction!=null?pluginFunction.isMerge():false;
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		// Merging takes place only with another plugin-backed function that has a plugin set; in
		// any other case the call does nothing.
		if(pluginFunction!=null && func instanceof SearchDataComputationPluginFunction)
		{
			ComplexFunction func1=((SearchDataComputationPluginFunction)func).getPluginFunction();
			if(func1!=null)
			{
				pluginFunction.mergeFunction(func1);
			}
		}
	}

	@Override
	public Serializable getFunctionSerialiaze() throws Exception {
		if(pluginFunction!=null)
		{
			return pluginFunction.getFunctionSerialiaze();
		}
		// Without a plugin this object itself is returned, and updateFromFunctionSerialiaze
		// expects that form and unwraps its storeObj.
		return this;
	}

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		
		// Given a whole function, the update uses that function's stored plugin state; if that
		// state is null, nothing is updated.
		if(ser instanceof SearchDataComputationPluginFunction)
		{
			SearchDataComputationPluginFunction serFunc=(SearchDataComputationPluginFunction) ser;
			if(serFunc.storeObj==null){return;}
			ser=serFunc.storeObj;
		}
		if(pluginFunction!=null)
		{
			pluginFunction.updateFromFunctionSerialiaze(ser);
		}
	}

	@Override
	public boolean isAllowToSplitPerLog() {
		return true;
	}

	@Override
	public boolean isMultiRowsFunction() {
		return true;
	}
	
	private void readObject( ObjectInputStream aInputStream ) throws ClassNotFoundException, IOException {
		// Only the non-transient fields are restored, so pluginFunction stays null until it is set
		// again, and the plugin state waits in storeObj.
		aInputStream.defaultReadObject();;
	
	}

  	private void writeObject( ObjectOutputStream aOutputStream ) throws IOException {
  		
		try {
			// The plugin state is captured right before the default write so that storeObj
			// reflects the latest results; if capturing fails, the error is logged and the
			// previous storeObj is written.
			storeObj = getFunctionSerialiaze();
		} catch (Exception e) {
			log.error("failed to write plugin ser",e);
		}

		aOutputStream.defaultWriteObject();
	
	}

	@Override
	public boolean isFunction() {
		return true;
	}
}
