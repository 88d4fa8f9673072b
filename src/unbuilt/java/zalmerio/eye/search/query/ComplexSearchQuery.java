/*
 * Holds a parsed complex search: a base DataSearchQuery, an ordered list of
 * ComputationComplexQuery stages, error details, a result type and input info. Most questions are
 * answered by the first non-view stage, which is the first stage, or the second one when the first
 * only changes the view. Others, such as transaction, trix and the over-time step, look at the
 * last stage. Cache keys join the search string with stage keys, and a configuration property
 * picks the form. clone copies the stage list into a new list but shares everything else.
 */
package zalmerio.eye.search.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.util.ZalmerioUtil;

public class ComplexSearchQuery implements Cloneable, Serializable{
	private static final long serialVersionUID = -1048998517649530612L;
	public static final int UNKNOWN = 0;
	/** Complex query results can be displayed as a records. In such case several view filters can be applied to Search query**/
	public static final int COMPLEX_RECORDS_RESULT_TYPE = 1;
	/** Complex query results can be displayed in table form in such case computation query is defined by some compute operations **/
	public static final int COMPLEX_TABLE_RESULT_TYPE = 2;
	/** Complex query results can be displayed in time line form in such case computation query is defined by some compute operations **/
	public static final int COMPLEX_OVERTIME_RESULT_TYPE = 4;
	/**
	 * Maps the result-type codes 1, 2 and 4 to display names; UNKNOWN has no entry.
	 */
	public static final HashMap RESULT_TYPE_NAMES;
	static 
	{
		RESULT_TYPE_NAMES = new HashMap();
		RESULT_TYPE_NAMES.put(new Integer(COMPLEX_RECORDS_RESULT_TYPE),"Events");
		RESULT_TYPE_NAMES.put(new Integer(COMPLEX_TABLE_RESULT_TYPE),"Table");
		RESULT_TYPE_NAMES.put(new Integer(COMPLEX_OVERTIME_RESULT_TYPE),"Over Time");
	}
	
	protected String queryString = "";
	/**
	 * Read through getOrigString, which falls back to queryString when this is blank.
	 */
	protected String origString = "";
	protected DataSearchQuery searchQuery = null;
	/**
	 * Stages in execution order; the methods below pick stages by position, mostly index 0, index
	 * 1 or the last one.
	 */
	protected List computationQueries = new ArrayList();
	protected InputQueryInfoResponse inputsResponse = null;
	protected String errorTitle = null;
	protected String errorMessage = null;
	protected String errorQuery = null;
	
