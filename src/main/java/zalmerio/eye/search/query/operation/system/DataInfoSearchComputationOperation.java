/*
 * Lists stored data blocks with their times, volume and count fields, in either a labelled
 * "simple" layout or a bare "details" layout. updateData reads an optional leading type word and
 * throws on any other word, placing an error mark first when markers are on. It then turns a fixed
 * list of column specs into operationColumns. createSearchDataComputationFunction hands those
 * columns to the data-info function, and createInputModel builds a data-store model whose details
 * flag follows the chosen type.
 */
package zalmerio.eye.search.query.operation.system;

import java.util.Set;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.system.SearchDataComputationDataInfoFunction;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.system.datastore.SearchResultDataStoreModel;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.util.ZalmerioUtil;

public class DataInfoSearchComputationOperation extends FunctionSearchComputationOperation {

    private static final long serialVersionUID = -3698691622303151727L;

    public static final int DATA_TYPE_SIMPLE = 1;
    public static final int DATA_TYPE_DETAILS = 2;
    public static final int DATA_TYPE_SUMMARY = 3;

    /**
     * Keeps its current value, initially simple, when the operation text is empty.
     */
    protected int dataType = DATA_TYPE_SIMPLE;

    public String getType() {
        return "function";
    }

    public boolean isFunctionGroup() {
        return true;
    }

    public boolean isOptimizedCached() {
        return true;
    }

     public void updateData() throws Exception {
       // Null text is treated as empty so the column list is still built from the default type.
       if (operationData == null) {
            operationData = "";
        }
        // The marker position is taken from the text before it is trimmed, so marks point into the
        // text as the user wrote it.
        int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
        operationData = operationData.trim();
        if (operationData.length() > 0) {
            String type = operationData;
            // For "details extra" the type is "details" and operationData becomes "extra"; with no
            // space the whole text is the type and operationData keeps it.
            int index = operationData.indexOf(" ");
            if (index > 0) {
                type = operationData.substring(0, index);
                operationData = operationData.substring(index + 1, operationData.length()).trim();
            }
            if (type.equalsIgnoreCase("simple")) {
                dataType = DATA_TYPE_SIMPLE;
            } else if (type.equalsIgnoreCase("details")) {
                dataType = DATA_TYPE_DETAILS;
            } else {
                // The error mark covers the bad type word, starting at markerPos, before the
                // exception stops parsing.
                if (isUsingMarker()) {
                    markWithError(markerPos, type.length(), type, "datainfo operator wrong type " + type);
                }
                throw new Exception("datainfo operator wrong type " + type);
            }
            // A valid type word is marked as syntax so the query display can highlight it.
            if (isUsingMarker()) {
                markWithInfo(markerPos, type.length(), type, AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
            }
        }

        String[] names = null;
        switch (dataType) {
            case DATA_TYPE_SIMPLE :
                // Simple specs carry "as" labels and format hints, while the details list below
                // gives the same nine fields by bare name.
                names = new String[]{"blockId", "dataReadTime as Read Time in date format", "dataStartTime as Start Time in date format", "dataEndTime as End Time in date format", "dataVolume as Data Volume in volume format",
                        "eventsCount as Events Count", "unparsedEventsCount as Unparsed Events Count", "errorsCount as Errors Count",
                        "timeFromLastBlock as Time from last Block in time format"
                };
                break;
            case DATA_TYPE_DETAILS:
                names = new String[]{"blockId", "dataReadTime", "dataStartTime", "dataEndTime", "dataVolume", "eventsCount", "unparsedEventsCount", "errorsCount", "timeFromLastBlock"};
                break;
            default:
                break;
        }
        // One column info per spec, in list order, replacing any columns from an earlier call.
        operationColumns = new SearchComputationColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            operationColumns[i] = new SearchComputationColumnInfo();
            operationColumns[i].parseColumnInfo(names[i], null);
        }
    }

    public SearchDataComputationFunction createSearchDataComputationFunction() {
        SearchDataComputationDataInfoFunction result = null;
        SearchComputationColumnInfo[] columnsGroup = operationColumns;
        // Returns null when there are no columns, for example before updateData has run.
        if (columnsGroup != null && columnsGroup.length > 0) {
            result = new SearchDataComputationDataInfoFunction();
            result.setColumns(columnsGroup);
        }
        return result;
    }


    public int getOperationPositionPriority() {
        return FUNCTION_POSITION_PROIRITY;
    }


    /**
     * Caching is keyed by the operation's term, so two steps with the same term share a cache
     * entry.
     */
    public String getCacheKey() {
        return this.getOperationTerm();
    }

    /**
     * Column checks are skipped, so no names are verified or added.
     */
    public void verifyColumnName(Set<String> inputColumnNames, Set<String> outputColumnNames, SearchComputationColumnInfo columnInfo) throws Exception {

    }

    public SearchResultDataModel createInputModel() {
        SearchResultDataStoreModel result = new SearchResultDataStoreModel();
        // The data-store model gets the details flag only for the details type; simple gives
        // false.
        result.setDetails(this.dataType == DATA_TYPE_DETAILS);
        return result;
    }

    public boolean isUseIndex() {
        return false;
    }
}
