/*
 * Collects into a table every event in which some column value fully matches a regular expression,
 * with the matched value, the whole event text, any extra requested columns and the log's path as
 * the last column. processEvent turns an event into a row through the list-function machinery and
 * adds the row's memory size to totalMemory, while getColumnsData decides whether there is a match
 * and builds the values. Three limits (match count, memory, table rows) are checked by
 * checkAndSetIsLimitReached, which latches isLimitReached; afterwards new matches are only counted
 * and truncateIfNeeded cuts the table. Partial results from other instances arrive through
 * mergeFunction or updateFromFunctionSerialiaze, and doFinal truncates, finishes and puts a
 * summary row first.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class RegexExternalFunction extends SearchDataComputationListFunction {
    private static final long serialVersionUID = -7927625106536565414L;

    /**
     * Absolute memory cap in bytes; -1 means none.
     */
    protected final long MEMORY_MAX_NUMBER = Configuration.getInstance().
            getPropertiesManager().getPropertyAsLong("complexQuery.memory.max", -1L);

    /**
     * Percentage of the JVM maximum heap; the default 1 means 1%.
     */
    protected final double MEMORY_MAX_PERCENT = Configuration.getInstance().
            getPropertiesManager().getPropertyAsDouble("complexQuery.memory.max.percent", 1);

    /**
     * Names of the two leading output columns; getColumnsData and addSummaryRow write indexes 0
     * and 1, so this list is expected to give exactly those two.
     */
    public String MATCH_EVENT = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.extFunc.regex.basicCols", "match, full event");

    protected String EVENT_DELIMITER = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.extFunc.regex.eventDelim", " ");

    /**
     * Match-count limit, also used as the row count for truncation; -1 disables the count check.
     */
    protected int REGEX_MAX_MATCHED_EVENTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.extFunc.regex.maxMatchedEvents", 1000);

    /**
     * Byte cap combined with the heap-based limit; the default is 100 MiB and -1 skips it.
     */
    protected int REGEX_TOTAL_MEMORY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.extFunc.regex.totalMemory", 100 * 1024 * 1024);

    /**
     * Chooses between "[name]<delimiter>value" pieces joined by "|" and bare values joined by
     * EVENT_DELIMITER in getFullEvent.
     */
    protected boolean REGEX_INCLUDE_COLUMN_NAMES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.extFunc.regex.includeColumnNames", false);


    protected Pattern regex = null;

    protected transient SearchComputationColumnInfo[] outputColumns = null;
    protected transient SearchDataMetaColumnInfo[] outputMetaCols = null;
    /**
     * Once set it stays set, since nothing here clears it.
     */
    protected boolean isLimitReached = false;
    /**
     * Counts every match, including those after the limit that get no row.
     */
    protected int totalNumOfMatched = 0;
    protected long maxMemory = 0;

    public RegexExternalFunction(String regex, String extraCols) {
        init(regex, extraCols);
    }

    protected void init(String regex, String extraCols) {
        try {
            // Output columns are the basic columns, then the optional extra columns, then "Path to
            // Log"; with extraCols "host" the string "match, full event,host, Path to Log" splits
            // into four entries.
            String outCols = MATCH_EVENT + (StringUtil.isNotEmpty(extraCols) ? "," + extraCols : "") + ", Path to Log";
            // DOTALL lets "." cross line breaks in multi-line values, which matters because
            // isMatches requires the whole value to match.
            this.regex =  Pattern.compile(regex, Pattern.DOTALL);
            List<SearchComputationColumnInfo> outColumns = parseCols(outCols);
            this.outputColumns = outColumns.toArray(new SearchComputationColumnInfo[0]);
            this.outputMetaCols = outColumns.stream().map(SearchComputationColumnInfo::createSearchMetaColumn).
                    toArray(SearchDataMetaColumnInfo[]::new);
            maxMemory = getMaxMemory();
        } catch (Throwable t) {
            log.error("Could not parse out columns for External Regex func" + extraCols, t);
        }
    }

    /**
     * Starts from the absolute cap, replaces it with the heap share when a percentage is set, then
     * applies REGEX_TOTAL_MEMORY; for a 4096 MiB heap at 1% the share is about 41 MiB, below 100
     * MiB, so about 41 MiB is used.
     */
    protected long getMaxMemory() {
        long maxMemory = MEMORY_MAX_NUMBER;
        if (MEMORY_MAX_PERCENT > 0) {
            Runtime runtime = Runtime.getRuntime();
            maxMemory = (long) (runtime.maxMemory() * (MEMORY_MAX_PERCENT / 100));
            if (MEMORY_MAX_NUMBER > -1 && maxMemory > MEMORY_MAX_NUMBER)
                maxMemory = MEMORY_MAX_NUMBER;
        }
        if(REGEX_TOTAL_MEMORY > -1) {
            maxMemory = Math.min(REGEX_TOTAL_MEMORY, maxMemory);
        }
        return maxMemory;
    }

    @Override
    public void mergeFunction(SearchDataComputationFunction func) throws Exception {
        // After the limit only the other function's match count is added and its rows are dropped;
        // otherwise rows merge through the superclass, flags are OR-ed, counts summed, and the
        // limits are re-checked and enforced.
        if(isLimitReached) {
            if (func instanceof RegexExternalFunction) {
                totalNumOfMatched += ((RegexExternalFunction) func).totalNumOfMatched;
            }
        }
        else {
            super.mergeFunction(func);
            if (func instanceof RegexExternalFunction) {
                RegexExternalFunction regexExternalFunction = (RegexExternalFunction) func;
                isLimitReached |= regexExternalFunction.isLimitReached;
                totalNumOfMatched += regexExternalFunction.totalNumOfMatched;
            }
            checkAndSetIsLimitReached();
            truncateIfNeeded();
        }
    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        // Truncating first makes the final table respect the limits; the summary row is added
        // afterwards so truncation cannot remove it.
        truncateIfNeeded();
        super.doFinal(request);
        addSummaryRow();
    }

    protected void truncateIfNeeded() {
        // Cuts the rows to maxMemory and to REGEX_MAX_MATCHED_EVENTS rows, only once a limit has
        // been hit.
        if (isLimitReached) {
            SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
            truncateRequest.setTruncateMemory(maxMemory);
            truncateRequest.setTruncateNumber(REGEX_MAX_MATCHED_EVENTS);
            truncate(truncateRequest);
        }
    }

    @Override
    public boolean isAllowToSplitPerLog(){
        return false;
    }

    @Override
    protected Object[] getColumnsData(SearchDataModelEvent event) {
        // When columns are set, only those formatted values are tested; otherwise every column
        // value is. The first match wins, and String.valueOf turns null into "null", which a
        // pattern can also match.
        boolean hasSpecificCols = columns != null;
        String matches = null;
        boolean hasMatch = false;
        if(hasSpecificCols) {
            for (int i = 0; i < columns.length; i++) {
                SearchComputationColumnInfo column = columns[i];
                Object dataByMeta = event.getDataByMeta(column.getMetaQuery());
                dataByMeta = formatData(i, dataByMeta, event);
                String datum = String.valueOf(dataByMeta);
                if (isMatches(datum)) {
                    matches = datum;
                    hasMatch = true;
                    break;
                }
            }
        } else {
            Object[] allColumnsData = event.getAllColumnsData();
            for(int i = 0; i < allColumnsData.length; i++) {
                String datum = String.valueOf(allColumnsData[i]);
                if (isMatches(datum)) {
                    matches = datum;
                    hasMatch = true;
                    break;
                }
            }
        }
        if(!hasMatch)
        {
            return null;
        }
        // The count goes up before the check, so the match that reaches the limit gets no row;
        // with a limit of 1000, the 1000th match makes the count 1000, 1000 >= 1000 latches the
        // flag, and null is returned.
        totalNumOfMatched++;
        if(checkAndSetIsLimitReached()) {
            return null;
        }
        // Looks the path up from the event's "ext.log id" and turns commas into "->", so "a,b,c"
        // becomes "a->b->c"; any failure is logged and the path stays empty.
        String pathToRoot = "";
        try {
            Object logIdDataByMeta = event.getDataByMeta(new SearchDataMetaQuery("ext.log id"));
            if (logIdDataByMeta != null) {
                String logId = String.valueOf(logIdDataByMeta);
                LogManager logManager = LogsManager.getInstance().getLogManager(logId);
                if (logManager != null) {
                    LogInfo logInfo = logManager.getLogInfo();
                    if (logInfo != null) {
                        pathToRoot = logInfo.getPathToRoot();
                        if(pathToRoot != null) {
                            pathToRoot = pathToRoot.replace(",", "->");
                        }
                        else{
                            pathToRoot = "";
                        }
                    }
                }
            }
            else {
                log.error("Could not find path for log");
            }
        } catch (Exception ex) {
            log.error("Could not find path for log", ex);
        }
        // The middle indexes come from each output column's meta query; the loop also fills the
        // last index, which the path then overwrites.
        Object []data = new Object[outputColumns.length];
        data[0] = matches;
        data[1] = getFullEvent(event);
        for(int i = 2; i < outputColumns.length; i++) {
            Object dataByMeta = event.getDataByMeta(outputColumns[i].getMetaQuery());
            data[i] = dataByMeta;
        }
        data[outputColumns.length - 1] = pathToRoot;
        return data;
    }

    protected boolean checkAndSetIsLimitReached() {
        if(isLimitReached) {
            return true;
        }
        // Both branches test the same three conditions; the debug branch evaluates them one by one
        // so the log names which limit stopped the run. The match count uses >=, while rows must
        // strictly exceed maxRows.
        if(log.isDebugEnabled()) {
            boolean matchedEvents = REGEX_MAX_MATCHED_EVENTS > -1 && totalNumOfMatched >= REGEX_MAX_MATCHED_EVENTS;
            if(matchedEvents) {
                log.debug("stopping on totalNumOfMatched");
            }
            boolean totalMemory = this.totalMemory > maxMemory;
            if(totalMemory) {
                log.debug("stopping on totalMemory");
            }
            long maxRows = getMaxRows();
            boolean tableMaxRows = maxRows > 0 && rowsList != null && rowsList.size() > maxRows;
            if(tableMaxRows) {
                log.debug("stopping on tableMaxRows");
            }
            isLimitReached = matchedEvents || totalMemory || tableMaxRows;
        }
        else{
            long maxRows = getMaxRows();
            isLimitReached = (REGEX_MAX_MATCHED_EVENTS > -1 && totalNumOfMatched >= REGEX_MAX_MATCHED_EVENTS) ||
                    this.totalMemory > maxMemory || (maxRows > 0 && rowsList != null && rowsList.size() > maxRows);
        }

        return isLimitReached;
    }

    protected String getFullEvent(SearchDataModelEvent event){
        // For columns host=a and msg=b with a space delimiter, this gives "[host] a|[msg] b", and
        // the other branch gives "a b".
        if(REGEX_INCLUDE_COLUMN_NAMES){
            SearchDataMetaColumnInfo[] currentMetaColumns = event.getCurrentMetaColumns();
            StringJoiner joiner = new StringJoiner("|");
            for (SearchDataMetaColumnInfo currentMetaColumn : currentMetaColumns) {
                String columnName = currentMetaColumn.getColumnName();
                String dataByMeta = String.valueOf(event.getDataByMeta(currentMetaColumn.getMetaQuery()));
                joiner.add(String.format("[%s]%s%s", columnName, EVENT_DELIMITER, dataByMeta));
            }
            return joiner.toString();
        }
        else {
            return Arrays.stream(event.getAllColumnsData()).map(String::valueOf).
                    collect(Collectors.joining(EVENT_DELIMITER));
        }
    }

    /**
     * Index 0 holds the match count and index 1 the completion status, with the other cells left
     * null; the row goes to position 0 only when the result is a table model.
     */
    protected void addSummaryRow() {
        SearchResultTableDataRow summaryRow = new SearchResultTableDataRow();
        Object []data = new Object[outputColumns.length];
        data[0] = "Matching events: " + totalNumOfMatched;
        data[1] = isLimitReached ? "Execution interrupted by limited resources": "Execution completed successfully";
        summaryRow.setData(data);
        SearchResultDataModel resultModel = getResultModel();
        if(resultModel instanceof SearchResultTableDataModel) {
            ((SearchResultTableDataModel) resultModel).addRow(summaryRow, 0);
        }
    }

    protected boolean isMatches(String datum) {
        // matches() needs the whole string to match, so the pattern "b" rejects "abc" while
        // ".*b.*" accepts it.
        return this.regex.matcher(datum).matches();
    }

    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
        // Null queries or events are ignored, and the event data is updated before the row is
        // built.
        if (query == null || query.getEvent() == null)
            return;
        updateEventData(query.getEvent());

        SearchDataModelEvent event = query.getEvent();
        SearchDataComputationTableEvent rowEvent = getTableRowEvent(event);
        if (rowEvent == null)
            return;
        if (rowsList == null) {
            rowsList = new ArrayList<SearchDataComputationTableEvent>();
        }
        // The row's memory size is added before the row is stored; this running total is what
        // checkAndSetIsLimitReached compares against maxMemory.
        totalMemory += rowEvent.getRowMemorySize();
        rowsList.add(rowEvent);
    }


    @Override
    protected void initTableModel() {
        SearchResultTableDataModel tableModel = new SearchResultTableDataModel();
        resultModel = tableModel;
        if (resultModel != null) {
            resultModel.setCpuLimit(getCpuLimit());
        }

        SearchDataModelTableMeta meta = createResultMeta();
        ArrayList<SearchDataMetaColumnInfo> list = new ArrayList<SearchDataMetaColumnInfo>();

        // The output columns come first, with the match, full-event and path columns made
        // non-linkable, followed by any function columns from createResultMeta.
        for (int i = 0; (outputColumns != null && i < outputColumns.length); i++) {
            SearchDataMetaColumnInfo columnInfo = createColumnInfo(outputColumns[i], i);
            if (columnInfo == null)
                continue;
            if(i < 2 || i == outputColumns.length - 1) {
                columnInfo.setLinkable(false);
            }
            list.add(columnInfo);
        }

        if (meta != null) {
            SearchDataMetaColumnInfo[] functionColumns = meta.getColumns();
            if (functionColumns != null) {
                for (int i = 0; i < functionColumns.length; i++) {
                    SearchDataMetaColumnInfo searchDataMetaColumnInfo = functionColumns[i];
                    list.add(searchDataMetaColumnInfo);
                }
            }
        }
        meta.setColumns(list.toArray(new SearchDataMetaColumnInfo[0]));
        tableModel.setMeta(meta);
    }


    @Override
    protected SearchDataMetaColumnInfo createColumnInfo(SearchComputationColumnInfo column, int i) {
        SearchDataMetaColumnInfo columnInfo;
        // The index i must line up with outputMetaCols, which init builds in the same order as
        // outputColumns; a null entry falls back to a string column named by its show name.
        if (outputMetaCols[i] == null) {
            columnInfo = new SearchDataMetaColumnInfo(column.getShowName(), "string", "");
            columnInfo.setRealName(column.getColumnName());
        } else {
            columnInfo = new SearchDataMetaColumnInfo(outputMetaCols[i].getColumnName(), outputMetaCols[i].getColumnType(), "");
            columnInfo.setGroupTypeKey(outputMetaCols[i].getGroupTypeKey());
            columnInfo.setSourceMetaQuery(outputMetaCols[i].getMetaQuery());
            columnInfo.setRealName(outputMetaCols[i].getColumnName());
        }
        return columnInfo;
    }

    @Override
    protected SearchDataComputationTableEvent getTableRowEvent(SearchDataModelEvent event) {
        SearchDataComputationTableEvent result = createTableRowEvent();
        if (result == null) {
            return null;
        }
        SearchDataComputationTableEvent updated = updateTableRowEvent(result, event);
        // A null from updateTableRowEvent means the event is skipped; otherwise the original row
        // event is returned.
        if(updated == null) {
            return null;
        }
        return result;
    }

    protected List<SearchComputationColumnInfo> parseCols(String opData) throws Exception {
        // Splits the comma list with ZalmerioUtil.splitNotInEquals, and each piece is parsed into
        // its own column description.
        String[] names = ZalmerioUtil.splitNotInEquals(opData, ',', true, false);
        List<SearchComputationColumnInfo> operationColumns = new ArrayList<SearchComputationColumnInfo>();
        for (int i = 0; i < names.length; i++) {
            SearchComputationColumnInfo tmp = new SearchComputationColumnInfo();
            tmp.parseColumnInfo(names[i], null);
            operationColumns.add(tmp);
        }
        return operationColumns;
    }

    @Override
    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
        // After the superclass restores its state, the limit flag and match count are added to the
        // current ones, not replaced.
        super.updateFromFunctionSerialiaze(ser);
        if (ser instanceof RegexExternalFunction) {
            RegexExternalFunction regexExternalFunction = (RegexExternalFunction) ser;
            this.isLimitReached |= regexExternalFunction.isLimitReached;
            this.totalNumOfMatched += regexExternalFunction.totalNumOfMatched;
        }
    }

    @Override
    protected long getMaxRows(){
        long maxRows = super.getMaxRows();
        // A negative superclass value falls back to the regex-specific setting; its default -1
        // leaves the row limit off, because checkAndSetIsLimitReached only applies maxRows above
        // 0.
        if(maxRows < 0) {
            maxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
                    "complexQuery.computation.regexExternal.maxRows", -1L);
        }
        return maxRows;
    }

}