	protected int resultType = UNKNOWN;
	
	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;

	}

	public DataSearchQuery getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(DataSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
	}

	public List getComputationQueries() {
		return computationQueries;
	}

	public void setComputationQueries(List computations) {
		this.computationQueries = computations;
	}

	public void addComputationComplexQuery(ComputationComplexQuery computation) { 
		this.computationQueries.add(computation);
	}

	public String getErrorTitle() {
		return errorTitle;
	}

	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorQuery() {
		return errorQuery;
	}

	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}
	
	/**
	 * Null title or message parts appear as "null". "<br>" in the query becomes a newline. For
	 * example, title "Parse", message "bad" and a null query give "Parse: bad, ".
	 */
	public String getErrorDescriptionString() {
		StringBuffer result = new StringBuffer();
		
		String errorTitle = getErrorTitle();
		String errorMessage = getErrorMessage();
		String errorQuery = getErrorQuery();
		if (errorQuery == null){
			errorQuery = "";
		} else {
			errorQuery = 
				ZalmerioUtil.replaceAll(errorQuery, "<br>", "\n");
		}
		
		result.append(errorTitle);
		result.append(": ");
		result.append(errorMessage);
		result.append(", ");
		result.append(errorQuery);

		return result.toString();
	}

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}
	
	/**
	 * Examples: [view, A, B] gives A; [A, B] gives A; [view] alone gives the view stage itself,
	 * because no second stage exists.
	 */
	public ComputationComplexQuery getFirstNonViewQuery(){
		ComputationComplexQuery result = null;
		if (computationQueries != null && computationQueries.size() > 0){
			result = (ComputationComplexQuery)computationQueries.get(0);
			if (result.isViewChangesOnly() && computationQueries.size() > 1){
				result = (ComputationComplexQuery)computationQueries.get(1);
			}
		}
		return result;
	}
	
	public ComputationComplexQuery getLastViewQuery(){
		ComputationComplexQuery result = null;
		if (computationQueries != null && computationQueries.size() > 0){
			result = (ComputationComplexQuery)computationQueries.get(computationQueries.size()-1);
		}
		return result;
	}
	
	/**
	 * Unlike getLastViewQuery, this returns null when the last stage only changes the view.
	 */
	public ComputationComplexQuery getLastNonViewQuery(){
		ComputationComplexQuery result = null;
		if (computationQueries != null && computationQueries.size() > 0){
			result = (ComputationComplexQuery)computationQueries.get(computationQueries.size()-1);
			if (result.isViewChangesOnly()){
				result = null;
			}
		}
		return result;
	}
	
	public boolean isComplexOptimizedCached(){
		ComputationComplexQuery complexQuery = getFirstNonViewQuery();
		if (complexQuery != null){
			boolean result = complexQuery.isOptimizedCached();
			return result;
		}
		return false;
	}
	
	/**
	 * Uses the first non-view stage, whereas getOverTimeStep below uses the last stage; both
	 * return -1 with no stages.
	 */
	public long getCacheOverTimeStep(){
		ComputationComplexQuery complexQuery = getFirstNonViewQuery();
		if (complexQuery != null){
			return complexQuery.getOveTimeStep();
		}
		return -1;
	}
	
	public long getOverTimeStep(){
		if (computationQueries != null && computationQueries.size() > 0){
			ComputationComplexQuery complexQuery = (ComputationComplexQuery)computationQueries.get(computationQueries.size()-1);
			return complexQuery.getOveTimeStep();
		}
		return -1;
	}
	
	/**
	 * Returns null without a search query or search string. In distinct mode, which is the default
	 * when the property is unset, it appends a leading view stage's key, then the first non-view
	 * stage's key. If that stage supports time frames and is not a statistics query, it also
	 * appends the key of the stage after it, but only if that one is a statistics query. Example:
	 * search "s" with stages [view kV, A kA, stats kS] gives "s|kV|kA|kS".
	 */
	public String getCacheKey(){
		if (searchQuery == null){
			return null;
		}
		String searchString = searchQuery.getSearchString();
		if (searchString == null){
			return null;
		}
		
		StringBuffer result = new StringBuffer(searchString);
		StringBuffer sb = new StringBuffer(); 
		
		boolean distinctCacheKey = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.distinctCacheKey", true);
		
		if (distinctCacheKey){
			if (computationQueries != null && computationQueries.size() > 0){
				int index = 0;
				ComputationComplexQuery complexQuery = (ComputationComplexQuery)computationQueries.get(0);
				if (complexQuery.isViewChangesOnly()){
					sb.append("|");
					sb.append(complexQuery.getCacheKey());
					
					if (computationQueries.size() > 1){
						complexQuery = (ComputationComplexQuery)computationQueries.get(1);
						index = 1;
					}
				}
				// For a list holding only one view stage, complexQuery is still that stage and
				// this block is skipped.
				if (!complexQuery.isViewChangesOnly()){
					String query = complexQuery.getCacheKey();
					if (query != null && query.length() > 0){
						sb.append("|");
						sb.append(query);
					}
					if (computationQueries.size() > index+1&&
							complexQuery.isSupportTimeFrames() &&
							!complexQuery.isStatisticsQuery()){
						complexQuery = (ComputationComplexQuery)computationQueries.get(index+1);
						if (complexQuery.isStatisticsQuery()){
							query = complexQuery.getCacheKey();
							if (query != null && query.length() > 0){
								sb.append("|");
								sb.append(query);
							}
						}
					}
				}
			}
			if (sb.length() > 0){
				result.append(sb);
			}
		} else{
			for (int i = 0; i < computationQueries.size();i++){
				ComputationComplexQuery complexQuery = (ComputationComplexQuery)computationQueries.get(i);
				String key = complexQuery.getCacheKey();
				if (key != null && key.length() > 0){
					if (sb.length() > 0){
					   sb.append("|");	
					}
					sb.append(key);
				}
			}
			
			if (sb.length() > 0){
				result.append("|"+sb);
			}
		}

		return result.toString();
	}
	
	/**
	 * The object is Cloneable, so super.clone does not throw here. Adding to the clone's list
	 * leaves the original's list unchanged, but the stages themselves and the other fields are
	 * shared.
	 */
	public Object clone(){
		ComplexSearchQuery result = null;
		try {
			result = (ComplexSearchQuery) super.clone();
			List computationQueries = new ArrayList();
			
			computationQueries.addAll(getComputationQueries());
			
			result.setComputationQueries(computationQueries);
		} catch (CloneNotSupportedException e) {
		}
		return result;
	}

	/**
	 * Returns null when there is no first non-view stage or it has no function operation.
	 */
	public SearchResultDataModel createStartedInputModel() {
		SearchResultDataModel result = null;
		ComputationComplexQuery firstQuery = getFirstNonViewQuery();
		if (firstQuery != null){
			SearchComputationOperation operation = firstQuery.getFunctionOperation();
			if (operation != null){
				result = operation.createInputModel();
			}
		}
		return result;
	}

	public boolean isComplexQuery() {
		ComputationComplexQuery query = getFirstNonViewQuery();
		return query != null && query.getFunctionOperation() != null;
	}

	public boolean isUsedEmptyLogs() {
		ComputationComplexQuery query = getFirstNonViewQuery();
		return query != null && query.isUsedEmptyLogs();
	}
	
	public boolean isNeedOriginalData(){
		ComputationComplexQuery query = getFirstNonViewQuery();
		return query != null && query.isNeedOriginalData();
	}

	/**
	 * Checks only the first stage, whether or not it is the view stage.
	 */
	public boolean isViewAndLimit(){
		if (computationQueries != null && computationQueries.size() > 0){
			ComputationComplexQuery query = (ComputationComplexQuery)computationQueries.get(0);
			return query.isViewChangesOnly() && query.isLimitData();
		}
		return false;
	}
	
	public boolean isTransaction(){
		ComputationComplexQuery query = getLastNonViewQuery();
		return query != null && query.getOperationByType("transaction") != null;
	}

	public boolean isTrix(){
		ComputationComplexQuery query = getLastNonViewQuery();
		return query != null && query.getOperationByType("trix") != null;
	}
	
	public boolean isStatisticsQuery(){
		ComputationComplexQuery query = getFirstNonViewQuery();
		return query != null && query.isStatisticsQuery();
	}
	
	public boolean isAnomalyQuery(){
		ComputationComplexQuery query = getFirstNonViewQuery();
		return query != null && query.isAnomalyQuery();
	}
	
	public long getMinStep(){
		ComputationComplexQuery query = getFirstNonViewQuery();
		return query != null?query.getMinStep():-1;
	}

	/**
	 * Defaults to true when there is no first non-view stage or it has no "function" operation.
	 */
	public boolean isUseIndex() {
		ComputationComplexQuery query = getFirstNonViewQuery();
		if (query == null){
			return true;
		}
		
		SearchComputationOperation op = query.getOperationByType("function");
		if (op != null){
			return op.isUseIndex();
		}
		return true;
	}

	public SearchComputationOperation getLastViewOperation(String type) {
		ComputationComplexQuery query = getLastViewQuery();
		if (query == null){
			return null;
		}
		return query.getOperationByType(type);
	}
	
	public SearchComputationOperation getZoomViewOperation() {
		return getLastViewOperation("zoom");
	}

	public String getOrigString() {
		return origString != null && origString.trim().length() != 0 ?origString:queryString;
	}

	public void setOrigString(String origString) {
		this.origString = origString;
	}

	public InputQueryInfoResponse getInputsResponse() {
		return inputsResponse;
	}

	public void setInputsResponse(InputQueryInfoResponse inputsQuery) {
		this.inputsResponse = inputsQuery;
	}

	/**
	 * Builds the search string, a leading view stage's term and the first non-view stage's global
	 * cache query, joined by " | ", for example "s | vTerm | g". It returns "" as a whole when
	 * that non-view stage has no global cache query, and "" when there is no search query.
	 */
	public String getGlobalQueryCache() {
		
		StringBuilder buffer = new StringBuilder();
		
		if (searchQuery != null){
			buffer.append(searchQuery.getSearchString());
			if (computationQueries != null && computationQueries.size() > 0){
				ComputationComplexQuery complexQuery = (ComputationComplexQuery)computationQueries.get(0);
				if (complexQuery.isViewChangesOnly()){
					buffer.append(" | ");
					buffer.append(complexQuery.getComputationTerm());
					if (computationQueries.size() > 1){
						complexQuery = (ComputationComplexQuery)computationQueries.get(1);
					}
				}
				if (!complexQuery.isViewChangesOnly()){
					String query = complexQuery.getGlobalCacheQuery();
					if (query == null || query.length() <= 0){
						return "";
					}
					buffer.append(" | ");
					buffer.append(query);
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Examples: [view V, A, B] gives "termV|termAFunction"; [view V, A] gives "termV|termA"; [A,
	 * B] gives just "termA"; no stages gives null.
	 */
	public String getFirstFunctionPartComplexTerm() {
		ComputationComplexQuery result = null;
		if (computationQueries != null && computationQueries.size() > 0){
			StringBuilder builder = new StringBuilder();
			result = (ComputationComplexQuery)computationQueries.get(0);
			
			builder.append(result.getComputationTerm());
			
			if (result.isViewChangesOnly() && computationQueries.size() > 1){
				result = (ComputationComplexQuery)computationQueries.get(1);
				builder.append("|");
				builder.append(result.getComputationTerm());
				if (computationQueries.size() > 2){
					builder.append("Function");
				}
			}
			return builder.toString();
		}
		return null;
	}

	/**
	 * True when there is no first non-view stage to ask.
	 */
	public boolean isExternalUseSupported() {
		ComputationComplexQuery query = getFirstNonViewQuery();
		return query == null || query.isExternalUseSupported();
	}

	public boolean isIndexSummaryUsed() {
		String queryString = getQueryString();
		if (queryString != null){
			// Checks the literal as written and its all-lowercase form; other mixed casings do not
			// match.
			return queryString.contains("searchSummary") || queryString.contains("searchSummary".toLowerCase());
		}
		return false;
	}

	
}
