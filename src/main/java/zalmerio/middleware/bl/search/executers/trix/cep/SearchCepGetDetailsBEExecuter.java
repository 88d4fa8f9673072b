/*
 * Builds the details panel of a selected complex event: its name, a drill-down link, and one table
 * per enrichment type listing each enriched value with its occurrence count and time range.
 * createView reads a CEPDetailedUIDataModel and fills the drill-down URL template with the search,
 * config and CEP ids. For every type it loads a table definition from a JSON file, sets its first
 * column to the type, and adds one row per wrapper using CepTimeEnrichmentInfo. A tab header per
 * type is collected into topBar in the same order as the tables are put into sources.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.ui.cep.CEPDetailedUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepDetailsUIDataUpdater;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.util.DateUtil;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.operation.URLTrigger;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.search.executers.trix.SearchTrixEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.util.SearchExecuterUtil;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;

public class SearchCepGetDetailsBEExecuter extends SearchCepNodeAbstractPanelBEExecuter {

    /**
     * The table definition is read through SearchUtil.getTableView once for every enrichment type
     * in createView.
     */
    protected static final String TRIX_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/trix/trixEnrichmentsDetailsTable.json";
    public static final String SOURCES = "sources";


    public SearchCepGetDetailsBEExecuter(HttpServletRequest request, CommonSearchParams params) {
        super(request, params, CepDetailsUIDataUpdater.CEP_NODE_DETAILS_MODEL, CepDetailsUIDataUpdater.CEP_NODE_DETAILS_MODEL);
    }


    @Override
    protected DataView<Map<String, Object>> createView(UIDataModel uiDataModel) {
        CEPDetailedUIDataModel model = (CEPDetailedUIDataModel)uiDataModel;
        // The cast lets null through, so a missing model yields a null view; a model of any other
        // UIDataModel type fails the cast.
        if(model ==null ){
            return null;
        }

        Map<String, Object> ret = new HashMap<>();
        ret.put("nameOfCep", model.getNameForComplexEvent());


        String url = SearchTrixEventsBEExecuter.CEP_DRILL_DOWN_URL;
        // Each replace swaps every occurrence of a template token; a null id passed as the
        // replacement makes String.replace throw NullPointerException.
        url = url.replace(SearchTrixEventsBEExecuter.XPLG_SEARCH_ID, getConfig().getSearchId());
        url = url.replace(SearchTrixEventsBEExecuter.XPLG_CONFIG_ID, SearchExecuterUtil.getConfigId(handler.getModel()));
        url = url.replace(SearchTrixEventsBEExecuter.XPLG_CEP_ID, ((CEPDetailedUIDataModel) uiDataModel).getCepNodeId());
        ret.put("link", new URLTrigger(url, null, "get"));
        List<TabHeaderElement> topBar = new ArrayList<>();
        ret.put("topBar", topBar);


        Map<String, TableView> sources = new HashMap<>();
        // The map's iteration order decides the order of the tabs; topBar and sources are keyed by
        // the same type strings.
        for(Map.Entry<String, Collection<EnrichmentAbstractValueWrapper<String>>> stringListEntry : model.getTypeToWrappers().entrySet()){
            Collection<EnrichmentAbstractValueWrapper<String>> wrappers = stringListEntry.getValue();
            TableView cepTableView = SearchUtil.getTableView(TRIX_TABLE_CONFIG_PATH, true);
            String key = stringListEntry.getKey();
            // The first header takes the type key as both its display name and its field name, so
            // the value column is titled with the enrichment type.
            cepTableView.getHeaders()[0].setDisplayName(key);
            cepTableView.getHeaders()[0].setFieldName(key);


            for(EnrichmentAbstractValueWrapper<String> wrapper : wrappers){
                // A new info object is created per wrapper, so counts and time ranges are per
                // value, not per type.
                CepTimeEnrichmentInfo cepTimeEnrichmentInfo = new CepTimeEnrichmentInfo(wrapper);
                TableRow tableDetailedRow = getTableDetailedRow(wrapper.getValue(), cepTimeEnrichmentInfo);
                cepTableView.addChildView(tableDetailedRow);
            }
            // Each type gets one tab header, built from the flow view mode its key maps to.
            topBar.add(new TabHeaderElement(CEPFlowViewMode.getCepFlowViewMode(key)));
            sources.put(key, cepTableView);

        }
        ret.put(SOURCES, sources);
        return new DataView<>(ret);
    }


    /**
     * Builds a row of three cells: the value name, its count, and its start time, whose tooltip
     * lists the start time and, when it differs, the end time.
     */
    private static TableRow getTableDetailedRow(String name, CepTimeEnrichmentInfo cepTimeEnrichmentInfo) {
        TableRow cepTableRow = new TableRow();
        cepTableRow.addCell(new TableCell(name));
        cepTableRow.addCell(new TableCell(cepTimeEnrichmentInfo.getCount()));

        List<String> tooltip = new ArrayList<>();

        String startTime = DateUtil.transformDateToString(new Date(cepTimeEnrichmentInfo.getMinTime()));
        tooltip.add(startTime);
        // If min and max are equal, the tooltip holds only the start time; for example, min 1000
        // and max 5000 give two tooltip entries.
        if(cepTimeEnrichmentInfo.getMinTime() != cepTimeEnrichmentInfo.getMaxTime()){
            String endTime = DateUtil.transformDateToString(new Date(cepTimeEnrichmentInfo.getMaxTime()));
            tooltip.add(endTime);
        }
        TableCell timeCell = new TableCell(startTime);
        timeCell.addPref("tooltip", tooltip);

        cepTableRow.addCell(timeCell);
        return cepTableRow;
    }

}
