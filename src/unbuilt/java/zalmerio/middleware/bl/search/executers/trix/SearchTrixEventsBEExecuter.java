package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchModelCustomStatus;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueMultiTimeWrapper;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.cep.CEPEventsStatusModel;
import zalmerio.eye.search.ui.cep.drilldown.CEPEventUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.CEPEventUpdatersRunner;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.UISearchDataModelCEPEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTransactionEventWrapper;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponse;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiff;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.middleware.bl.commons.configuration.TableConfig;
import zalmerio.middleware.bl.commons.configuration.TransactionSearchEventsTableMeta;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.common.operation.URLTrigger;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.executers.trix.cep.TabHeaderElement;
import zalmerio.middleware.bl.search.executers.trix.flow.TrixFlowCreator;
import zalmerio.middleware.bl.search.executers.trix.flow.TypeWrappersAndModelForChart;
import zalmerio.middleware.bl.search.executers.util.SearchExecuterUtil;
import zalmerio.middleware.bl.search.executers.v1_0.SearchDataBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;

/**
 * Backend Search Execution for trix events view
 */
public class SearchTrixEventsBEExecuter extends SearchDataBEExecuter {

    /** EventCount formatter (human readable)*/
    public static SearchDataFormat EVENTS_COUNT_FORMATTER = GadgetsHelper.createDataFormat("unit", "");

    static {
        // Init failures are ignored, and the formatter is still used as is for event counts.
        try {
            EVENTS_COUNT_FORMATTER.init();
        } catch (Exception e) {
        }
    }

    /** Table cfg file**/
    protected static final String TRIX_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/trix/trixEventsTable.json";
    /** Table details cfg file**/
    protected static final String TRIX_TABLE_DETAILS_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/trix/trixEventsTableDetails.json";
    /** UI prefs key of the cell style**/
    protected static final String TABLE_HEADER_STYLE = "style";

    /** The Name label */
    protected static final String TABLE_CELL_UI_LABEL_DETAILS_NAME = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.detailsName", "Name");
    /** The ID label */
    protected static final String TABLE_CELL_UI_LABEL_DETAILS_IDS = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.detailsId", "ID:");
    /** The start time label */
    protected static final String TABLE_CELL_UI_LABEL_TIME_START = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.timeStart", "Start/End:");
    /** The end time label */
    protected static final String TABLE_CELL_UI_LABEL_TIME_END = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.timeEnd", "");
    /** The displayed groups label */
    protected static final String TABLE_CELL_UI_LABEL_GROUPS = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.groups", "groups");
    /** The displayed sources label */
    protected static final String TABLE_CELL_UI_LABEL_SOURCES_LOGS = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.logs", "logs");
    /** The displayed hosts label */
    protected static final String TABLE_CELL_UI_LABEL_SOURCES_HOSTS = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.hosts", "hosts");
    /** The displayed flow label */
    protected static final String TABLE_CELL_UI_LABEL_FLOW = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.flow", "flow");
    /** The displayed histogram label */
    public static final String TABLE_CELL_UI_LABEL_HISTOGRAM = "histogram";


    /** Rest URL for events (fetches the simple events linked to an transaction event)*/
    protected static final String SIMPLE_EVENTS_URL = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.simpleEventsUrl", "rest/trix/v1.0/search/[xplg_searchId]/simple-events");
    /** Rest URL for drilldowns (Opens an cep drilldown executer)*/
    public static final String CEP_DRILL_DOWN_URL = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.cepDrillDownUrl", "rest/trix/v1.0/search/[xplg_searchId]/cep/[xplg_cepId][xplg_configId]");
    /** Rest URL for preview (fetches some cep graph so the preview can be created)*/
    public static final String CEP_PREVIEW_URL = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.cepPreviewUrl", "rest/trix/v1.0/search/[xplg_searchId]/cep/[xplg_cepId]/preview");

    /** Template field for the pagenumber of the table */
    protected static final String XPLG_PAGE_NUMBER = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.xplgPageNumber", "[xplg_papeNumber]");
    /** Template field for the search id */
    public static final String XPLG_SEARCH_ID = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.xplgSearchId", "[xplg_searchId]");
    /** Template field for the cep id*/
    public static final String XPLG_CEP_ID = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.xplgCepId", "[xplg_cepId]");
    /** Template field for the config id*/
    public static final String XPLG_CONFIG_ID = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.xplgConfigId", "[xplg_configId]");

