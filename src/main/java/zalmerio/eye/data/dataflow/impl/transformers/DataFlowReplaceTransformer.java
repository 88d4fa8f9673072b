/*
 * Rewrites text in an event with either a compiled regular expression or the plain ZalmerioUtil
 * replaceAll helper. Each configured column of the event data is rewritten first, then the event
 * result. init reads the settings once and precompiles the pattern, and transform depends on those
 * fields. Without a "replace" value the step does nothing and continues without cloning. Event
 * data is requested for cloning only when columns are configured, because only then is it modified
 * in place.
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
	
	public static final String REPLACE_JSON_KEY = "replace";
	public static final String IS_REGEX_JSON_KEY = "isRegex";
	public static final String WITH_JSON_KEY = "with";
	public static final String COLUMN_NAMES_JSON_KEY = "columnNames";
	public static final String EMPTY_STRING = "";
	public static final String COLUMN_NAMES_DELIMITER = ",";
	
	/**
	 * Defaults apply when conf omits a key: regex mode is on and the replacement is empty, so
	 * matches are simply deleted.
	 */
	protected String replace = null;
	protected boolean isRegex = true;
	protected String with = EMPTY_STRING;
	protected List<String> columnNames = null;
	protected Pattern replaceAllPattern = null;
	
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		if ( ! initResponse.isOK()) {
			return initResponse;
		}
		
		JSONObject conf = initRequest.getConf();
		JsonConfHandler confHandler = new JsonConfHandler(conf);
		this.replace = confHandler.get(REPLACE_JSON_KEY, this.replace);
		
		// A missing or empty pattern is not an error: init stays OK, and transform passes events
		// through unchanged.
		if (this.replace == null || this.replace.isEmpty()) {
			return initResponse;
		}

		this.isRegex = confHandler.get(IS_REGEX_JSON_KEY, this.isRegex);
		this.with = confHandler.get(WITH_JSON_KEY, this.with);
				
		String columnNamesStr = confHandler.get(COLUMN_NAMES_JSON_KEY, null);
		if (columnNamesStr != null && ! columnNamesStr.isEmpty()) {
			// Names are split on commas without trimming, so "a, b" yields "a" and " b", and the
			// leading space becomes part of the looked-up column name.
			this.columnNames = Arrays.asList(columnNamesStr.split(COLUMN_NAMES_DELIMITER));	
		}
		
		if (this.isRegex) {
			if (this.replace != null && ! this.replace.isEmpty()) {
				try {
					this.replaceAllPattern = Pattern.compile(this.replace);
				} catch (Exception e) {
					// An invalid regex fails init here instead of failing on the first event.
					initResponse = DataFlowComponentInitResponse.notOk();
				}
			}
		}
		
		return initResponse;
	}
	
	public String getName() {
		return "replace";
	}

	public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
		DataFlowEvent event = request.getEvent();
		if (this.replace == null || this.replace.isEmpty()) {
			return DataFlowApplyResponse.continueWithoutCloning(event);
		}

		// Each non-null column value is stringified, replaced and written back under the same
		// name. The write requires eventData to be a JSONObject; a null column value is skipped
		// and its key left as it was.
		if (this.columnNames != null && ! this.columnNames.isEmpty()) {
			DataFlowContext context = request.getContext();
			if (context != null) {
				DataFlowEventDataExtractor dataExtractor = context.getDataExtractor();
				if (dataExtractor != null) {
					Object eventData = dataExtractor.getEventData(event);
					if (eventData != null) {
						for (String columnName : this.columnNames) {
							Object dataByColumnNameObj = dataExtractor.getDataByColumnName(event, columnName);
							if (dataByColumnNameObj == null) {
								continue;
							}
							
							String dataByColumnNameStr = doReplace(dataByColumnNameObj.toString());
							((JSONObject)eventData).put(columnName, dataByColumnNameStr);
						}
					}
				}
			}
		}
		
		// A non-null result is always stored back as a String, even if it had another type, e.g. a
		// Long 42 becomes "42".
		Object result = event.getResult();
		if (result != null) {
			String resultStr = result.toString();
			resultStr = doReplace(resultStr);
			
			event.setResult(resultStr);
		}
		
		return DataFlowApplyResponse.continueWithCloning(event);
	}

	/**
	 * In regex mode, "with" is a Matcher replacement string, so $1 inserts group 1 and a literal $
	 * or backslash must be escaped. Example: pattern \d+ with "#" turns "a12b3" into "a#b#".
	 */
	private String doReplace(String base) {
		if (isRegex) {
			if (this.replaceAllPattern != null) {
				base = this.replaceAllPattern.matcher(base).replaceAll(with);
			}
		}
		else {
			base = ZalmerioUtil.replaceAll(base, replace, with);
		}
		return base;
	}
	
	@Override
	protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
		super.updateCloneRequest(request);
		
		// Event data is cloned only when column values will be overwritten inside it.
		boolean hasColumnNames = this.columnNames != null && ! this.columnNames.isEmpty();
		request.setCloneEventData(hasColumnNames);
	}

}
