/*
 * Base class for one operator of a computation query, holding its keyword, term, raw data, parsed
 * columns and positions in the query text. A subclass parses its data in updateData, builds its
 * runtime function in createSearchDataComputationFunction and declares a position priority.
 * validateQueryOperarion checks the operator's columns against names produced by earlier
 * operations, carrying an output name set forward. Marks go to an optional query marker. The
 * auto-suggestion methods narrow the current query and cursor step by step, from keyword to data,
 * columns or trailing syntax words.
 */
package zalmerio.eye.search.query.operation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;
import zalmerio.eye.search.query.parser.QueryMarkerSearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class SearchComputationOperation implements Serializable, QueryMarkerSearchComputationOperation {

	private static final long serialVersionUID = -3493324327645769547L;

	/**
	 * When true, verifyColumnName never rejects a missing column; read once when the class loads.
	 */
	protected static final boolean ignoreEmptyColumns = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.filter.ignoreEmptyColumns", false);
	
	/**
	 * Joined with a lowercased real name when a function emits two columns sharing that real name,
	 * so a later rename keeps the shared name in the output set.
	 */
	public static final String XPLG_DUPLICATE_COLUMN_NAME_PREFIX = "xplg_dupicated_column_";
	
	protected transient Logger log = Logger.getLogger(getClass());
	// WHen the postion is called ascending
	public static final int DEFAULT_POSITION_PROIRITY = 10;
	// When the need to be something hard like group by
	public static final int GENERAL_POSITION_PROIRITY = 20;
	// When is only a view object - only views and can be switched around each other ( like chart )
	public static final int VIEW_POSITION_PROIRITY = 30;
	//When adding something like over time
	public static final int OVER_TIME_POSITION_PROIRITY = 80;
	//When need to do someing with groups
	public static final int STATISTICS_POSITION_PROIRITY =85;
	//When need to do someing with groups
	public static final int GROUP_BY_POSITION_PROIRITY =90;
	//When need to do someing with fucntion
	public static final int FUNCTION_POSITION_PROIRITY =100;
	
	/**
	 * Operator keyword that updateAutoSuggestions expects at the start of the query.
	 */
	protected String constant = "";
	protected String operationTerm = "";
	protected String operationData = "";
	protected HashMap namesToOperations = null;
	protected int position = -1;
	/**
	 * Transient, so the user context and query marker are not serialized with the operation.
	 */
	protected transient UserContext userConxtet =  null;
	protected transient QueryMarkerSearchComputationOperation queryMarker = null;
	//Attributes
	protected int startPosition = -1;
	protected int startDataPosition = -1;
	protected int endPosition = -1;
	protected int absoluteStartPos = -1;
	protected int absoluteEndPos = -1;
	
	/**
	 * Starts empty rather than null; the setter can still store null, which validateQueryOperarion
	 * checks for.
	 */
	protected SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[0];
	
	public abstract String getType();
	
	public String getExternalTypes() {
		return null;
	}
	
	public String getCacheKey(){
		return null;
	}

	/**
	 * Yields the operation term only when a subclass supplies a cache key; with the base
	 * getCacheKey there is no global key.
	 */
	public String getGlobalCacheKey(){
		if(getCacheKey() != null){
			return getOperationTerm();
		}
		return null;
	}
	
	public String getOperationTerm() {
		return operationTerm;
	}
	
	public String getCacheOperationTerm() {
		return operationTerm;
	}

	public void setOperationTerm(String operationTerm) {
		this.operationTerm = operationTerm;
	}
	
	public String getOperationData() {
		return operationData;
	}

	public void setOperationData(String operationData) {
		this.operationData = operationData;
	}

	public void updateData() throws Exception{
	}

	public HashMap getNamesToOperations() {
		return namesToOperations;
	}

	public void setNamesToOperations(HashMap namesToOperations) {
		this.namesToOperations = namesToOperations;
	}
	
	public SearchComputationColumnInfo[] getOperationColumns() {
		return operationColumns;
	}

	public void setOperationColumns(SearchComputationColumnInfo[] operationColumns) {
		this.operationColumns = operationColumns;
	}
	

	public SearchDataComputationFunction createSearchDataComputationFunction(){
		return null;
	}
	
	/**
	 * Subclasses override with one of the priority constants; getMarkType derives the mark type
	 * from it.
	 */
	public int getOperationPositionPriority(){
		return DEFAULT_POSITION_PROIRITY;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isFunctionGroup(){
		return false;
	}
	
	/**
	 * A function group first adds its function's output columns to outputColumnNames. Format
	 * columns are checked against the inputs when the group flag is set or nothing has been output
	 * yet, otherwise against the outputs, without renaming. Then group columns are checked against
	 * the inputs, with renames written to the outputs. Other columns are checked against the
	 * outputs, or the inputs while none exist. Example: earlier steps output {a, b}, so a
	 * non-group column c throws.
	 */
	public void validateQueryOperarion(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames) throws Exception{
		SearchComputationColumnInfo [] columns = getOperationColumns();
		
		if(isFunctionGroup()) {
			updateColumns(outputColumnNames); 
		}
		
		if(columns != null){
			for(int i=0;i<columns.length;i++){
				SearchDataFormat format = columns[i].createSearchMetaColumn().getColumnFormat();
				if(format != null){
					SearchComputationColumnInfo [] formatCols = format.getColumns();
					if(formatCols != null) {
						for(int j= 0; j<formatCols.length;j++) {
							verifyColumnName(globalResultsToColumnNames, outputColumnNames.isEmpty()? inputColumnNames : isFunctionGroup()? inputColumnNames : outputColumnNames, null, formatCols[j]);
						}
					}
				}
			}
			
			// Sampled once, so display names added during the loop do not switch later columns
			// from the input set to the output set.
			boolean outputEmpty = outputColumnNames.isEmpty();
			
			for (int i = 0; i < columns.length; i++) {
				SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
				if(isFunctionGroup()) {
					verifyColumnName(globalResultsToColumnNames, inputColumnNames, outputColumnNames, searchComputationColumnInfo);
				}else {
					verifyColumnName(globalResultsToColumnNames, outputEmpty? inputColumnNames : outputColumnNames, outputColumnNames, searchComputationColumnInfo); 
				}
			}
		}
	}

	/**
	 * Builds and initialises a throwaway function only to read its output columns. Two meta
	 * columns with real name count add their names, and the second also adds
	 * xplg_dupicated_column_count.
	 */
	protected void updateColumns(Set outputColumnNames) {
		SearchDataComputationFunction func = createSearchDataComputationFunction();
		if(func != null){
			func.init();
			SearchDataModelMeta meta = func.getMeta();
			if(meta != null){
				SearchDataMetaColumnInfo [] cols = meta.getColumns();
				Set<String> allRealColumnNames = new HashSet<String>();
				if((cols != null) && (cols.length > 0)){
					for (int i = 0; i < cols.length; i++) {
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
						outputColumnNames.add(searchDataMetaColumnInfo.getColumnName().toLowerCase());
						
						if(allRealColumnNames.contains(searchDataMetaColumnInfo.getRealName().toLowerCase())) {
							outputColumnNames.add(XPLG_DUPLICATE_COLUMN_NAME_PREFIX + searchDataMetaColumnInfo.getRealName().toLowerCase());
						}
						allRealColumnNames.add(searchDataMetaColumnInfo.getRealName().toLowerCase());
					}
				}
			}
		}
	}

	protected boolean shouldIgnoreEmptyColumns() {
		return ignoreEmptyColumns;
	}

	/**
	 * Compares lowercased names. A missing name throws unless empty columns are ignored, the
	 * column is optional, or the name starts with ext., contains .ext. after its first character,
	 * or contains ftype.opt or opt.. With a display name, the display name replaces the old name
	 * in the output set, but the old name stays if it is flagged as duplicated.
	 */
	public void verifyColumnName(Map globalResultsToColumnNames,
			Set inputColumnNames, Set outputColumnNames,
			SearchComputationColumnInfo columnInfo) throws Exception {
		String verifyName = columnInfo.getColumnToVerify();
		if(verifyName != null) {
			verifyName = verifyName.toLowerCase();
			if(!shouldIgnoreEmptyColumns() && !verifyName.startsWith("ext.") && (verifyName.indexOf(".ext.") <= 0) && !inputColumnNames.contains(verifyName) && !verifyName.contains("ftype.opt") && !verifyName.contains("opt.") && !columnInfo.isOptional()) {
				throw new ComplexQueryFilterParseException("Column " + columnInfo.getTerm() + " does not exist", getOperationTerm());
			}
			if(outputColumnNames != null) {
				if(columnInfo.getDisplayName() != null) {
					if(!outputColumnNames.contains(XPLG_DUPLICATE_COLUMN_NAME_PREFIX + verifyName)) {
						outputColumnNames.remove(verifyName);
					}
					outputColumnNames.add(columnInfo.getDisplayName().toLowerCase());
				}
			}
		}
	}


	public String getConstant() {
		return constant;
	}

	public void setConstant(String constant) {
		this.constant = constant;
	}
	
	public boolean isOptimizedCached(){
		return true;
	}
	public boolean isChangesViewOnly(){
		return false;
	}
	public boolean isUseIndex(){
		return true;
	}
	
	public String[] getInnerResultNames(){
		return null;
	}

	public UserContext getUserConxtet() {
		return userConxtet;
	}

	public void setUserConxtet(UserContext userConxtet) {
		this.userConxtet = userConxtet;
	}
	
	/**
	 * Operations that can combine must override this; the base refuses every merge.
	 */
	public SearchComputationOperation merge(SearchComputationOperation other)
			throws OperationNotSupportedException {
		throw new OperationNotSupportedException(
				"No default merge behavior is defined for class " + this.getClass().getName());
	}

	public String getMergeOpType() {
		return getType();
	}

	public SearchResultDataModel createInputModel() {
		return null;
	}

	/**
	 * Without an attached query marker, marks are dropped.
	 */
	@Override
	public void markWithError(int startPos, int endPos, String query,
			String message) {
		
		if(queryMarker != null) {
			queryMarker.markWithError(startPos, endPos, query, message);
		}
	}

	@Override
	public void markWithInfo(int startPos, int endPos, String query, int type) {
		if(queryMarker != null) {
			queryMarker.markWithInfo(startPos, endPos, query, type);
		}
	}

	/**
	 * Without a marker there is nothing to search for, so the answer is false.
	 */
	@Override
	public boolean markForSearch() {
		return queryMarker == null? false : queryMarker.markForSearch();
	}
	
	/**
	 * If the cursor sits in leading blanks, only function groups get suggestions: operations and
	 * functions, unfiltered. Otherwise the blanks are cut off. An empty query suggests operations.
	 * A cursor within the keyword gets operations filtered by the typed prefix. Otherwise the
	 * keyword plus one character is consumed and updateDataAutoSuggestions handles the rest.
	 */
	public void updateAutoSuggestions(
			AutoSuggestionsOperationInfo suggestionsInfo) {
		String query = suggestionsInfo.getCurrentQuery();
		int position = suggestionsInfo.getCurrentPosition();
		int startSpace = ZalmerioUtil.getFirstNonEmptyPosition(query);
		
		boolean addOperations = false;
		boolean addFunctions = false;
		String filter = null;
		
		if(startSpace > 0){
			if(position < startSpace){
				if(isFunctionGroup()){
					addOperations = true;
					addFunctions = true;
				}
			}else {
				query = query.substring(startSpace);
				suggestionsInfo.updateCurrentPosition(startSpace);
				position = suggestionsInfo.getCurrentPosition();
				suggestionsInfo.setCurrentQuery(query);
				startSpace =0;
			}
		}

		if(!addOperations){
			if(query.length() == 0){
				addOperations = true;
			}else{
				String op = getConstant();
				if(position <= op.length() + startSpace){
					// The whole keyword must be present at the start, ignoring case, since
					// regionMatches fails on a shorter query; "percentile 95" with the cursor at 4
					// gives filter "perc".
					if(!query.regionMatches(true, 0 , op , 0 , op.length())){
						return;
					}else{
						addOperations = true;
						filter = query.substring(0,position);
					}
				}
			}
		}
		
		if(addOperations){
			if(addFunctions){
				suggestionsInfo.updateFunctions(filter);
			}else{
				suggestionsInfo.updateOperations(filter);
			}
			return;
		}
		
		// Keyword length plus one separator character; a cursor before that point gets no
		// suggestions.
		int len = getConstant().length() + 1;
		
		if(position < len){
			return;
		}
		
		query = query.substring(len);
		suggestionsInfo.setCurrentQuery(query);
		suggestionsInfo.updateCurrentPosition(len);
		
		updateDataAutoSuggestions(suggestionsInfo);
	}
	
	/**
	 * Hook for subclasses, called with the query after the keyword; the base offers nothing.
	 */
	public void updateDataAutoSuggestions(
			AutoSuggestionsOperationInfo suggestionsInfo) {
		
	}
	
	public boolean isUsingMarker() {
		return queryMarker != null;
	}

	public QueryMarkerSearchComputationOperation getQueryMarker() {
		return queryMarker;
	}

	public void setQueryMarker(QueryMarkerSearchComputationOperation queryMarker) {
		this.queryMarker = queryMarker;
	}
	
	/**
	 * Priorities without a case of their own, such as default, general and statistics, fall back
	 * to the view type.
	 */
	public int getMarkType() {
		int type = getOperationPositionPriority();
		
		switch (type) {
		case VIEW_POSITION_PROIRITY:
			return AutoCompleteSearchQueryMark.COMPLEX_VIEW_TYPE;
			
		case OVER_TIME_POSITION_PROIRITY:
			return AutoCompleteSearchQueryMark.COMPLEX_OVER_TIME_TYPE;
		case GROUP_BY_POSITION_PROIRITY:
			return AutoCompleteSearchQueryMark.COMPLEX_GROUP_TYPE;
		case FUNCTION_POSITION_PROIRITY:
			return AutoCompleteSearchQueryMark.COMPLEX_FUNCTION_TYPE;
		default:
			break;
		}
		
		return AutoCompleteSearchQueryMark.COMPLEX_VIEW_TYPE;
	}
	
	protected void parseColumnNames(String opData) throws Exception{
		parseColumnNames(opData, 0);
	}

	/**
	 * Replaces operationColumns wholesale, so a second call discards earlier columns.
	 */
	protected void parseColumnNames(String opData, int startPos) throws Exception {
		operationColumns = SearchUtil.parseColumnNames(opData, startPos, getQueryMarker());
	}

	/**
	 * Splits the query at commas and finds the segment holding the cursor, counting one position
	 * per comma. That segment goes to a fresh SearchComputationColumnInfo. An empty segment is
	 * added for a leading or trailing comma or an empty query, so a cursor there still has a
	 * segment. Example: "a,bc" with cursor 3, "a" spans 0 to 1 and "bc" starts at 2, so "bc" is
	 * chosen. Failures are logged, not thrown.
	 */
	public void updateColumnsAutoSuggestions(
			AutoSuggestionsOperationInfo suggestionsInfo) {
		String query = suggestionsInfo.getCurrentQuery();
		int searchPosition = suggestionsInfo.getCurrentPosition();
		String []operations;
		
		try{
			
			operations = ZalmerioUtil.splitNotInEquals(query, ',' ,false, false);
			if(query.endsWith(",")){
				String []tmp = new String [operations.length + 1];
				System.arraycopy(operations, 0, tmp, 0, operations.length);
				tmp[tmp.length-1] = "";
				operations = tmp;
			}else if(query.startsWith(",")){
				String []tmp = new String [operations.length + 1];
				System.arraycopy(operations, 0, tmp, 1, operations.length);
				tmp[0] = "";
				operations = tmp;
			}else if(query.length() == 0){
				operations = new String[]{""};
			}
			
			int position  = 0;
			for (int i = 0; i < operations.length; i++) {
				if(i > 0){
					position++;
				}
				
				String str = operations[i];
				if((searchPosition >= position) && (searchPosition <=(position + str.length()))){
					SearchComputationColumnInfo colInfo = new SearchComputationColumnInfo();
					suggestionsInfo.updateCurrentPosition(position);
					suggestionsInfo.setCurrentQuery(str);
					colInfo.updateAutoSuggestions(suggestionsInfo);
					return;	
				}
				
				position += str.length();
			}
			
		}catch (Exception e) {
			log.error("Failed to update columns auto suggestions",e);
		}
	}
	
	/**
	 * With ignoreFirstWord, nothing is offered until the cursor passes the first space after the
	 * first word, and the query is cut to what follows. A blank remainder offers every syntax word
	 * unfiltered. Otherwise the next word becomes the filter, but only with the cursor at its end.
	 * Example: "95 up" with the cursor after "up" offers upper and lower filtered by "up".
	 */
	public void updateLastSyntaxAutoSuggestions(
			AutoSuggestionsOperationInfo suggestionsInfo,String [] syntax, boolean ignoreFirstWord) {
		
		if(ignoreFirstWord){
			String query = suggestionsInfo.getCurrentQuery();
			int position = suggestionsInfo.getCurrentPosition();
			
			if(query.trim().length() == 0){
				return;
			}
			
			int spaceIndex = ZalmerioUtil.getFirstNonEmptyPosition(query);
			spaceIndex = query.indexOf(' ',spaceIndex);
			
			if((spaceIndex != -1) && (position > spaceIndex) && (query.length() > spaceIndex)){
				query = query.substring(spaceIndex + 1);
				suggestionsInfo.updateCurrentPosition(spaceIndex + 1);
				suggestionsInfo.setCurrentQuery(query);
				
			}else{
				return;
			}
		}
		
		String query = suggestionsInfo.getCurrentQuery();
		int position = suggestionsInfo.getCurrentPosition();
		
		if(query.trim().length() == 0){
			suggestionsInfo.updateSyntax(syntax, "");
			return;
		}
		
		int spaceIndex = ZalmerioUtil.getFirstNonEmptyPosition(query);
		
		if(position < spaceIndex){
			return;
		}
		
		if(spaceIndex > 0){
			query = query.substring(spaceIndex);
			suggestionsInfo.updateCurrentPosition(spaceIndex);
			suggestionsInfo.setCurrentQuery(query);
			
			position = suggestionsInfo.getCurrentPosition();
		}
		
		String filter = query;
		spaceIndex = query.indexOf(' ',spaceIndex);
		if(spaceIndex > 0){
			query = query.substring(0, spaceIndex);
			
			if(position != query.length()){
				return;
			}
			
			filter = query;
		}else{
			if(position < query.length()){
				return;
			}
		}
		
		if(filter != null){
			suggestionsInfo.updateSyntax(syntax, filter);
		}
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getStartDataPosition() {
		return startDataPosition;
	}

	public void setStartDataPosition(int startDataPosition) {
		this.startDataPosition = startDataPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(int endPosition) {
		this.endPosition = endPosition;
	}
	
	public int getAbsoluteStartPos() {
		return absoluteStartPos;
	}

	public void setAbsoluteStartPos(int absoluteStartPos) {
		this.absoluteStartPos = absoluteStartPos;
	}

	public int getAbsoluteEndPos() {
		return absoluteEndPos;
	}

	public void setAbsoluteEndPos(int absoluteEndPos) {
		this.absoluteEndPos = absoluteEndPos;
	}

	public boolean isMultiColumnsFunction() {
		return false;
	}

	public boolean isQueryMandatory() {
		return false;
	}

	public boolean isStatisticsQuery() {
		return false;
	}

	/**
	 * Follows isStatisticsQuery unless overridden.
	 */
	public boolean isTimesFramesQuery() {
		return isStatisticsQuery();
	}
	
	public boolean isSupportTimeFrames() {
		return false;
	}
	
	public boolean isAnomalyQuery() {
		return false;
	}

	public long getMinStep() {
		return -1;
	}

	public boolean isUsedEmptyLogs() {
		return false;
	}

	public boolean isNeedOriginalData() {
		return false;
	}

	public boolean isWorkingOnInputFunction() {
		return false;
	}
	
	public boolean isUnknownOutputColumns() {
		return false;
	}
	
	public boolean isLimitData() {
		return false;
	}
	
	public boolean isAllowGlobalCache() { return true; }
	/**
	 * External use follows the global-cache permission unless overridden.
	 */
	public boolean isExternalUseSupported() { return isAllowGlobalCache(); }

}