    /** Brand color used for the trix table cells */
    public static String TRIX_BRAND_COLOR = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.trixBrandColor", "var(--trix-brand)");
    /** Color for a high status */
    protected static final String COLOR_STATUS_HIGH = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.colorStatusHigh", "var(--status-high)");
    /** Color for a low status */
    protected static final String COLOR_STATUS_LOW = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.colorStatusLow", "var(--status-success)");
    /** Icon for a trix cell */
    protected static final String ICON_NAME = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.table.icon", "gi-trix-event");


    /** UI prefs of the events count summary */
    public static final String SUMMARY_UI_PREFS_EVENTS_COUNT = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.summary.uiPrefs.eventsCount", "{\"styles\":{\"value\":{\"fontSize\":\"var(--fs-36)\",\"color\":\"var(--trix-brand)\"},\"title\":{\"fontSize\":\"var(--fs-12)\",\"color\":\"var(--trix-brand)\"},\"borderColor\":\"var(--trix-brand)\"}}");
    /** UI prefs of the average duration summary */
    public static final String SUMMARY_UI_PREFS_AVG_DURATION = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.summary.uiPrefs.avgDuration", "{\"styles\":{\"value\":{\"fontSize\":\"var(--fs-36)\"},\"unit\":{\"fontSize\":\"var(--fs-14)\"},\"label\":{\"fontSize\":\"var(--fs-12)\",\"color\":\"var(--interactive-hovered-warning)\"}}}");
    /** UI prefs of the minimum duration summary */
    public static final String SUMMARY_UI_PREFS_MIN_DURATION = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.summary.uiPrefs.minDuration", "{\"styles\":{\"value\":{\"fontSize\":\"var(--fs-30)\"},\"unit\":{\"fontSize\":\"var(--fs-14)\"},\"label\":{\"fontSize\":\"var(--fs-12)\"}}}");
    /** UI prefs of the maximum duration summary */
    public static final String SUMMARY_UI_PREFS_MAX_DURATION = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.summary.uiPrefs.maxDuration", "{\"styles\":{\"value\":{\"fontSize\":\"var(--fs-30)\"},\"unit\":{\"fontSize\":\"var(--fs-14)\"},\"label\":{\"fontSize\":\"var(--fs-12)\"}}}");


    /** UI prefs id for the summary*/
    protected static final String SUMMARY_UI_PREFS_VIZUALIZATION = "summary";

    /** The enabled flows for trixmode */
    private static Set<CEPFlowViewMode> VISIBLE_FLOWS = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("complexQuery.computation.search.complex.trix.view.enabledTabs", "auto,groups,logs,hosts")
            .stream().map(CEPFlowViewMode::getCepFlowViewMode).filter(Objects::nonNull).collect(Collectors.toSet());

    /** Flows which shall be listed in the expanded ui details view */
    private static Set<CEPFlowViewMode> UI_DETAIL_RELEVANT_FLOWS = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("complexQuery.computation.search.complex.trix.view.uiDetailsRelevantFlows", "auto,groups,logs,hosts")
            .stream().map(CEPFlowViewMode::getCepFlowViewMode).filter(Objects::nonNull).collect(Collectors.toSet());

    /**
     * The requested page number of the table
     */
    protected Integer pageNumber;

    /**
     * Current viewtype
     */
    protected ViewType viewType;
    /**
     * The source index
     */
    protected Integer sourceIndex;

    /**
     * The maximum number of nodes before collapsing the nodes of an cep flow
     */
    protected int maxCollapsedViewNodes;

    /**
     * @see SearchDataBEExecuter#SearchDataBEExecuter(HttpServletRequest, GetDataParams)
     */
    public SearchTrixEventsBEExecuter(HttpServletRequest request, GetDataParams getDataParams) {
        super(request, getDataParams);
    }

    /**
     * @see SearchDataBEExecuter#getStateKey()
     */
    @Override
    protected String getStateKey() {
        return "trix-events";
    }

    /**
     * @see SearchDataBEExecuter#executeSearchProcess()
     */
    @Override
    protected Object executeSearchProcess() throws Exception {
        return executeSearchProcessWithState();
    }

