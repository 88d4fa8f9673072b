/*
 * Keyed store of module executer results shared between modules of one saved-search computation,
 * plus the execution info of the source search. The main module's result lives under MAIN_KEY, and
 * AGG_DELTA_KEY names another slot.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.search.common.SearchExecutionInfo;

public class SavedSearchModuleSharedData {
	public static final String MAIN_KEY = "main";
	public static final String AGG_DELTA_KEY = "aggDelta";
	
	/**
	 * A HashMap: putting an existing key replaces its result, a missing key returns null, and
	 * access is not synchronized.
	 */
	protected Map<String, SavedSearchModuleExecuterResult> modulesResults = new HashMap<String, SavedSearchModuleExecuterResult>();
	
	protected SearchExecutionInfo sourceExecutionInfo = null;
	
	public SavedSearchModuleExecuterResult getModuleExecuterResult(String key) {
		return modulesResults.get(key);
	}
	
	public void putModuleExecuteResult(String key, SavedSearchModuleExecuterResult result) {
		modulesResults.put(key, result);
	}
	
	public SavedSearchModuleExecuterResult getMainModuleExecuterResult() {
		return getModuleExecuterResult(MAIN_KEY);
	}
	
	public void putMainModuleExecuteResult(SavedSearchModuleExecuterResult result) {
		modulesResults.put(MAIN_KEY, result);
	}

	public SearchExecutionInfo getSourceExecutionInfo() {
		return sourceExecutionInfo;
	}

	public void setSourceExecutionInfo(SearchExecutionInfo sourceExecutionInfo) {
		this.sourceExecutionInfo = sourceExecutionInfo;
	}
}
