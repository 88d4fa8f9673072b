/*
 * Summarises which logs, hosts and app tags the complex event's node events came from. doFinal
 * counts the distinct non-empty values of one column for each of the three source types, turns
 * each count into a row with its share of all nodes, and stores the resulting sources model under
 * a fixed drilldown key. Rows come from a HashMap, so their order is not defined.
 */
package zalmerio.eye.search.ui.cep.drilldown.updaters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.ui.cep.drilldown.CEPNodeUIDataUpdater;
import zalmerio.eye.search.ui.cep.drilldown.models.CEPNodeSourcesDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.search.pojo.SearchSource;
import zalmerio.middleware.bl.search.pojo.SourceInfoRow;
import zalmerio.middleware.bl.search.pojo.enums.SourceType;

public class CepSourcesUpdater extends CEPNodeUIDataUpdater {


    public static final String CEP_SOURCES_MODEL = SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cepSourcesModel");


    @Override
    public void doFinal(UIDataModelManager dataModelManager, SearchResultComplexEventDataModel model) {

        CEPNodeSourcesDataModel ret = new CEPNodeSourcesDataModel();

        Map<SourceType, SearchSource> typeToSearchSource = ret.getTypeToSearchSource();

        List<SearchDataModelNodeEvent> nodes = model.getNodes();

        // The divisor is the count of every node, including nodes that have no value in the
        // column, so the percentages for one type can add up to less than 100.
        long totalCounter = nodes.size();


        typeToSearchSource.put(SourceType.LOGS, getSearchSource(totalCounter, SourceType.LOGS, "ext.log", nodes));
        typeToSearchSource.put(SourceType.SERVERS, getSearchSource(totalCounter, SourceType.SERVERS, "ext.host", nodes));
        typeToSearchSource.put(SourceType.APP_TAGS, getSearchSource(totalCounter, SourceType.APP_TAGS, "ext.apptags", nodes));

        dataModelManager.setModel(CEP_SOURCES_MODEL, ret);

    }

    @Override
    public String getKey() {
        return CEP_SOURCES_MODEL;
    }


    /**
     * Nodes whose column value is null or empty are skipped, and the rest are counted per distinct
     * value through merge. For example, host values a, a, b and empty give {a=2, b=1}. The value
     * is cast to String, so the column must hold strings.
     */
    private static Map<String, Long> comuteLogsToCounterForColumn(String columnName, List<SearchDataModelNodeEvent> nodes) {

        Map<String, Long> logsToCounter = new HashMap<>();

        for (SearchDataModelNodeEvent node : nodes) {
            String dataByMeta = (String) node.getDataByMeta(new SearchDataMetaQuery(columnName));
            if (StringUtil.isEmpty(dataByMeta)) {
                continue;
            }
            logsToCounter.merge(dataByMeta, 1L, Long::sum);
        }
        return logsToCounter;
    }

    private SearchSource getSearchSource(long totalCounter, SourceType sourceType, String columnName, List<SearchDataModelNodeEvent> nodes) {

        SearchSource logSource = new SearchSource();
        Map<String, Long> logsToCounter = comuteLogsToCounterForColumn(columnName, nodes);
        logSource.setSelectedCount(0);
        // The total count is the number of distinct values, not the number of nodes: 2 in the
        // example above.
        logSource.setTotalCount(logsToCounter.size());
        logSource.setType(sourceType);
        logSource.setInfoTable(buildInfoTables(logsToCounter, totalCounter));
        return logSource;
    }

    private List<SourceInfoRow> buildInfoTables(Map<String, Long> logsToCounter, long totalCounter) {

        List<SourceInfoRow> ret = new ArrayList<>();

        for (Map.Entry<String, Long> stringLongEntry : logsToCounter.entrySet()) {

            String key = stringLongEntry.getKey();
            Long value = stringLongEntry.getValue();

            SourceInfoRow curr = new SourceInfoRow();

            curr.setId(key);
            curr.setSelected(false);
            curr.setDisplayName(key);
            curr.setNumOfEvents(value);
            // In the example with four nodes, a gets 2*100/4 = 50 and b gets 25. The divisor
            // cannot be zero, because an entry exists only if at least one node was counted.
            curr.setPercent(value * 100. / totalCounter);

            ret.add(curr);
        }

        return ret;
    }
}