    /**
     * @see SearchDataBEExecuter#updateUISearchModel(SearchPanelResult)
     */
    @Override
    protected void updateUISearchModel(SearchPanelResult res) {
        // Only the CEP and CEPDetails view types produce a table. For any other type, including a
        // null viewType from an unknown name, res is left untouched.
        if (viewType != ViewType.CEP && viewType != ViewType.CEPDetails) {
            return;
        }
        SearchModel model = this.handler.getModel();
        if (model == null) {
            log.error("SearchModel is null in SearchTrixEventsBEExecuter");
            return;
        }
        // CEP uses the compact table config, and CEPDetails uses the details config.
        String tableConfigPath = ViewType.CEP.equals(viewType)? TRIX_TABLE_CONFIG_PATH : TRIX_TABLE_DETAILS_CONFIG_PATH;

        TableView cepTableView = SearchUtil.getTableView(tableConfigPath);
        if (cepTableView == null) {
            log.error("TableView is null in SearchTrixEventsBEExecuter");
            return;
        }


        // The selected node is read best effort. Any failure along the chain leaves it null, and
        // then no row is marked selected.
        String selectedNodeId = null;
        try {
            CEPEventUIDataModel uiDataModel = (CEPEventUIDataModel) handler.getModel().getSearchPlusModel().getDataModelsManager().getUIDataModel(CEPEventUIDataModel.CEP_EVENT_MODEL);
            if (uiDataModel != null) {
                selectedNodeId = uiDataModel.getCepNodesDataModel().getComplexEvent().getNodeId();
            }
        }catch (Exception ex){
            /* ignore */
        }


        // isRunning is true only for running mode 3.
        boolean isRunning = handler.getModel().getRunningMode() == 3;
        boolean changed = false;
        //Page number specified ?
        if (pageNumber != null) {
            // The page switch needs the table view to have a TableConfig. If it has none, the
            // requested page number is ignored.
            TableConfig tableConfig = (TableConfig) cepTableView.getConfig();
            if (tableConfig != null) {
                // pageNumber is unboxed for the compare. The page is reloaded only when it differs
                // from the model's current page, and only then does changed become true.
                if (model.getCurrentRecordsPage() != pageNumber) {
                    model.setCurrentRecordsPage(pageNumber);
                    model.updateCurrentResult("showPageResults", null, getUserContext());
                    changed = true;
                }
            }
        }
        // Cached on the executer for this request before the rows are built.
        this.maxCollapsedViewNodes = TrixUtil.getMaxNumOfNodesForCepFlow(model);
        CEPEventsStatusModel eventsStatus = null;

        //Stop once the events are completed?
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.ui.trix.events.stopOnCompleted", false)) {
            if (isRunning) {
                eventsStatus = (CEPEventsStatusModel) handler.getModel().getSearchPlusModel().getDataModelsManager().getUIDataModel(CEPEventsStatusModel.CEP_EVENTS_STATUS_KEY);
                if (eventsStatus == null) {
                    eventsStatus = new CEPEventsStatusModel();
                    handler.getModel().getSearchPlusModel().getDataModelsManager().setModel(CEPEventsStatusModel.CEP_EVENTS_STATUS_KEY, eventsStatus);
                } else if (changed) {
                    //reset completed if user changes the page
                    eventsStatus.setCompleted(false);
                }
                // Returns the configured table with no rows or meta. This happens only while
                // running, with the flag enabled and the page already marked complete.
                if (eventsStatus != null && eventsStatus.isCompleted()) {
                    SearchZalmeRioViewPanel panel = new SearchZalmeRioViewPanel(cepTableView);
                    res.setResult(panel);
                    return;
                }
            } else {
                // When the search is not running, the status model is dropped, so a later run
                // starts with a fresh completed flag.
                handler.getModel().getSearchPlusModel().getDataModelsManager().removeUIDataModel(CEPEventsStatusModel.CEP_EVENTS_STATUS_KEY);
            }
        }
        List<UISearchDataModelEventWrapper> dataEventsWrappers = null;
        //Fetch the data from diff storage
        final SearchViewUIDataResponse uiDataResponse = SearchViewHelper.getUIDataResponse(request, getDataParams, false, null);

        //Obtain diff data
        final SearchViewUIDataStateDiff dataDiff = uiDataResponse.getDataDiff();
        if (dataDiff != null) {

            dataEventsWrappers = dataDiff.getDataEventsWrappers();
        }

