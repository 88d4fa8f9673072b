/*
 * Builds the JSON body for an external widget by filling placeholders in a template from the
 * request, then hands that body back as the widget's data. createWidgetDataHandlerRequest reads
 * the template from the xplg_jsonBody param and fills in the converter, timeframe key, start and
 * end times and user-input placeholders. It stores the result in the jsonBody field, which
 * createWidgetUIData later reads, so on a given instance the request must be built before the UI
 * data.
 */
package zalmerio.eye.site.widgets.data.handler;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.json.simple.JSONArray;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryValue;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.simple.SimpleDataModel;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.util.StringUtil;

public class ExternalWidgetDataHandler extends WidgetDataHandler {
	
	public static final String EXTERNAL_TYPE = "external";

	public static final String TIMEFRAMES_KEY_PLACEHOLDER = "[TIMEFRAMES_KEY]";
	public static final String TIMEFRAMES_START_KEY_PLACEHOLDER = "[TIMEFRAMES_START]";
	public static final String TIMEFRAMES_END_KEY_PLACEHOLDER = "[TIMEFRAMES_END]";
	public static final String CONVERTER_KEY_PLACEHOLDER = "[CONVERTER_KEY]";
	
	/**
	 * Stays null when the request has no xplg_jsonBody param, and every placeholder step then
	 * skips.
	 */
	protected String jsonBody = null;

	public ExternalWidgetDataHandler() {
		
	}
	
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest (WidgetDataRequest wdr) {
		
		WidgetDataHandlerRequest whdr = new WidgetDataHandlerRequest(wdr);
		
		//no cache
		whdr.setUseCache(false);
		// With caching off and generation forced, each call builds its data from the freshly
		// filled body.
		whdr.setForceDataGeneration(true);
		
		whdr.addParam("gadget_id", wdr.getGadgetId(), true);
		
		//basic WidgetDataHandlerRequest setup
		updateBasicWidgetDataHandlerRequest(wdr, whdr);
		
		updateTimeFilter(wdr, whdr);
		
		jsonBody = wdr.getParam("xplg_jsonBody");

		String transformerFunction = wdr.getParam("xplg_transfromFunction");
		if(transformerFunction != null && jsonBody != null) {
			// JSON-escaping lets quotes and newlines in the function text sit inside a JSON string
			// literal in the template; an empty function becomes "".
			transformerFunction = toJsonString(transformerFunction);
			jsonBody = jsonBody.replace(CONVERTER_KEY_PLACEHOLDER, transformerFunction);
		}

		// The user filter's time range overrides this param whenever a user filter exists, even if
		// that range is null, in which case the placeholder stays unreplaced.
		String timeframeKey = whdr.getParam("xplg_timeRange");

		if(wdr.getUserDataFilter() != null) {
			timeframeKey = wdr.getUserDataFilter().getTimeRange();
		}	
		if(timeframeKey != null && jsonBody != null) {
			jsonBody = jsonBody.replace(TIMEFRAMES_KEY_PLACEHOLDER, timeframeKey);
		}
		
		DateFilter timeFilter = whdr.getTimeFilter();
		
		if(timeFilter != null && jsonBody != null) {
			
			if(timeFilter.getMinDate() != null) {
				
				// Dates become epoch milliseconds, so a date one second after the epoch is written
				// as 1000; a null min or max date leaves its placeholder in the body.
				jsonBody = jsonBody.replace(TIMEFRAMES_START_KEY_PLACEHOLDER, String.valueOf(timeFilter.getMinDate().getTime()));
				
			}
			
			if(timeFilter.getMaxDate() != null) {
				
				jsonBody = jsonBody.replace(TIMEFRAMES_END_KEY_PLACEHOLDER, String.valueOf(timeFilter.getMaxDate().getTime()));
				
			}
			
		}

		jsonBody = handleInputs(jsonBody, wdr);
		
		if(jsonBody != null) {
			// The hash is taken after all substitutions, so requests that differ only in filled
			// body values get different values here.
			whdr.addParam("json_body_hashcode", String.valueOf(jsonBody.hashCode()), true);
		}
			
					
		return whdr;
		
	}
	
	
	private static String toJsonString(String transformerFunction) {

        if (StringUtil.isEmpty(transformerFunction)) {
            return "";
        }

        transformerFunction = StringEscapeUtils.escapeJson(transformerFunction);

        return transformerFunction;

    }
	

