/*
 * Formats a value by handing it to a user script through a ScriptSearchFormatContext built from
 * the script's info. createScriptFormat builds an instance from a script wrapper. The first format
 * call runs init, which parses the arguments, lets the script create its format object and asks it
 * for input columns. Each call then gathers one value per input column from the event, or passes
 * the raw value alone, and returns the script's result, with null turned into an empty string.
 */
package zalmerio.eye.search.data.format.script;

import org.apache.log4j.Logger;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;

public class ScriptSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = -7308116373180971986L;
	public static final Logger log = Logger.getLogger(ScriptSearchDataFormat.class);
	protected String name=null;
	/**
	 * Transient, so it is null after deserialization, and format then returns data unchanged.
	 */
	protected transient ScriptSearchFormatContext context = null;
	/**
	 * Marks that the lazy init inside format has been attempted.
	 */
	protected boolean isSerInitalized = false;;
	
	public ScriptSearchDataFormat() {
	}
	
	public ScriptSearchDataFormat(String name, String format, ScriptSearchFormatContext context) {
		super(format);
		this.name = name;
		this.context = context;
	}
	
	/**
	 * Reuses the info the wrapper already holds, or else creates one and initializes the wrapper
	 * with it. Returns null when the script gives no name or when anything throws; errors are
	 * logged with the script file.
	 */
	public static ScriptSearchDataFormat createScriptFormat(String format, ZalmerioScriptWrapper wrapper) {
		try {
			ZalmerioScriptSearchFormatInfo info = (ZalmerioScriptSearchFormatInfo) wrapper.getInfo();
			if(info==null){
				info = new ZalmerioScriptSearchFormatInfo();
				wrapper.init(info);
			}
			String name = info.getFormatName();
			if(name==null || name.length()<=0)
				return null;
			ScriptSearchFormatContext context = new ScriptSearchFormatContext();
			context.setScriptInfo(info);
			return new ScriptSearchDataFormat(name, format, context);
		} catch (Exception e) {
			log.error("Failed to createScriptFormat "+wrapper.getFile(),e);
		}
		return null;
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		context.init(getArgs());
		SearchComputationColumnInfo[] cols=context.getInputColumns();
		if(cols!=null){
			setColumns(cols);
		}
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if(context==null){
			return data;
		}
		if(!isSerInitalized){
			try {
				// The flag is set before init, so a failing init is not retried. On failure the
				// context is dropped, and every later call passes data through unchanged.
				isSerInitalized = true;
				init();
			} catch (Exception e) {
				log.error("Failed to initialize with format "+format,e);
				context = null;
				return data;
			}
		}
		
		// With input columns, slot i holds the event's value for column i's meta query. Without
		// them, the single slot holds the raw data.
		Object[] dataArr = new Object[columns==null?1:columns.length];
		if(columns!=null){
			for(int i=0;i<dataArr.length;i++){
				SearchDataMetaQuery metaQuery = columns[i].getMetaQuery();
				dataArr[i] = event.getDataByMeta(metaQuery);
			}
		}
		else{
			dataArr[0] = data;
		}
		
		// If the script throws, the stack trace is printed and the original data is kept as the
		// result.
		Object result = data;
		try {
			result = context.formatData(event, dataArr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(result==null)
			result = "";
		return result;
	}

	public ScriptSearchFormatContext getContext() {
		return context;
	}

	public void setContext(ScriptSearchFormatContext context) {
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