        TransactionSearchEventsTableMeta meta = new TransactionSearchEventsTableMeta();
        if (CollectionUtils.isNotEmpty(dataEventsWrappers)) {
            meta.setAvgDuration(((UISearchDataModelTransactionEventWrapper) dataEventsWrappers.iterator().next()).getDurationAverageStr());
            meta.setAvgDuration("");
            //Create the table cells for each transaction event
            for (UISearchDataModelEventWrapper uiSearchDataModelEventWrapper : dataEventsWrappers) {
                // Only CEP event wrappers become rows, and other wrapper types in the diff are
                // skipped.
                if (!(uiSearchDataModelEventWrapper instanceof UISearchDataModelCEPEventWrapper)) {
                    continue;
                }
                UISearchDataModelCEPEventWrapper dataTransactionEventWrapper = (UISearchDataModelCEPEventWrapper) uiSearchDataModelEventWrapper;
                TableRow cepTableRow = getTableDetailedRow(dataTransactionEventWrapper);
                // The row whose complex event node id matches the selected drilldown node is
                // highlighted.
                if (selectedNodeId != null && selectedNodeId.equals(((SearchDataModelComplexEvent) dataTransactionEventWrapper.getEvent()).getNodeId())) {
                    cepTableRow.setSelected(true);
                }
                //Add to new table
                cepTableView.addChildView(cepTableRow);
            }

            //If we instructed to stop on completed cep events we need to check the number of total events and set completed
            if (eventsStatus != null && dataEventsWrappers != null && dataEventsWrappers.size() >= 100) {
                eventsStatus.setCompleted(true);
            }
        }