	/**
	 * Uses the user filter, or the widget's data filter when there is none, and borrows the data
	 * filter's inputs when the user filter has none. It replaces each input's quoted marker with
	 * that input's value.
	 */
	private String handleInputs(String jsonBody, WidgetDataRequest wdr) {
		
		WidgetDataFilter uiWdf = wdr.getUserDataFilter();
		
		if(uiWdf == null) {
			uiWdf = wdr.getDataFilter();
		}
		
		if(uiWdf != null) {
			
			WidgetsViewUIInputs uiInputs = uiWdf.getUiInputs();
			
			if(uiInputs == null && uiWdf != wdr.getDataFilter() && wdr.getDataFilter() != null) {
				uiInputs = wdr.getDataFilter().getUiInputs();
			}
			
			if(uiInputs != null && jsonBody != null) {
				
				//input request from widget
				SearchQueryParseRequest seaqpr = new SearchQueryParseRequest();
				WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(seaqpr, uiInputs);
				InputQueryInfoRequest iqir = seaqpr.getInputRequest();
				
				for (InputQueryValue iqv : iqir.getInputsValues().values()) {
					
					// The match includes the surrounding single quotes and allows spaces, so for
					// key host both '[XI:host]' and '[XI: host ]' match.
					Pattern pattern = Pattern.compile("'\\[XI:\\s*"+iqv.getKey()+"\\s*\\]'");
					
					Matcher matcher = pattern.matcher(jsonBody);
					
					String replacement = null;
					
					Object value = iqv.getValue();
					
					// A String value is ECMAScript-escaped and single-quoted, a String[] becomes a
					// JSON array, any other value uses toString, and null becomes ''.
					if(value instanceof String) {
						replacement = "'"+StringEscapeUtils.escapeEcmaScript((String)value)+"'";
					}
					else if(value instanceof String[]) {
						JSONArray vals = new JSONArray();
						vals.addAll(Arrays.asList((String[])value));
						replacement = vals.toJSONString();
					}
					else if(value != null) {
						replacement = value.toString();
					}
					else {
						replacement = "''";
					}

					// This second, JSON-level escaping means the value O'Neil becomes 'O\'Neil'
					// above and then 'O\\'Neil' here.
					replacement = toJsonString(replacement);

					String foundMatch = "";
					
					// Matching runs on the body as it was before this loop, and each found text is
					// replaced everywhere with a literal replace.
					while (matcher.find()) {
						
						foundMatch = matcher.group();
						
						jsonBody = jsonBody.replace(foundMatch, replacement);
					}
					
				}
			}
		}
		
		return jsonBody;
	}
	
	@Override
	protected UIDataResult createWidgetUIData (WidgetDataHandlerRequest whdr) {

		UISimpleDataResult uisdr = new UISimpleDataResult();
		
	    uisdr.setResponseType(EXTERNAL_TYPE);
	    
		// Returns the body filled in by the most recent createWidgetDataHandlerRequest call on
		// this instance.
		uisdr.setJson(jsonBody);
		
		return uisdr;
	}
 	
	@Override
	protected int getWidgetDataResponseType (WidgetDataHandlerRequest whdr) {

		return RESPONSE_TYPE_EXTERNAL_JSON;

	}
	
	@Override
	protected WidgetDataResponse createCustomWidgetDataResponseByType (int responseType, WidgetDataHandlerRequest whdr, UIDataResult uidr) {

	 	WidgetDataResponse wdr = new WidgetDataResponse();

	 	UISimpleDataResult uiSimpleDataResult = (UISimpleDataResult) uidr;

	 	SimpleDataModel simpleDataModel = new SimpleDataModel();
		
		simpleDataModel.setJson(uiSimpleDataResult.getJson());
	    
	 	// Always reports status 0 and wraps only the JSON string in a SimpleDataModel.
	 	wdr.setStatus(0);
	 	
	 	wdr.setDataObject(simpleDataModel);
	    
	    return wdr;

	}

	

}
