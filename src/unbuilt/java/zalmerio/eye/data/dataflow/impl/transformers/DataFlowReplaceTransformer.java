/*
 * Replaces text in a flow event's result and, optionally, in named columns of the event's data.
 * init reads the search text, the regex flag, the replacement and a comma-separated column list
 * from conf, and in regex mode compiles the pattern once. transform applies doReplace to each
 * listed column through the context's data extractor, then to the string form of the result.
 * updateCloneRequest asks for event data to be cloned only when columns are configured, since only
 * then does transform write into that data. An empty or missing search text makes the component
 * pass events through untouched.
 */
package zalmerio.eye.data.dataflow.impl.transformers;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

import zalmerio.eye.util.ZalmerioUtil;

public class DataFlowReplaceTransformer extends TransformDataFlowComponent {

	public static final String REPLACE_JSON_KEY     = "replace";
	public static final String IS_REGEX_JSON_KEY     = "isRegex";
	public static final String WITH_JSON_KEY        = "with";
	public static final String COLUMN_NAMES_JSON_KEY        = "columnNames";
	
	public static final String EMPTY_STRING = "";
	public static final String COLUMN_NAMES_DELIMITER = ",";
	
	
    protected String replace = null;
    /**
     * Regex mode is the default when conf gives no isRegex value.
     */
    protected boolean isRegex = true;
    /**
     * With the default empty replacement, every match is simply deleted.
     */
    protected String with = EMPTY_STRING;
    /**
     * Stays null when no columns are configured, and then only the result is rewritten.
     */
    protected List<String> columnNames = null;
    /**
     * Stays null in literal mode, and also when compiling the pattern fails.
     */
    protected Pattern replaceAllPattern = null;  

    
    @Override
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest){
    	DataFlowComponentInitResponse initResponse = super.init(initRequest); 
    	
    	if (!initResponse.isOK()) {
    		return initResponse;
    	}
    	
    	JSONObject conf = initRequest.getConf();
    	
    	JsonConfHandler confHandler = new JsonConfHandler(conf);
    	
    	replace = confHandler.get(REPLACE_JSON_KEY, replace) ;
    	// An empty search text ends init as OK with nothing else configured, and transform then
    	// passes every event through.
    	if (replace == null || replace.isEmpty()) return initResponse;
    	
    	isRegex = confHandler.get(IS_REGEX_JSON_KEY, isRegex) ;
    	with = confHandler.get(WITH_JSON_KEY, with) ;
    	
    	String columnNamesStr = confHandler.get(COLUMN_NAMES_JSON_KEY, null) ;
    	if (columnNamesStr != null && !columnNamesStr.isEmpty()) {
    		// The split does not trim, so "a, b" gives the columns "a" and " b".
    		columnNames = Arrays.asList(columnNamesStr.split(COLUMN_NAMES_DELIMITER));
    	}
    	
    	// An invalid regex fails init here, so the error shows up once instead of on every event.
    	if (isRegex && replace != null && !replace.isEmpty()) {
    		try {
        		replaceAllPattern = Pattern.compile(replace);
    		}catch(Exception e) {
    			initResponse = DataFlowComponentInitResponse.notOk();
    		}
    	}
    	
    	return initResponse;
    }

	@Override
	public String getName() {
		return "replace";
	}

	@Override
	public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
		DataFlowEvent event = request.getEvent(); 

		// Events pass through without cloning because nothing is changed.
		if (replace == null || replace.isEmpty()) {
			return DataFlowApplyResponse.continueWithoutCloning(event);
		}
		
		if (columnNames != null && !columnNames.isEmpty()) {
			DataFlowContext context = request.getContext();
			if (context != null) {
				
				DataFlowEventDataExtractor dataExtractor = context.getDataExtractor();
				if (dataExtractor != null) {
					
					Object eventData = dataExtractor.getEventData(event);
					
					if (eventData != null) {
						// Each listed column value is converted to a string, replaced and written
						// back under the same name into the event data, which is cast to
						// JSONObject, and null column values are skipped.
						for(String columnName: columnNames) {
							Object dataByColumnNameObj = dataExtractor.getDataByColumnName(event, columnName);
							if (dataByColumnNameObj == null) continue;
							
							String dataByColumnNameStr = doReplace(dataByColumnNameObj.toString());
							((JSONObject)eventData).put(columnName, dataByColumnNameStr);
						}
					}
				}
			}
		}
		
		// The result is handled after the columns and always stored back as a String, so a numeric
		// result of 12 becomes "12".
		Object result = event.getResult();
		if (result != null) {
			String resultStr = result.toString();
			resultStr = doReplace(resultStr);
			event.setResult(resultStr);
		}
		  
		return DataFlowApplyResponse.continueWithCloning(event);
	}
	

	private String doReplace(String base) {
		
		if (isRegex) {
			if (replaceAllPattern != null) {
				// Matcher.replaceAll treats $ and backslash in the replacement specially, so a
				// replacement of "$1" inserts the first captured group.
				base = replaceAllPattern.matcher(base).replaceAll(with);
			}
			
		} else {
			// Literal mode passes the raw search text to ZalmerioUtil.replaceAll, so regex
			// metacharacters in it have no special meaning.
			base = ZalmerioUtil.replaceAll(base, replace, with, true, true);
		} 
		
		return base;
	}
	

    @Override    
    protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
    	super.updateCloneRequest(request);
    	
    	// Cloning event data is requested only when columns are configured, because only then does
    	// transform modify that data in place.
    	boolean hasColumnNames = columnNames != null  && !columnNames.isEmpty();
    	request.setCloneEventData(hasColumnNames);
    }
	
}