        // The total row count is taken from the complex events result model, not from the rows
        // shown on this page. The meta is attached only when the result is of that type.
        SearchResult searchResult = model.getCurrentResult();
        if (searchResult != null) {
            SearchUITableDataModel tableDataModel = searchResult.getTableDataModel();
            if (tableDataModel != null) {
                SearchResultDataModel resultModel = tableDataModel.getDataModel();
                if (resultModel instanceof SearchResultComplexEventsModel) {
                    SearchResultComplexEventsModel resultComplexEventsModel = (SearchResultComplexEventsModel) resultModel;
                    long eventsCount = resultComplexEventsModel.eventsCount();
                    meta.setTotalNumberOfRows(eventsCount);
                    cepTableView.setMeta(meta);
                }
            }
        }
        //Update the dates in the table
        handler.updateDatesInMetaFromDiff(dataDiff, cepTableView);
        SearchZalmeRioViewPanel panel = new SearchZalmeRioViewPanel(cepTableView);
        res.setResult(panel);
    }


    /**
     * Creates a table row
     *
     * @param dataTransactionEventWrapper the transaction event wrapper
     * @return the table row
     */
    private TableRow getTableDetailedRow(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        // The cell order differs by mode. Compact mode has a background color cell, then details,
        // then duration. Details mode has details, then the CEP flow. Table configs must match
        // this column order.
        TableRow cepTableRow = new TableRow();
        URLTrigger urlTrigger = null;
        boolean isDetailedCEP = ViewType.CEPDetails.equals(viewType);

        //Only for details CEP
        if (isDetailedCEP) {
            // In details mode the same trigger is set on the row and on the details cell.
            // buildURLTrigger may return null if building the body fails.
            urlTrigger = buildURLTrigger(dataTransactionEventWrapper);
            cepTableRow.addTrigger(urlTrigger);
        }

        // Always the brand color, whatever the delta color is.
        String statusColor = translateColorToStatusColor(dataTransactionEventWrapper.getDurationAverageDeltaColor());
        //Only for normal CEP
        if (!isDetailedCEP) {
            CellBGColorStyle bgColorStyle = new CellBGColorStyle(statusColor);
            TableCell cell = new TableCell(null);
            cell.addPref(TABLE_HEADER_STYLE, bgColorStyle);
            cepTableRow.addCell(cell);
        }
        TableCell cell;
        Object cellValueDetails = buildDetailsCellValue(dataTransactionEventWrapper, isDetailedCEP);
        cell = new TableCell(cellValueDetails);

        if (isDetailedCEP) {
            cell.addTrigger(urlTrigger);
        }
        cepTableRow.addCell(cell);

        //Only for normal CEP
        if (!isDetailedCEP) {
            CellColorStyle colorStyle = new CellColorStyle(statusColor);
            cell = new TableCell(dataTransactionEventWrapper.getDurationStr());
            cell.addPref(TABLE_HEADER_STYLE, colorStyle);
            cepTableRow.addCell(cell);
        }

        //Only for detailed CEP
        if (isDetailedCEP) {
            cepTableRow.addCell(new TableCell(buildCEPFlowValue(dataTransactionEventWrapper)));
        }


        //cepId and sticky rows
        cepTableRow.addVariable("cepId", ((SearchDataModelComplexEvent) dataTransactionEventWrapper.getEvent()).getNodeId());
        cepTableRow.setInsertAfterId(dataTransactionEventWrapper.getInsertAfter());
        cepTableRow.setId(dataTransactionEventWrapper.getRowId());


        return cepTableRow;
    }

    /** Json array holding the type of the event*/
    private static JSONArray getJsonArray(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        JSONArray arr = new JSONArray();
        JSONObject type = new JSONObject();
        type.put("name", dataTransactionEventWrapper.getType());
        arr.add(type);
        return arr;
    }


    private List<CellValue> buildCEPFlowValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        List<CellValue> cellValues = new ArrayList<>();
        List<TypeWrappersAndModelForChart> wrappersAndTypes = new ArrayList<>();
        final CEPFlowViewMode selectedCepViewMode = handler.getModel().getCEPViewMode();
        TypeWrappersAndModelForChart actualModelForChart = null;

        //extract the wrappers
        for (CEPFlowViewMode cepFlowViewMode : CEPEventUpdatersRunner.DEFAULT_CEP_FLOW_MODES) {
            if (!VISIBLE_FLOWS.contains(cepFlowViewMode)) {
                continue;
            }
            Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows = dataTransactionEventWrapper.getFlows();
            TypeWrappersAndModelForChart modelForChart = flows.get(cepFlowViewMode);
            if (modelForChart == null) {
                continue;
            }
            wrappersAndTypes.add(modelForChart);
            if (cepFlowViewMode == selectedCepViewMode) {
                actualModelForChart = modelForChart;
            }

        }

        //Did not find the type or user wants auto?
        if (actualModelForChart == null || selectedCepViewMode == CEPFlowViewMode.AUTO) {
            //look for the largest collection
            actualModelForChart = getLargestCollection(wrappersAndTypes);
        }
        //No visible flow for this event
        if (actualModelForChart == null) {
            return cellValues;
        }

        //Header showing the chosen view mode, only in auto mode
        cellValues.add(new CellValue("", selectedCepViewMode == CEPFlowViewMode.AUTO ? new TabHeaderElement(actualModelForChart.getCepViewMode()) : null));

        TrixFlowCreator trixFlowCreator = new TrixFlowCreator(actualModelForChart.getWrappers(), selectedCepViewMode);
        // The mode actually drawn is passed along separately, because in AUTO mode it differs from
        // the selected mode given to the constructor.
        trixFlowCreator.addExtraData("actualCepViewMode", actualModelForChart.getCepViewMode().getValue());
        ZalmerioView cepFlow = trixFlowCreator.createCEPFlow();

        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_FLOW, cepFlow));


        // The histogram uses the node limit from the overload with true. This can differ from
        // maxCollapsedViewNodes, which is used for the flow.
        ZalmerioView cepHistogram = trixFlowCreator.createCepHistograms(dataTransactionEventWrapper, TrixUtil.getMaxNumOfNodesForCepFlow(this.handler.getModel(), true));
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_HISTOGRAM, cepHistogram));
        return cellValues;
    }

    /**
     * Looks through the collection and responds with the largest view mode of the given collection
     * @param wrappersAndTypes the view mode wrappers collection
     * @return the view mode and associated collection with the given wrappers
     */
    private TypeWrappersAndModelForChart getLargestCollection(List<TypeWrappersAndModelForChart> wrappersAndTypes) {
        // Relies on TypeWrappersAndModelForChart being Comparable, and its natural order decides
        // which flow counts as largest. Null entries are dropped, and an empty list gives null.
        return wrappersAndTypes.stream()
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(null);
    }

    /**
     * Translates the color of the gui to a status color in trix mode
     *
     * @param durationAverageDeltaColor the gui color
     * @return the status color, currently always the trix brand color
     */
    private String translateColorToStatusColor(String durationAverageDeltaColor) {
        return TRIX_BRAND_COLOR;
    }

    /**
     * Retrives the url which fetches the simple events for a transaction event
     *
     * @param dataTransactionEventWrapper the transaction event wrapper
     * @return the url trigger to open the simple events for a transaction event
     */
    private URLTrigger buildURLTrigger(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        try {
            Map<String, Object> body = new HashMap<>();
            //Current records page number
            body.put("currentRecordsPage", XPLG_PAGE_NUMBER);
            // This throws if the event has no transaction link. The catch below then logs the
            // error and returns null.
            body.put("sourceIndex", dataTransactionEventWrapper.getTransactionEventLink().getIndex());
            body.put("sourceRowId", dataTransactionEventWrapper.getRowId());
            body.put("first", true);
            body.put("responseId", -1);
            // Only the search id token is replaced in this URL.
            String url = SIMPLE_EVENTS_URL.replace(XPLG_SEARCH_ID, this.getDataParams.getConfig().getSearchId());

            return new URLTrigger(url, body, POST);
        } catch (Exception e) {
            log.error("Could not create url trigger for trix table", e);
        }
        return null;
    }

    /**
     * Links to the cep flow and sources table in the details view
     *
     * @param dataTransactionEventWrapper the data transaction event wrapper
     * @param isDetailedCEP               true if we are a detailed cep,
     * @return the details as specific object key
     */
    protected Object buildDetailsCellValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper, boolean isDetailedCEP) {
        Map<Object, Object> detailsMap = new HashMap<>();

        //Details view
        if (isDetailedCEP) {
            detailsMap.put("color", translateColorToStatusColor(dataTransactionEventWrapper.getDurationAverageDeltaColor()));
            detailsMap.put("name", dataTransactionEventWrapper.getName());
            detailsMap.put("label", TABLE_CELL_UI_LABEL_DETAILS_IDS);
            detailsMap.put("ids", new TabHeaderElement(CEPFlowViewMode.IDS,dataTransactionEventWrapper.getKey().prettyPrint(true)));
            detailsMap.put("type", dataTransactionEventWrapper.getType());
            // The duration string is split at the first space into value and unit. For example,
            // "12 ms" gives value "12" and unit "ms", and "12" alone gives an empty unit.
            String[] durationArr = dataTransactionEventWrapper.getDurationStr().split(" ");

            // The event is cast to a transaction event here, while other code casts it to a
            // complex event, so both casts must hold for CEP rows.
            SearchDataModelTransactionEvent transactionEvent = (SearchDataModelTransactionEvent) dataTransactionEventWrapper.getEvent();
            detailsMap.put("durationMs", transactionEvent.getTransactionTime());
            detailsMap.put("durationValue", durationArr[0]);
            detailsMap.put("durationUnit", durationArr.length == 1 ? "" : durationArr[1]);
            detailsMap.put("durationColor", "var(--trix-brand)");
            detailsMap.put("eventsCount", dataTransactionEventWrapper.getEventsCount());
            // This uses the shared static formatter. Its init failure in the static block was
            // swallowed.
            detailsMap.put("eventsCountNormalized", EVENTS_COUNT_FORMATTER.format(dataTransactionEventWrapper.getEventsCount(),null));
            detailsMap.put("startTime", dataTransactionEventWrapper.getTransactionDateStr());
            detailsMap.put("endTime", dataTransactionEventWrapper.getEndDateStr());
            List<Object> sources = getSourcesList(dataTransactionEventWrapper);
            detailsMap.put("sources", sources);
            detailsMap.put("linkToOpenDetails", getCellLinkToOpenCepDetails(dataTransactionEventWrapper));
            detailsMap.put("linkToOpenCep", getCellLinkToOpenCep(dataTransactionEventWrapper));
            return detailsMap;
        }

        //Non-detail
        List<CellValue> cellValues = new ArrayList<>();
        //Start date
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_TIME_START, dataTransactionEventWrapper.getTransactionDateStr()));
        //Name (optional)
        cellValues.add(new CellValue(null, dataTransactionEventWrapper.getName()));
        //IDs
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_DETAILS_IDS,new TabHeaderElement(CEPFlowViewMode.IDS, dataTransactionEventWrapper.getKey().prettyPrint(true))));

        //Link to open cep drilldown
        CellLink cellLinkToOpenCep = getCellLinkToOpenCep(dataTransactionEventWrapper);
        //isSameLayout to true will tell the layer resolver to use the same layout as configured for trix view (no layout switch because the default might be normal)
        cellLinkToOpenCep.setUiPrefs(Map.of("isSameLayout", true));
        cellValues.add(cellLinkToOpenCep);

        return cellValues;
    }



    /**
     * Creates the souces based on the loaded data if present
     * @param dataTransactionEventWrapper the data transaction event wrapper, which might contain the flow data
     * @return a list with value objects of the source flows
     */
    private List<Object> getSourcesList(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        List<Object> sources = new ArrayList<>();
            // Only the flows listed in UI_DETAIL_RELEVANT_FLOWS appear as sources. The order
            // follows the map's iteration.
            Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows = dataTransactionEventWrapper.getFlows();
            if (flows != null) {
                for (Map.Entry<CEPFlowViewMode, TypeWrappersAndModelForChart> cepFlowViewModeWrappersAndTypeEntry : flows.entrySet()) {
                    CEPFlowViewMode key = cepFlowViewModeWrappersAndTypeEntry.getKey();
                    if (UI_DETAIL_RELEVANT_FLOWS.contains(key)) {
                        sources.add(new TabHeaderElement(key,convertWrappersToStrings(cepFlowViewModeWrappersAndTypeEntry.getValue().getWrappers())));
                    }
                }
            }
        return sources;
    }

    /**
     * The cell link to open cep drilldown
     *
     * @param dataTransactionEventWrapper the cep event data wrapper
     * @return the cell link to open the cep event drilldown
     */
    private CellLink getCellLinkToOpenCep(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        // All three tokens are filled from the search, the event's node id and the model's config
        // id.
        String url = CEP_DRILL_DOWN_URL.replace(XPLG_SEARCH_ID, this.getDataParams.getConfig().getSearchId())
                .replace(XPLG_CEP_ID, ((SearchDataModelComplexEvent) dataTransactionEventWrapper.getEvent()).getNodeId())
                .replace(XPLG_CONFIG_ID, SearchExecuterUtil.getConfigId(this.handler.getModel()));
        CellLink cellLink = new CellLink("linkToOpenCep", "Open CEP", new URLTrigger(url, null, GET));
        cellLink.setDisplayName("Open CEP");
        return cellLink;
    }


    /**
     * Generates the start and end cell values
     *
     * @param dataTransactionEventWrapper the data transaction event wrapper
     * @return the related start and end cell values
     */
    protected List<CellValue> buildStartEndCellValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        List<CellValue> cellValues = new ArrayList<>();
        //Start and end dates

        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_TIME_START, dataTransactionEventWrapper.getTransactionDateStr()));
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_TIME_END, dataTransactionEventWrapper.getEndDateStr()));
        return cellValues;
    }

    /**
     * Builds the groups cell values
     *
     * @param dataTransactionEventWrapper the data transaction event wrapper
     * @return an empty list of cell values
     */
    protected List<CellValue> buildGroupsCellValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        List<CellValue> cellValues = new ArrayList<>();
        return cellValues;
    }

    /**
     * Builds the details cell value holding the sources
     *
     * @param dataTransactionEventWrapper the wrapper
     * @return the details cell value
     */
    protected CellValue buildSourcesCellValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        // The value is replaced below by the details map, so the null given here is only a
        // placeholder.
        CellValue ret = new CellValue("Details", null);
        Map<String, Object> details = new HashMap<>();
        details.put("eventsCount", dataTransactionEventWrapper.getEventsCount());
        details.put("startTime", dataTransactionEventWrapper.getTransactionDateStr());
        details.put("endTime", dataTransactionEventWrapper.getEndDateStr());

        List<Object> sources = getSourcesList(dataTransactionEventWrapper);
        details.put("sources", sources);
        details.put("linkToOpenDetails", getCellLinkToOpenCepDetails(dataTransactionEventWrapper));
        ret.setValue(details);

        return ret;
    }

    /**
     * Creates the trigger to open the preview of the cep
     * @param dataTransactionEventWrapper holds the ID
     * @return the cell link to open a preview of this cep id
     */
    @NotNull
    private CellLink getCellLinkToOpenCepDetails(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        String url;
        // Only the search id and CEP id are filled. The preview URL has no config token.
        url = CEP_PREVIEW_URL.replace(XPLG_SEARCH_ID, this.getDataParams.getConfig().getSearchId());
        url = url.replace(XPLG_CEP_ID, ((SearchDataModelComplexEvent) dataTransactionEventWrapper.getEvent()).getNodeId());
        CellLink value = new CellLink("linkToOpenDetails", "Show Preview", new URLTrigger(url, null, GET));
        return value;
    }

    /**
     * Converts the wrappers to strings, unwrapping multi time wrappers
     *
     * @param wrappers the wrappers to convert
     * @return the string values of the wrappers, null if no wrappers were given
     */
    private static Set<String> convertWrappersToStrings(Collection<?> wrappers) {
        // Multi time wrappers are flattened recursively, so only leaf values become strings.
        // Duplicates collapse in the set. A null input gives null, and any failure gives an empty
        // set.
        try {
            if (wrappers == null) {
                return null;
            }
            Set<String> wrappersAsStrings = new HashSet<>();
            for (Object wrapper : wrappers) {
                if (wrapper instanceof EnrichmentValueMultiTimeWrapper) {
                    EnrichmentValueMultiTimeWrapper<?> multiTimeWrapper = (EnrichmentValueMultiTimeWrapper<?>) wrapper;
                    Set<String> tmpWrapperStrs = convertWrappersToStrings(multiTimeWrapper.getWrappers());
                    if (CollectionUtils.isNotEmpty(tmpWrapperStrs)) {
                        wrappersAsStrings.addAll(tmpWrapperStrs);
                    }
                    continue;
                }
                //default
                String s = String.valueOf(wrapper);
                wrappersAsStrings.add(s);
            }
            return wrappersAsStrings;
        } catch (Throwable t) {
            return new HashSet<>();
        }
    }

    /**
     * @see SearchDataBEExecuter#getModelStatus()
     */
    @Override
    public State getModelStatus() {
        SearchModel searchModel = handler.getModel();
        State modelStatus = super.getModelStatus();
        // The status counts as running while the superclass says so, or while a page of results is
        // still loading.
        boolean isStillRunning = (modelStatus == State.RUNNING) || (searchModel.getCustomStatus() == SearchModelCustomStatus.LOADING_PAGE_RESULTS);
        if (!isStillRunning) {
            //Last chance, check if get data params first is true, if yes it probably not the end of the data
            isStillRunning = this.getDataParams.getFirst();
        }
        //Return running if search is still running
        if (isStillRunning) {
            return State.RUNNING;
        }
        return State.DONE;
    }

    public int getPageNumber() {
        // Unboxes pageNumber, so this throws while the page number is unset.
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        // An unknown or null name gives a null viewType, which disables the table in
        // updateUISearchModel.
        this.viewType = EnumUtils.getEnum(ViewType.class, viewType);
    }

    public void setSourceIndex(Integer sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public Integer getSourceIndex() {
        return sourceIndex;
    }

    /**
     * Static Base UI class which we serialize as ui model as json and unwrap on the ui side as UI table cell
     */
    private static class CellValue {
        /**
         * Name of the value
         */
        String name;
        /**
         * The value object
         */
        Object value;

        /**
         * for more custom data
         */
        Map<String, Object> uiPrefs;

        public CellValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public Map<String, Object> getUiPrefs() {
            return uiPrefs;
        }

        public void setUiPrefs(Map<String, Object> uiPrefs) {
            this.uiPrefs = uiPrefs;
        }
    }

    /**
     * Static UI class which we serialize as ui model and unwrap on the ui side as UI table cell with a trigger
     */
    private static class CellLink extends CellValue {
        URLTrigger link;
        String displayName;

        public CellLink(String name, String displayName, URLTrigger link) {
            super(name, null);
            this.link = link;
            this.displayName = displayName;
        }

        public URLTrigger getLink() {
            return link;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setLink(URLTrigger link) {
            this.link = link;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }


    }

    /**
     * Static UI class which we serialize as ui model and unwrap on the ui side as UI table cell with a specific color
     */
    private static class CellColorStyle {
        String color;

        public CellColorStyle(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }

    /**
     * Static UI class which we serialize as ui model and unwrap on the ui side as UI table cell with a specific color
     */
    private static class CellBGColorStyle {
        String backgroundColor;

        public CellBGColorStyle(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }


}
