/*
 * Holds one parsed complex search: a simple search query, an ordered list of computation stages,
 * error details, a result type and an optional link to another complex query. A stage flagged as
 * view-changes-only works as a prefix: the first-non-view accessors skip only a leading one, and
 * the query-kind checks delegate to the first or last such stage. Cache keys and pipeline strings
 * are rebuilt on demand by joining the search string and stage terms with "|".
 * getFirstDistinctIndex finds where distinct processing starts, consulting the linked query, and
 * the two getOperations methods split the pipeline text at that point. Jackson annotations rename
 * or hide properties in JSON output.
 */
package zalmerio.eye.search.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.predefined.CompareFunctionSearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ComplexSearchQuery implements Cloneable, Serializable {
    private static final long serialVersionUID = -1048998517649530612L;

    /**
     * Result type codes 1, 2 and 4 each use a separate bit; UNKNOWN (0) stays in resultType until
     * setResultType is called and has no display label below.
     */
    public static final int UNKNOWN = 0;
    public static final int COMPLEX_RECORDS_RESULT_TYPE = 1;
    public static final int COMPLEX_TABLE_RESULT_TYPE = 2;
    public static final int COMPLEX_OVERTIME_RESULT_TYPE = 4;

    /**
     * Raw map from result type code to display label, filled once in the static block; keys are
     * boxed Integers, so a lookup must pass an int or Integer, not a long.
     */
    public static final HashMap RESULT_TYPE_NAMES = new HashMap<>();

    static {
        RESULT_TYPE_NAMES.put(COMPLEX_RECORDS_RESULT_TYPE, "Events");
        RESULT_TYPE_NAMES.put(COMPLEX_TABLE_RESULT_TYPE, "Table");
        RESULT_TYPE_NAMES.put(COMPLEX_OVERTIME_RESULT_TYPE, "Over Time");
    }

    protected String queryString = "";
    /**
     * Raw text as entered, hidden from JSON; getOrigString falls back to queryString when this is
     * null or blank.
     */
    @JsonIgnore
    protected String origString = "";
    protected DataSearchQuery searchQuery = null;
    /**
     * Ordered computation stages, serialised as "computations"; it starts as an empty list so
     * addComputationComplexQuery can append at once, but the setter accepts any list, including
     * null.
     */
    @JsonProperty("computations")
    protected List<ComputationComplexQuery> computationQueries = new ArrayList<ComputationComplexQuery>();
    @JsonIgnore
    protected InputQueryInfoResponse inputsResponse = null;

    protected String errorTitle = null;
    protected String errorMessage = null;
    protected String errorQuery = null;
    @JsonIgnore
    protected int resultType = UNKNOWN;

    /**
     * Optional linked query; getResultComplexQuery resolves a chain of such links, and the
     * distinct-index and from-distinct logic read the linked query's stages.
     */
    protected ComplexSearchQuery resultComplexQuery = null;

    /**
     * JSON names are crossed relative to the fields: queryString is written as "searchQuery",
     * while the searchQuery field is written as "simpleSearch".
     */
    @JsonProperty("searchQuery")
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    @JsonProperty("simpleSearch")
    public DataSearchQuery getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(DataSearchQuery searchQuery) {
        this.searchQuery = searchQuery;
    }

    public List<ComputationComplexQuery> getComputationQueries() {
        return computationQueries;
    }

    public void setComputationQueries(List<ComputationComplexQuery> computationQueries) {
        this.computationQueries = computationQueries;
    }

    public void addComputationComplexQuery(ComputationComplexQuery computationQuery) {
        this.computationQueries.add(computationQuery);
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
     * Formats "title: message, query". A null title or message prints as "null" through
     * StringBuffer.append, a null query prints as nothing, and each "<br>" in the query becomes a
     * newline. Example: title "Syntax", message "bad pipe", query null gives "Syntax: bad pipe, ".
     */
    public String getErrorDescriptionString() {
        StringBuffer buffer = new StringBuffer();
        String errorTitle = getErrorTitle();
        String errorMessage = getErrorMessage();
        String errorQuery = getErrorQuery();

        if (errorQuery == null)
            errorQuery = "";
        else
            errorQuery = ZalmerioUtil.replaceAll(errorQuery, "<br>", "\n");

        buffer.append(errorTitle);
        buffer.append(": ");
        buffer.append(errorMessage);

        buffer.append(", ");
        buffer.append(errorQuery);

        return buffer.toString();
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    /**
     * Only the first stage is tested. If it is view-only, the second stage is returned without
     * being checked; otherwise the first is returned. Examples: [view, A, B] gives A, [view] gives
     * null, [A, view] gives A, and an empty or null list gives null.
     */
    @JsonIgnore
    public ComputationComplexQuery getFirstNonViewQuery() {
        ComputationComplexQuery result = null;

        if (CollectionUtils.isNotEmpty(computationQueries)) {
            result = computationQueries.get(0);

            if (result.isViewChangesOnly()) {
                if (computationQueries.size() > 1)
                    result = computationQueries.get(1);
                else
                    result = null;
            }
        }

        return result;
    }

    /**
     * Returns the first stage only when it is view-only, otherwise null; later stages are never
     * searched.
     */
    @JsonIgnore
    public ComputationComplexQuery getFirstViewQuery() {
        ComputationComplexQuery result = null;

        if (CollectionUtils.isNotEmpty(computationQueries)) {
            result = computationQueries.get(0);

            if (!result.isViewChangesOnly()) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns the last stage whatever its kind, with no view-only test, or null when there are no
     * stages.
     */
    @JsonIgnore
    public ComputationComplexQuery getLastViewQuery() {
        ComputationComplexQuery result = null;

        if (CollectionUtils.isNotEmpty(computationQueries)) {
            result = computationQueries.get(computationQueries.size() - 1);
        }

        return result;

    }

    /**
     * Only the last stage is inspected, and when it is view-only the result is null without any
     * search of earlier stages. Example: [A, view] gives null, [view, A] gives A.
     */
    @JsonIgnore
    public ComputationComplexQuery getLastNonViewQuery() {
        ComputationComplexQuery result = null;

        if (CollectionUtils.isNotEmpty(computationQueries)) {
            result = computationQueries.get(computationQueries.size() - 1);

            if (result.isViewChangesOnly()) {
                result = null;
            }
        }

        return result;
    }

    /**
     * False when there is no first non-view stage; otherwise that stage decides.
     */
    @JsonIgnore
    public boolean isComplexOptimizedCached() {
        boolean result = false;
        ComputationComplexQuery complexQuery = getFirstNonViewQuery();
        if (complexQuery != null) {
            result = complexQuery.isOptimizedCached();
        }
        return result;
    }

    /**
     * The step comes from the first non-view stage, or is -1 when there is none; getOverTimeStep
     * reads the last stage instead.
     */
    @JsonIgnore
    public long getCacheOverTimeStep() {
        long result = -1;
        ComputationComplexQuery complexQuery = getFirstNonViewQuery();
        if (complexQuery != null) {
            result = complexQuery.getOveTimeStep();
        }
        return result;
    }

    /**
     * Serialised as "interval"; reads the last stage even if it is view-only, and returns -1 for
     * an empty or null list.
     */
    @JsonProperty("interval")
    public long getOverTimeStep() {
        if (CollectionUtils.isNotEmpty(computationQueries)) {
            ComputationComplexQuery complexQuery = computationQueries.get(computationQueries.size() - 1);
            return complexQuery.getOveTimeStep();
        }
        return -1;
    }

    /**
     * Starts from the search string and returns null when the search query or its string is null.
     * With the distinct setting on (its default), only these stages contribute, each prefixed with
     * "|": a leading view stage, the first non-view stage and, when that stage supports time
     * frames and is not statistical, a directly following statistics stage. With the setting off,
     * every non-empty stage key is joined. Example: search "s", stages [V key "v", F key "f" with
     * time frames, S statistics key "t", X key "x"] gives "s|v|f|t" with the setting on and
     * "s|v|f|t|x" with it off.
     */
    @JsonIgnore
    public String getCacheKey() {
        if (searchQuery == null)
            return null;
        String searchString = searchQuery.getSearchString();
        if (searchString == null)
            return null;

        StringBuffer result = new StringBuffer(searchString);
        StringBuffer sb = new StringBuffer();

        boolean distinctCacheKey = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.distinctCacheKey", true);

        if (distinctCacheKey) {
            if (computationQueries != null && computationQueries.size() > 0) {
                // index holds the position of the chosen non-view stage, so the statistics
                // look-ahead below reads the stage right after it.
                int index = 0;
                ComputationComplexQuery complexQuery = computationQueries.get(0);

                if (complexQuery.isViewChangesOnly()) {
                    sb.append("|");
                    sb.append(complexQuery.getCacheKey());

                    // With a single view-only stage, complexQuery stays on it, and the view-only
                    // test below then skips the rest.
                    if (computationQueries.size() > 1) {
                        complexQuery = computationQueries.get(1);
                        index = 1;
                    }
                }

                if (!complexQuery.isViewChangesOnly()) {
                    String query = complexQuery.getCacheKey();
                    if (query != null && query.length() > 0) {
                        sb.append("|");
                        sb.append(query);
                    }

                    if (computationQueries.size() > (index + 1)) {
                        // The look-ahead applies only to a time-frame stage that is not itself
                        // statistical, and the next stage's key is added only if that stage is a
                        // statistics query.
                        if (complexQuery.isSupportTimeFrames() && !complexQuery.isStatisticsQuery()) {
                            complexQuery = computationQueries.get(index + 1);
                            if (complexQuery.isStatisticsQuery()) {
                                query = complexQuery.getCacheKey();
                                if (query != null && query.length() > 0) {
                                    sb.append("|");
                                    sb.append(query);
                                }
                            }
                        }
                    }
                }
            }

            if (sb.length() > 0)
                result.append(sb);

        } else {

            // In non-distinct mode every stage with a non-empty key is joined by "|", and one
            // leading "|" separates the group from the search string.
            for (int i = 0; i < computationQueries.size(); i++) {
                ComputationComplexQuery complexQuery = computationQueries.get(i);
                String key = complexQuery.getCacheKey();
                if (key != null && key.length() > 0) {
                    if (sb.length() > 0)
                        sb.append("|");
                    sb.append(key);
                }
            }

            if (sb.length() > 0)
                result.append("|" + sb);
        }

        return result.toString();
    }

    /**
     * Copies the stage list into a new ArrayList, so adding or removing stages on the copy leaves
     * this list alone, though both lists hold the same stage objects. searchQuery and
     * inputsResponse are shared, while resultComplexQuery is cloned recursively. Object.clone does
     * not throw CloneNotSupportedException for a Cloneable class, but if it did, null would be
     * returned.
     */
    @Override
    public Object clone() {
        ComplexSearchQuery result = null;

        try {
            result = (ComplexSearchQuery) super.clone();
            List<ComputationComplexQuery> computationQueries = new ArrayList<ComputationComplexQuery>(getComputationQueries());
            result.setComputationQueries(computationQueries);

            if (resultComplexQuery != null) {
                result.setResultComplexQuery((ComplexSearchQuery) resultComplexQuery.clone());
            }

        } catch (CloneNotSupportedException e) {
        }

        return result;
    }

    /**
     * Delegates to the function operation of the first non-view stage; null when there is no such
     * stage or it has no function operation.
     */
    public SearchResultDataModel createStartedInputModel() {
        SearchResultDataModel result = null;
        ComputationComplexQuery firstQuery = getFirstNonViewQuery();
        if (firstQuery != null) {
            SearchComputationOperation operation = firstQuery.getFunctionOperation();
            if (operation != null) {
                result = operation.createInputModel();
            }
        }

        return result;
    }

    /**
     * Serialised as "isComplex"; true only when a first non-view stage exists and carries a
     * function operation. This test also steers how getResultComplexQuery walks links.
     */
    @JsonProperty("isComplex")
    public boolean isComplexQuery() {
        ComputationComplexQuery query = getFirstNonViewQuery();
        return query != null && query.getFunctionOperation() != null;
    }

    @JsonIgnore
    public boolean isUsedEmptyLogs() {
        ComputationComplexQuery query = getFirstNonViewQuery();
        return query != null && query.isUsedEmptyLogs();
    }

    @JsonIgnore
    public boolean isNeedOriginalData() {
        ComputationComplexQuery query = getFirstNonViewQuery();
        return query != null && query.isNeedOriginalData();
    }

    /**
     * Tests the first stage only, and is true only when that stage is view-only and limits data;
     * an empty or null list gives false.
     */
    @JsonIgnore
    public boolean isViewAndLimit() {
        if (CollectionUtils.isNotEmpty(computationQueries)) {
            ComputationComplexQuery query = computationQueries.get(0);
            return query.isViewChangesOnly() && query.isLimitData();
        }
        return false;
    }

    @JsonIgnore
    public boolean isDistinct() {
        return getFirstDistinctIndex() >= 0;
    }

    /**
     * Returns the stage index where distinct processing starts in this pipeline, or -1 when there
     * is none. A result of 0 means it started in the linked query. A result of i means stage i is
     * itself distinct. A result of i+1 means stage i has distinct columns, either as the first
     * uniting stage or after it, so distinct starts past it. Example: no link and stages [V, F
     * uniting, D distinct] give 2 through D; if F had distinct columns, 2 would come from F
     * instead.
     */
    @JsonIgnore
    public int getFirstDistinctIndex() {
        boolean firstFunctionFound = false;
        boolean hasPreviousDistinct = false;

        // The linked query is resolved first. If it already has a distinct point, both flags are
        // set and stages here count as past it. If instead its last non-view stage unites events
        // on merge, the first function counts as already found.
        if (this.resultComplexQuery != null && CollectionUtils.isNotEmpty(computationQueries)) {
            ComplexSearchQuery resultComplexQuery = getResultComplexQuery();
            if (resultComplexQuery != null) {
                int resultDistinctIndex = resultComplexQuery.getFirstDistinctIndex();
                if (resultDistinctIndex >= 0) {
                    firstFunctionFound = true;
                    hasPreviousDistinct = true;
                } else {
                    ComputationComplexQuery lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
                    if (lastNonViewQuery != null) {
                        if (lastNonViewQuery.isUniteMultiEventsOnMerge()) {
                            firstFunctionFound = true;
                        }
                    }
                }
            }

        }

        // The loop runs for two or more stages, or for any non-empty list once a function was
        // found through the link; a single stage with no such link goes to the branch below.
        if (computationQueries != null && (computationQueries.size() > 1 || (firstFunctionFound && computationQueries.size() > 0))) {
            for (int i = 0; i < computationQueries.size(); i++) {
                ComputationComplexQuery query = computationQueries.get(i);

                // A leading view-only stage never marks the function or the distinct point.
                if (i == 0 && query.isViewChangesOnly())
                    continue;

                // Before the first uniting stage nothing counts as distinct. The uniting stage
                // itself can end the search only through its distinct columns, and isDistinct is
                // first tested on the stage after it.
                if (!firstFunctionFound) {
                    if (query.isUniteMultiEventsOnMerge()) {
                        firstFunctionFound = true;

                        boolean checkDistinctColumns = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                                "complexQuery.computation.checkDistinctColumns", true);

                        if (checkDistinctColumns) {
                            if (query.hasDistinctColumns()) {
                                return i + 1;
                            }
                        }
                    }
                } else {
                    // With a distinct linked query the first stage reached here returns at once,
                    // giving 0, or 1 after a leading view stage.
                    if (hasPreviousDistinct || query.isDistinct()) {
                        return i;
                    } else {
                        boolean checkDistinctColumns = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                                "complexQuery.computation.checkDistinctColumns", true);

                        if (checkDistinctColumns) {
                            if (query.hasDistinctColumns()) {
                                return i + 1;
                            }
                        }
                    }
                }
            }
        } else if (computationQueries != null && !firstFunctionFound && computationQueries.size() == 1) {
            // With a single stage and no function found through a link, distinct starts after that
            // stage (result 1) only when checking is on and the stage both unites on merge and has
            // distinct columns.
            ComputationComplexQuery query = computationQueries.get(0);

            boolean checkDistinctColumns = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.checkDistinctColumns",
                    true);

            if (checkDistinctColumns) {
                if (query.isUniteMultiEventsOnMerge()) {
                    if (query.hasDistinctColumns()) {
                        return 1;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Builds the pipeline text before the distinct point: the optional search string, then the
     * terms of stages 0 to index-1 joined by "|". Returns null when there is no distinct point, or
     * when the point is 0 and includeSearch is false. With index 0 and includeSearch, only the
     * search string is returned, or "" when there is no search query.
     */
    public String getOperationsToDistinct(boolean includeSearch) {
        int index = getFirstDistinctIndex();
        if (index > 0 || (includeSearch && index == 0)) {
            StringBuilder builder = new StringBuilder();

            if (includeSearch && searchQuery != null) {
                if (searchQuery != null) {
                    builder.append(searchQuery.getSearchString());
                }
            }

            boolean checkDistinctColumns = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.checkDistinctColumns",
                    true);

            for (int i = 0; i < computationQueries.size(); i++) {
                if (i >= index)
                    break;

                ComputationComplexQuery query = computationQueries.get(i);

                if (builder.length() > 0) {
                    builder.append("|");
                }

                // The last included stage is replaced by its non-distinct-columns query when
                // checking is on and either the distinct point is the end of the list or that
                // stage has distinct columns; an empty replacement adds nothing after the
                // separator. Example: search "s", stages [A, F with distinct columns, D] and index
                // 2 give "s|" + A's term + "|" + F's non-distinct query.
                if (checkDistinctColumns && i == (index - 1)
                        && (index == computationQueries.size() || query.hasDistinctColumns())) {
                    String s = query.geNonDistinctColumnsDataQuery();
                    if (StringUtil.isNotEmpty(s)) {
                        builder.append(s);
                    }
                } else
                    builder.append(query.getComputationTerm());

            }

            return builder.toString();
        }
        return null;
    }

    /**
     * Builds the pipeline text from the distinct point on: the optional search string, then stage
     * terms from index-1 to the end, so the stage just before the point is included. Example:
     * search "s", stages [A, F, D] and index 2 give "s|F|D"; an index of -1 gives null.
     */
    public String getOperationsFromPreviousDistinct(boolean includeSearch) {
        int index = getFirstDistinctIndex();
        if (index >= 0) {
            StringBuilder builder = new StringBuilder();
            if (includeSearch && searchQuery != null) {
                if (searchQuery != null) {
                    builder.append(searchQuery.getSearchString());
                }
            }

            // An index of 0 arises only when the link set the flags, so resultComplexQuery is
            // non-null here; the raw field is used, not the resolved chain. The linked query's own
            // from-distinct text, or failing that its last non-view stage's merge query, is
            // prepended, and index becomes 1 so all stages here follow.
            if (index == 0) {
                index = 1;
                String query = resultComplexQuery.getOperationsFromPreviousDistinct(false);

                if (StringUtil.isEmpty(query)) {
                    ComputationComplexQuery lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
                    if (lastNonViewQuery != null) {
                        query = lastNonViewQuery.getMergeDataQuery();
                    }
                }

                if (StringUtil.isNotEmpty(query)) {
                    if (builder.length() > 0) {
                        builder.append("|");
                    }

                    builder.append(query);
                }
            }

            for (int i = (index - 1); i < computationQueries.size(); i++) {
                ComputationComplexQuery query = computationQueries.get(i);

                if (builder.length() > 0) {
                    builder.append("|");
                }

                builder.append(query.getComputationTerm());
            }

            return builder.toString();
        }
        return null;
    }

    /**
     * The kind checks from here through isCompare look only at the last stage, and give false when
     * it is view-only or missing.
     */
    public boolean isTransaction() {
        ComputationComplexQuery query = getLastNonViewQuery();
        return query != null && query.getOperationByType("transaction") != null;
    }

    public boolean isTrix() {
        return isLastNonViewHasType("trix");
    }

    public boolean isAnalytics() {
        return isLastNonViewHasType("analytics");
    }

    public boolean isCluster() {
        return isLastNonViewHasType("cluster");
    }

    public boolean isCompare() {
        ComputationComplexQuery query = getLastNonViewQuery();
        return query != null && query.getFunctionOperation() instanceof CompareFunctionSearchComputationOperation;
    }

    private boolean isLastNonViewHasType(String type) {
        ComputationComplexQuery query = getLastNonViewQuery();
        return query != null && query.getOperationByType(type) != null;
    }

    /**
     * The statistics, anomaly and minimum-step checks read the first non-view stage instead;
     * getMinStep gives -1 when there is none.
     */
    public boolean isStatisticsQuery() {
        ComputationComplexQuery query = getFirstNonViewQuery();
        return query != null && query.isStatisticsQuery();
    }

    public boolean isAnomalyQuery() {
        ComputationComplexQuery query = getFirstNonViewQuery();
        return query != null && query.isAnomalyQuery();

    }

    public long getMinStep() {
        ComputationComplexQuery query = getFirstNonViewQuery();

        return query != null ? query.getMinStep() : -1;

    }

    /**
     * Defaults to true when there is no first non-view stage or that stage has no "function"
     * operation; otherwise that operation decides.
     */
    public boolean isUseIndex() {
        ComputationComplexQuery query = getFirstNonViewQuery();
        if (query == null)
            return true;

        SearchComputationOperation op = query.getOperationByType("function");
        if (op != null)
            return op.isUseIndex();

        return true;
    }

    /**
     * Looks up the operation type on the last stage, which getLastViewQuery returns even when it
     * is not view-only.
     */
    @JsonIgnore
    public SearchComputationOperation getLastViewOperation(String type) {
        ComputationComplexQuery query = getLastViewQuery();
        if (query == null)
            return null;
        return query.getOperationByType(type);
    }

    @JsonIgnore
    public SearchComputationOperation getZoomViewOperation() {
        return getLastViewOperation("zoom");
    }

    @JsonIgnore
    public String getOrigString() {
        return (origString == null || origString.trim().length() == 0) ? queryString : origString;
    }

    public void setOrigString(String origString) {
        this.origString = origString;
    }

    public InputQueryInfoResponse getInputsResponse() {
        return inputsResponse;
    }

    public void setInputsResponse(InputQueryInfoResponse inputsResponse) {
        this.inputsResponse = inputsResponse;
    }

    /**
     * Joins the search string, a leading view stage's term and the first non-view stage's global
     * cache query with " | ", which is spaced, unlike getCacheKey. The result is "" when that
     * stage has no global cache query, and also "" without a search query. Example: search "s"
     * with [V term "v", F global "g"] gives "s | v | g".
     */
    @JsonIgnore
    public String getGlobalQueryCache() {
        StringBuilder buffer = new StringBuilder();

        if (searchQuery != null) {
            buffer.append(searchQuery.getSearchString());

            if (computationQueries != null && computationQueries.size() > 0) {
                ComputationComplexQuery complexQuery = computationQueries.get(0);

                if (complexQuery.isViewChangesOnly()) {
                    buffer.append(" | ");
                    buffer.append(complexQuery.getComputationTerm());

                    if (computationQueries.size() > 1)
                        complexQuery = computationQueries.get(1);
                }

                if (!complexQuery.isViewChangesOnly()) {
                    String query = complexQuery.getGlobalCacheQuery();
                    if (query != null && query.length() > 0) {
                        buffer.append(" | ");
                        buffer.append(query);
                    } else {
                        return "";
                    }

                }
            }
        }

        return buffer.toString();
    }

    /**
     * Returns the first stage's term. When that stage is view-only and a second exists, it adds
     * "|" plus the second term, and the literal suffix "Function" when a third stage exists.
     * Example: [V "v", F "f", X] gives "v|fFunction"; no stages give null.
     */
    @JsonIgnore
    public String getFirstFunctionPartComplexTerm() {
        ComputationComplexQuery result = null;
        if (CollectionUtils.isNotEmpty(computationQueries)) {
            StringBuilder builder = new StringBuilder();
            result = computationQueries.get(0);
            builder.append(result.getComputationTerm());

            if (result.isViewChangesOnly() && computationQueries.size() > 1) {
                result = computationQueries.get(1);

                builder.append("|");
                builder.append(result.getComputationTerm());

                if (computationQueries.size() > 2) {
                    builder.append("Function");
                }
            }

            return builder.toString();
        }
        return null;
    }

    /**
     * False whenever saved searches are used; otherwise the first non-view stage decides, and the
     * result is true when there is none.
     */
    @JsonIgnore
    public boolean isExternalUseSupported() {
        if (isUsingSavedSearches())
            return false;

        ComputationComplexQuery query = getFirstNonViewQuery();
        return query != null ? query.isExternalUseSupported() : true;
    }

    /**
     * Matches "searchSummary" exactly or fully lower-cased in the query string; other casings are
     * not found, and a null string gives false.
     */
    @JsonIgnore
    public boolean isIndexSummaryUsed() {
        String queryString = getQueryString();
        if (queryString != null) {
            return queryString.contains("searchSummary") || queryString.contains("searchSummary".toLowerCase());
        }

        return false;
    }

    public boolean isUsingSavedSearches() {
        return searchQuery != null && searchQuery.hasSavedSearches();
    }

    /**
     * Returns this when there is no link. Otherwise it follows links while the current query is
     * not complex and uses saved searches, stopping when a step returns the same object, which
     * happens once a query has no link. Example: A links to B, B is a non-complex saved search
     * linked to C, and C has no link, so A resolves to C.
     */
    @JsonIgnore
    public ComplexSearchQuery getResultComplexQuery() {
        if (resultComplexQuery == null)
            return this;

        ComplexSearchQuery result = resultComplexQuery;
        while (!result.isComplexQuery() && result.isUsingSavedSearches()) {
            ComplexSearchQuery tmp = result.getResultComplexQuery();
            if (tmp == result)
                break;
            result = tmp;
        }

        return result;
    }

    /**
     * Returns this when it has its own first non-view stage; otherwise it returns the resolved
     * linked query, which is itself this when there is no link.
     */
    @JsonIgnore
    public ComplexSearchQuery getViewComplexQuery() {
        ComplexSearchQuery resultComplexQuery = getResultComplexQuery();
        if (resultComplexQuery == null)
            return this;

        if (getFirstNonViewQuery() != null)
            return this;

        return resultComplexQuery;
    }

    public void setResultComplexQuery(ComplexSearchQuery resultComplexQuery) {
        this.resultComplexQuery = resultComplexQuery;
    }

    /**
     * Raw link with no chain resolution, unlike getResultComplexQuery.
     */
    @JsonIgnore
    public ComplexSearchQuery getOriginalResultComplexQuery() {
        return resultComplexQuery;
    }

    /**
     * Joins every non-empty stage term with "|", without the search string; gives "" when there
     * are none.
     */
    public String getComplexQueryNoSearch() {
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(computationQueries)) {
            for (int i = 0; i < computationQueries.size(); i++) {
                ComputationComplexQuery complexQuery = computationQueries.get(i);
                String key = complexQuery.getComputationTerm();
                if (key != null && key.length() > 0) {
                    if (sb.length() > 0)
                        sb.append("|");
                    sb.append(key);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Query type for limits, built from the first non-view stage with index and saved-search
     * handling switched on.
     */
    public String getQueryTypeForLimitation() {
        return QueryTypeGetter.builder()
                .complexSearchQuery(this)
                .strategy(QueryExtractionStrategy.FIRST_NON_VIEW)
                .handleUsingIndex(true)
                .handleSavedSearch(true)
                .build().get();
    }

    /**
     * Query type built from the last non-view stage, with the other builder options left at their
     * defaults.
     */
    public String getType() {
        return QueryTypeGetter.builder()
                .complexSearchQuery(this)
                .strategy(QueryExtractionStrategy.LAST_NON_VIEW)
                .build().get();
    }

}
