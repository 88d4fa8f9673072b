/*
 * Reads a list of source ids from the component's "ids" configuration and keeps it for getIds,
 * while accept passes every event whatever the ids are. DEFAULT_INPUT_SET_CONF is a ready-made
 * filter configuration that names this component with the single id "allData".
 */
package zalmerio.eye.data.dataflow.impl.filters;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentType;
import com.zalmerio.plugins.common.interfaces.dataflow.FilterDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.util.StringUtil;

public class DataFlowSourceIdFilter extends FilterDataFlowComponent {

	public static final String ALL_INPUT_SETS = "allData";
	public static final List<String> DEFAULT_INPUT_SET = Arrays.asList(ALL_INPUT_SETS);
	public static final String ALL_INPUT_SETS_DISPLAY_NAME = "All Data";
	public static final String SOURCE_ID = "sourceId";
	public static final String IDS_JSON_KEY = "ids";
	public static final String SOURCE_ID_SEPARATOR = ",";

	/**
	 * Built during class initialization. It reads DEFAULT_INPUT_SET, which is declared above it
	 * and so is already set; placed below it, that list would still be null here.
	 */
	public static final JSONObject DEFAULT_INPUT_SET_CONF = getDefaultInputSetConf();

	private static JSONObject getDefaultInputSetConf() {
		JSONObject conf = new JSONObject();
		conf.put("type", DataFlowComponentType.filter.toString());
		conf.put("name", SOURCE_ID);
		JSONArray idsArr = new JSONArray();
		for (String defaultInput : DEFAULT_INPUT_SET) {
			idsArr.add(defaultInput);
		}
		conf.put("ids", idsArr);
		return conf;
	}

	/**
	 * Stays null until init succeeds, and getIds returns it as is.
	 */
	protected List<String> ids;

	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		if (!initResponse.isOK()) {
			return initResponse;
		}
		JSONObject conf = initRequest.getConf();
		ids = getIdsFromComponent(conf);
		return initResponse;
	}

	@Override
	public String getName() {
		return SOURCE_ID;
	}

	public List<String> getIds() {
		return ids;
	}

	/**
	 * Never returns null and swallows exceptions, falling back to DEFAULT_INPUT_SET. The list it
	 * returns may be the shared default or a fixed-size Arrays.asList view, so callers should not
	 * modify it.
	 */
	public static List<String> getIdsFromComponent(JSONObject conf) {
		try {
			// A missing key yields the string "allData", which split turns into a one-element list
			// equal to the default.
			Object idsObj = conf.getOrDefault(IDS_JSON_KEY, ALL_INPUT_SETS);
			if (idsObj instanceof String) {
				String namesStr = (String) idsObj;
				if (StringUtil.isEmpty(namesStr)) {
					return DEFAULT_INPUT_SET;
				} else {
					// Split is not trimmed: "a, b" gives "a" and " b".
					String[] ids = namesStr.split(SOURCE_ID_SEPARATOR);
					return Arrays.asList(ids);
				}
			} else if (idsObj instanceof JSONArray) {
				JSONArray idsArr = (JSONArray) idsObj;
				List<String> ids = new ArrayList<>();
				for (Object idObj : idsArr) {
					// Each element passes through String.valueOf, so 5 becomes "5" and a null
					// element becomes "null". A value that is neither a string nor an array falls
					// through to the default.
					ids.add(String.valueOf(idObj));
				}
				return ids;
			}
		} catch (Exception e) {
		}
		return DEFAULT_INPUT_SET;
	}

	@Override
	public boolean accept(DataFlowApplyRequest request) {
		return true;
	}
	
	
	public static void main(String[] args) {
		String s = "";
		String[] ids = s.split(",");
		List<String> ss = Arrays.asList(ids);
		System.out.println();
	}
}
