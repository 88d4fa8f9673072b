/*
 * Abstract base for one operation of a parsed complex search query. It holds the operation's
 * keyword, its raw text, its parsed columns and its positions in the query, and gives default
 * answers to many capability questions that subclasses override. validateQueryOperarion checks the
 * columns it refers to against sets of known column names and records the names it produces;
 * function groups first add their function's output columns through updateColumns. Error and info
 * marking is forwarded to an optional queryMarker. The auto-suggestion methods narrow the current
 * query text and cursor held in an AutoSuggestionsOperationInfo step by step, then ask it for
 * operation, function, syntax or column suggestions.
 */
package zalmerio.eye.search.query.operation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.naming.OperationNotSupportedException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.query.OperationMergeDataRequest;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;
import zalmerio.eye.search.query.parser.ParseOperationRequest;
import zalmerio.eye.search.query.parser.QueryMarkerSearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class SearchComputationOperation implements Serializable, QueryMarkerSearchComputationOperation {

  private static final long serialVersionUID = -3493324327645769547L;

  /**
   * Read once at class load, default false; when true, verifyColumnName never throws for a column
   * that is missing from the input set.
   */
  protected static final boolean ignoreEmptyColumns = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
      "zalmerio.eye.search.filter.ignoreEmptyColumns", false);

  /**
   * Output-name prefix that updateColumns adds when two function columns share a real name;
   * verifyColumnName checks for it before removing a renamed name.
   */
  public static final String XPLG_DUPLICATE_COLUMN_NAME_PREFIX = "xplg_dupicated_column_";

  /**
   * Looked up through getClass(), so each subclass logs under its own class name.
   */
  protected transient Logger log = Logger.getLogger(getClass());

  /**
   * Keyword text of the operation; updateAutoSuggestions matches the start of the query against it
   * and skips its length plus one separator.
   */
  protected String constant = "";

  @JsonProperty("functionTerm")
  protected String operationTerm = "";

  protected String operationData = "";

  protected HashMap namesToOperations = null;

  /** should be 1,2,3, ... based */
  protected int position = -1;

  @JsonIgnore
  protected transient UserContext userConxtet = null;

  @JsonIgnore
  protected transient QueryMarkerSearchComputationOperation queryMarker = null;

  @JsonIgnore
  protected transient ParseOperationRequest parseOperationRequest = null;

  @JsonIgnore
  protected int startPosition = -1;

  @JsonIgnore
  protected int startDataPosition = -1;

  @JsonIgnore
  protected int endPosition = -1;

  @JsonIgnore
  /** from the start of the initial query */
  protected int absoluteStartPos = -1;

  @JsonIgnore
  /** from the start of the initial query */
  protected int absoluteEndPos = -1;

  /**
   * Starts as an empty array, so validateQueryOperarion checks nothing until parseColumnNames or a
   * setter fills it.
   */
  @JsonProperty("columns")
  protected SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[0];

  @JsonIgnore
  public abstract String getType();

  @JsonIgnore
  public String getExternalTypes() {
    // all operators are OK
    return null;
  }

  @JsonIgnore
  public String getCacheKey() {
    return null;
  }

  /**
   * Returns the whole operation term, not the subclass cache key, and only when a subclass
   * supplies a non-null getCacheKey; with the base getCacheKey this is always null.
   */
  @JsonIgnore
  public String getGlobalCacheKey() {
    if (getCacheKey() != null) {
      return getOperationTerm();
    }
    return null;
  }

  public String getOperationTerm() {
    return this.operationTerm;
  }

  @JsonIgnore
  public String getCacheOperationTerm() {
    return operationTerm;
  }

  @JsonIgnore
  public String getMergeDataOperation() {
    return getOperationTerm();
  }

  public String getMergeDataOperation(OperationMergeDataRequest operationMergeDataRequest) {
    return getMergeDataOperation();
  }

  public String getMergeResultDataOperation(OperationMergeDataRequest operationMergeDataRequest) {
    return getMergeResultDataOperation();
  }

  /**
   * Part of a chain: getMergeResultDataOperation() calls getMergeDataOperation(null), which calls
   * getMergeDataOperation(), which returns the operation term; overriding any one link changes
   * every method above it.
   */
  @JsonIgnore
  public String getMergeResultDataOperation() {
    return getMergeDataOperation(null);
  }

  /**
   * Takes the meta column name of the first column, or falls back to the operation type when the
   * array is null or empty.
   */
  protected String getActualColumnName(SearchComputationColumnInfo[] viewColumnsInfo) {
    return ArrayUtils.isNotEmpty(viewColumnsInfo) ? viewColumnsInfo[0].createSearchMetaColumn().getColumnName() : getType();
  }

  public void setOperationTerm(String aOperation) {
    this.operationTerm = aOperation;
  }

  public String getOperationData() {
    return this.operationData;
  }

  public void setOperationData(String aOperationData) {
    this.operationData = aOperationData;
  }

  public void updateData() throws Exception {
  }

  public HashMap getNamesToOperations() {
    return this.namesToOperations;
  }

  public void setNamesToOperations(HashMap aNamesMapper) {
    this.namesToOperations = aNamesMapper;
  }

  public SearchComputationColumnInfo[] getOperationColumns() {
    return operationColumns;
  }

  public void setOperationColumns(SearchComputationColumnInfo[] operationColumns) {
    this.operationColumns = operationColumns;
  }

  public SearchDataComputationFunction createSearchDataComputationFunction() {
    // should be not null
    return null;
  }

  // proprity in the compute advanced data process
  // the higher is the value the lower will be the position of the view element

  public static final int DEFAULT_POSITION_PROIRITY = 10;
  public static final int GENERAL_POSITION_PROIRITY = 20;
  public static final int VIEW_POSITION_PROIRITY = 30;
  public static final int OVER_TIME_POSITION_PROIRITY = 80;
  public static final int STATISTICS_POSITION_PROIRITY = 85;
  public static final int GROUP_BY_POSITION_PROIRITY = 90;
  public static final int FUNCTION_POSITION_PROIRITY = 100;

  @JsonIgnore
  public int getOperationPositionPriority() {
    // the default is 10
    return DEFAULT_POSITION_PROIRITY;
  }

  /** if < 0, should skip */
  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  @JsonIgnore
  public boolean isFunctionGroup() {
    return false;
  }

  /**
   * outputColumnNames holds the names produced by earlier operations and is updated in place;
   * while it is empty, column references are checked against inputColumnNames instead.
   */
  public void validateQueryOperarion(Set<String> inputColumnNames, Set<String> outputColumnNames) throws Exception {
    SearchComputationColumnInfo[] columns = getOperationColumns();

    // Must run before the checks, so that the function's own output columns are already in the
    // output set.
    if (isFunctionGroup()) {
      updateColumns(outputColumnNames);
    }

    if (columns != null) {
      for (SearchComputationColumnInfo column : columns) {
        SearchDataFormat format = column.createSearchMetaColumn().getColumnFormat();
        if (format != null) {
          SearchComputationColumnInfo[] formatCols = format.getColumns();
          if (formatCols != null) {
            for (SearchComputationColumnInfo formatCol : formatCols) {
              // Format columns are checked against input when no output exists yet or for function
              // groups, otherwise against output; the null output set means they never rename
              // anything.
              verifyColumnName(outputColumnNames.isEmpty() ? inputColumnNames : isFunctionGroup() ? inputColumnNames : outputColumnNames,
                  null, formatCol);
            }
          }
        }
      }
      // Captured before the loop because verifyColumnName adds display names to outputColumnNames;
      // without it, every column after the first renamed one would be checked against the output
      // set.
      boolean outputEmpty = outputColumnNames.isEmpty();
      for (SearchComputationColumnInfo searchComputationColumnInfo : columns) {
        if (isFunctionGroup()) {
          verifyColumnName(inputColumnNames, outputColumnNames, searchComputationColumnInfo);
        } else {
          verifyColumnName(outputEmpty ? inputColumnNames : outputColumnNames, outputColumnNames, searchComputationColumnInfo);
        }
      }
    }
  }

  /**
   * Initializes the function and adds each meta column name, lowercased, to the output set; when a
   * real name repeats, the prefixed marker is added too. For example, two columns with real name
   * "count" add both column names plus "xplg_dupicated_column_count".
   */
  protected void updateColumns(Set<String> outputColumnNames) {
    // for win columns we must put the real column names

    SearchDataComputationFunction func = createSearchDataComputationFunction();
    if (func != null) {
      func.init();
      SearchDataModelMeta meta = func.getMeta();
      if (meta != null) {
        SearchDataMetaColumnInfo[] cols = meta.getColumns();
        Set<String> allRealColumnNames = new HashSet<String>();
        if (cols != null && cols.length > 0) {
          for (int i = 0; i < cols.length; i++) {
            SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
            outputColumnNames.add(searchDataMetaColumnInfo.getColumnName().toLowerCase());

            if (allRealColumnNames.contains(searchDataMetaColumnInfo.getRealName().toLowerCase())) {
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
   * Throws for an unknown column unless it is exempt. It then renames in the output set: with
   * display name "size", verifying "bytes" turns {bytes} into {size}.
   */
  public void verifyColumnName(Set<String> inputColumnNames, Set<String> outputColumnNames, SearchComputationColumnInfo columnInfo)
      throws Exception {
    String verifyName = columnInfo.getColumnToVerify();
    if (verifyName != null) {
      verifyName = verifyName.toLowerCase();
      // The exemptions are: the configuration flag, a name starting with "ext.", ".ext." found
      // after index 0, a name present in the input set, "ftype.opt" or "opt." anywhere in the
      // name, or a column marked optional.
      if (!shouldIgnoreEmptyColumns() && !verifyName.startsWith("ext.") && verifyName.indexOf(".ext.") <= 0
          && !inputColumnNames.contains(verifyName) && !verifyName.contains("ftype.opt") && !verifyName.contains("opt.")
          && !columnInfo.isOptional()) {
        throw new ComplexQueryFilterParseException("Column " + columnInfo.getTerm() + " does not exist", getOperationTerm());
      }
      if (outputColumnNames != null && columnInfo.getDisplayName() != null) {
        // When the duplicate marker exists, another function column still produces this name, so
        // it stays in the set.
        if (!outputColumnNames.contains(XPLG_DUPLICATE_COLUMN_NAME_PREFIX + verifyName)) {
          outputColumnNames.remove(verifyName);
        }
        outputColumnNames.add(columnInfo.getDisplayName().toLowerCase());
      }
    }
  }

  public String getConstant() {
    return constant;
  }

  public void setConstant(String constant) {
    this.constant = constant;
  }

  @JsonIgnore
  public boolean isOptimizedCached() {
    // default is true that we can optimize this operation
    // all view operations should return false, they will be optimized
    return true;
  }

  public boolean isChangesViewOnly() {
    return false;
  }

  public boolean isShowView() {
    return false;
  }

  @JsonIgnore
  public boolean isUseIndex() {
    return true;
  }

  public String[] getInnerResultNames() {
    return null;
  }

  public UserContext getUserConxtet() {
    return userConxtet;
  }

  public void setUserConxtet(UserContext userConxtet) {
    this.userConxtet = userConxtet;
  }

  public ParseOperationRequest getParseOperationRequest() {
    return parseOperationRequest;
  }

  public void setParseOperationRequest(ParseOperationRequest parseOperationRequest) {
    this.parseOperationRequest = parseOperationRequest;
  }

  /**
   * Subclasses that can combine two operations override this; the base always throws.
   */
  public SearchComputationOperation merge(SearchComputationOperation anotherOperation) throws OperationNotSupportedException {
    // in most cases, we can't merge an operation
    throw new OperationNotSupportedException("No default merge behavior is defined for class " + this.getClass().getName());
  }

  @JsonIgnore
  public String getMergeOpType() {
    return getType();
  }

  public SearchResultDataModel createInputModel() {
    // most operations need an input model
    return null;
  }

  /**
   * The three marker methods do nothing when no marker is set, and markForSearch then returns
   * false.
   */
  @Override
  public void markWithError(int startPos, int endPos, String query, String message) {
    if (queryMarker != null) {
      queryMarker.markWithError(startPos, endPos, query, message);
    }
  }

  @Override
  public void markWithInfo(int startPos, int endPos, String query, int type) {
    if (queryMarker != null) {
      queryMarker.markWithInfo(startPos, endPos, query, type);
    }
  }

  @Override
  public boolean markForSearch() {
    return queryMarker == null ? false : queryMarker.markForSearch();
  }

  public void updateAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
    // if we are at the space, a function group shows the functions
    //
    // if we at the same symbol with the operation name - show our operation
    // otherwise just call to update data with only the middle part

    String query = suggestionsInfo.getCurrentQuery();
    int position = suggestionsInfo.getCurrentPosition();

    // Leading whitespace gets special handling: with the cursor inside it, only a function group
    // offers operations and functions (null filter); otherwise the whitespace is cut from the
    // query and the position is shifted to match.
    int startSpace = ZalmerioUtil.getFirstNonEmptyPosition(query);
    boolean addOperations = false;
    boolean addFunctions = false;
    String filter = null;
    if (startSpace > 0) {
      if (position < startSpace) {
        if (isFunctionGroup()) {
          addOperations = true;
          addFunctions = true;
        }
      } else {
        query = query.substring(startSpace);
        suggestionsInfo.updateCurrentPosition(startSpace);
        position = suggestionsInfo.getCurrentPosition();
        suggestionsInfo.setCurrentQuery(query);
        startSpace = 0;
      }
    }
    // An empty query offers every operation. A cursor still within the keyword offers operations
    // filtered by the text before the cursor, but only if the query starts with the constant (case
    // ignored); otherwise nothing is suggested.
    if (!addOperations) {
      if (query.length() == 0) {
        addOperations = true;
      } else {
        String op = getConstant();
        if (position <= op.length() + startSpace) {
          if (!query.regionMatches(true, 0, op, 0, op.length())) {
            return;
          }
          addOperations = true;
          filter = query.substring(0, position);
        }
      }
    }

    if (addOperations) {
      if (addFunctions) {
        suggestionsInfo.updateFunctions(filter);
      } else {
        suggestionsInfo.updateOperations(filter);
      }
    } else {
      // Skips the keyword and one separator before handing the rest to updateDataAutoSuggestions.
      // Example: constant "set", query "set emptyLogs", cursor 6 gives len 4, query "emptyLogs"
      // and the position shifted by 4.
      int len = getConstant().length() + 1;
      if (position < len) {
        return;
      }
      query = query.substring(len);
      suggestionsInfo.setCurrentQuery(query);
      suggestionsInfo.updateCurrentPosition(len);
      updateDataAutoSuggestions(suggestionsInfo);
    }
  }

  public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
    // default does nothing
  }

  @JsonIgnore
  public boolean isUsingMarker() {
    return queryMarker != null;
  }

  public QueryMarkerSearchComputationOperation getQueryMarker() {
    return queryMarker;
  }

  public void setQueryMarker(QueryMarkerSearchComputationOperation queryMarker) {
    this.queryMarker = queryMarker;
  }

  @JsonIgnore
  public int getMarkType() {
    // Only the function, group-by and over-time priorities have their own mark types; every other
    // priority, the default included, is marked as a view.
    int type = getOperationPositionPriority();
    switch (type) {
    case FUNCTION_POSITION_PROIRITY:
      return AutoCompleteSearchQueryMark.COMPLEX_FUNCTION_TYPE;
    case GROUP_BY_POSITION_PROIRITY:
      return AutoCompleteSearchQueryMark.COMPLEX_GROUP_TYPE;
    case OVER_TIME_POSITION_PROIRITY:
      return AutoCompleteSearchQueryMark.COMPLEX_OVER_TIME_TYPE;
    }

    return AutoCompleteSearchQueryMark.COMPLEX_VIEW_TYPE;
  }

  protected void parseColumnNames(String opData) throws Exception {
    parseColumnNames(opData, 0);
  }

  /**
   * Replaces operationColumns entirely and passes the current marker, which may be null.
   */
  protected void parseColumnNames(String opData, int startPos) throws Exception {
    operationColumns = SearchUtil.parseColumnNames(opData, startPos, getQueryMarker());
  }

  public void updateColumnsAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
    // for example rename
    // we can't send each full query part, because the position will be lost
    // for example in the data end () or different positions
    // so we need to split the content and send in every content correct position
    String query = suggestionsInfo.getCurrentQuery();
    // Each comma-separated part is sent alone, with a position relative to that part, so the
    // column parser sees correct offsets.
    int searchPosition = suggestionsInfo.getCurrentPosition();
    try {
      String[] operations = ZalmerioUtil.splitNotInEquals(query, ',', false, false);
      // A trailing or leading comma adds an empty part, so a cursor just after it still finds a
      // part; an empty query becomes one empty part.
      if (query.endsWith(",")) {
        String[] tmp = new String[operations.length + 1];
        System.arraycopy(operations, 0, tmp, 0, operations.length);
        tmp[tmp.length - 1] = "";
        operations = tmp;
      } else if (query.startsWith(",")) {
        String[] tmp = new String[operations.length + 1];
        System.arraycopy(operations, 0, tmp, 1, operations.length);
        tmp[0] = "";
        operations = tmp;
      } else if (query.length() == 0) {
        operations = new String[] {""};
      }

      int position = 0;

      // Each comma adds one to the running offset. Example: "a,bc" with cursor 3: "a" covers 0 to
      // 1, "bc" starts at 2 and covers 2 to 4, so "bc" is sent with the position shifted by 2.
      for (int i = 0; i < operations.length; i++) {
        if (i > 0) {
          position++;
        }
        String str = operations[i];
        // the condition if we at the end of some operation
        if (searchPosition >= position && searchPosition <= position + str.length()) {
          SearchComputationColumnInfo colInfo = new SearchComputationColumnInfo();
          suggestionsInfo.updateCurrentPosition(position);
          suggestionsInfo.setCurrentQuery(str);
          colInfo.updateAutoSuggestions(suggestionsInfo);
          // as soon, as we found the part, we have <= filter, than we should show suggestions
          break;
        }
        position += str.length();
      }
    } catch (Exception e) {
      // Failures are only logged, so suggestion errors never reach the caller.
      log.error("Failed to update columns auto suggestions", e);
    }
  }

  /**
   * Optionally skips the first word (the operation name), then offers the syntax keywords filtered
   * by the next word. This happens only when the cursor sits right at the end of that word; if the
   * query is blank, the keywords are offered with an empty filter.
   */
  public void updateLastSyntaxAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo, String[] syntax, boolean ignoreFirstWord) {

    // the syntax is the next keywords after that current one
    // for example set mergeData zalmerio.main (filter)

    // we show the syntax if we after the zalmerio.main,
    // if we at the zalmerio.main we just show all operations, they were showed by
    // the previous element
    // filter can be continued

    // first skip the first word

    if (ignoreFirstWord) {

      String query = suggestionsInfo.getCurrentQuery();
      int position = suggestionsInfo.getCurrentPosition();

      if (query.trim().length() == 0) {
        // nothing can be shown to user here
        return;
      }

      // first non-empty position
      int spaceIndex = ZalmerioUtil.getFirstNonEmptyPosition(query);

      // space after first word
      spaceIndex = query.indexOf(' ', spaceIndex);
      // With a single word and no space, the cursor is on the operation name, so nothing is added
      // here.
      if (spaceIndex == -1) {
        // can show op strings
        return;
      }

      // A cursor on the first word or on the space after it belongs to the previous element's
      // suggestions.
      if (position <= spaceIndex) {
        return;
      }

      if (query.length() <= spaceIndex) {
        return;
      }

      // the string without the operation name
      query = query.substring(spaceIndex + 1);
      // The position is shifted by the skipped word and its space, so the following steps see a
      // query that starts at the next word.
      suggestionsInfo.updateCurrentPosition(spaceIndex + 1);

      suggestionsInfo.setCurrentQuery(query);
    }

    // my query updated without operation name,
    // so we need only the first word

    String query = suggestionsInfo.getCurrentQuery();
    int position = suggestionsInfo.getCurrentPosition();

    if (query.trim().length() == 0) {
      suggestionsInfo.updateSyntax(syntax, "");
      return;
    }

    // we do not storage here the enters, so we can't move enters

    // skip spaces
    int spaceIndex = ZalmerioUtil.getFirstNonEmptyPosition(query);

    // A cursor inside the leading whitespace gets no suggestions.
    if (position < spaceIndex) {
      // return
      return;
    }
    if (spaceIndex > 0) {
      query = query.substring(spaceIndex);
      suggestionsInfo.updateCurrentPosition(spaceIndex);
      suggestionsInfo.setCurrentQuery(query);

      position = suggestionsInfo.getCurrentPosition();
    }

    String filter = query;

    spaceIndex = query.indexOf(' ', spaceIndex);
    // With a following space, suggestions appear only when the cursor is exactly at the end of the
    // first word. Example: query "main (x)" with cursor 4 gives filter "main", and cursor 2 gives
    // none.
    if (spaceIndex > 0) {
      query = query.substring(0, spaceIndex);

      if (position != query.length()) {
        return;
      }
      filter = query;
    } else {
      // A single word needs the cursor at or past its end; the whole word is then the filter.
      if (position < query.length()) {
        return;
      }
    }
    if (filter != null) {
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

  public boolean isTimesFramesQuery() {
    // Follows isStatisticsQuery unless a subclass overrides it.
    return isStatisticsQuery();
  }

  public boolean isSupportTimeFrames() {
    return false;
  }

  public boolean isAnomalyQuery() {
    return false;
  }

  @JsonIgnore
  public long getMinStep() {
    return -1;
  }

  @JsonIgnore
  public boolean isUsedEmptyLogs() {
    // in most cases we don't use all logs
    return false;
  }

  @JsonIgnore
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

  @JsonIgnore
  public boolean isAllowGlobalCache() {
    return true;
  }

  @JsonIgnore
  public boolean isExternalUseSupported() {
    // Follows isAllowGlobalCache unless a subclass overrides it.
    return isAllowGlobalCache();
  }

  @JsonIgnore
  public boolean isDistinct() {
    return false;
  }

  @JsonIgnore
  public boolean isUniteMultiEventsOnMerge() {
    // True only when getGlobalCacheKey is non-null, which means a subclass returned a cache key.
    return getGlobalCacheKey() != null;
  }

  @JsonIgnore
  public boolean isChangingModel() {
    return true;
  }

  @JsonIgnore
  public SearchComputationColumnInfo[] getCheckDistinctColumns() {
    return null;
  }
}
