/*
 * Builds the table panel of complex (CEP) events for a trix search. executeSearchProcess runs the
 * base search and wraps its SearchPanelResult, together with the model status, in a UIResponse.
 * updateUISearchModel loads a table view from one of two JSON configs chosen by viewType, moves
 * the search model to the requested page, and sets the total row count. It then appends one row
 * per CEP event wrapper and stores the table in the panel result. viewType and pageNumber are
 * per-request fields set through setters, and rows in the CEPDetails view get extra columns and a
 * POST trigger for the event's simple events.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.UISearchDataModelCEPEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponse;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiff;
import zalmerio.middleware.bl.commons.configuration.DefaultTableMeta;
import zalmerio.middleware.bl.commons.configuration.TableConfig;
import zalmerio.middleware.bl.commons.configuration.TableMeta;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.operation.URLTrigger;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.search.executers.SearchDataBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.pojo.UIResponse;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;

/**
 * CEP back-end executer class
 *
 */
public class SearchTrixEventsBEExecuter extends SearchDataBEExecuter {

    /**
     * CEP view tables load from this config, and CEPDetails view tables load from
     * cepDetailsConfigPath.
     */
    protected static final String cepConfigPath = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/trix/trixEventsTable.json";
    protected static final String cepDetailsConfigPath = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/trix/trixEventsTableDetails.json";
    /**
     * Preference key under which the color style objects are attached to cells.
     */
    protected static final String TABLE_HEADER_STYLE = "style";
    /**
     * Each label is read once, when the class loads, from the properties manager and falls back to
     * the shown default if the property is absent.
     */
    protected static final String TABLE_CELL_UI_LABEL_DETAILS_NAME = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.detailsName", "Name");
    protected static final String TABLE_CELL_UI_LABEL_DETAILS_IDS = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.detailsId", "ID:");
    protected static final String TABLE_CELL_UI_LABEL_TIME_START = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.timeStart", "Start/End:");
    protected static final String TABLE_CELL_UI_LABEL_TIME_END = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.timeEnd", "");
    protected static final String TABLE_CELL_UI_LABEL_GROUPS = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.groups", "groups");
    protected static final String TABLE_CELL_UI_LABEL_SOURCES_LOGS = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.logs", "logs");
    protected static final String TABLE_CELL_UI_LABEL_SOURCES_HOSTS = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.cell.label.hosts", "hosts");

    /**
     * buildURLTrigger replaces the XPLG_SEARCH_ID placeholder in this template with the search id.
     * If the two properties are configured to different placeholders, the replace finds nothing
     * and the URL keeps its placeholder.
     */
    protected static final String SIMPLE_EVENTS_URL = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.simpleEventsUrl", "rest/trix/search/[xplg_searchId]/simple-events");
    /** Rest URL for drilldowns (Opens an cep drilldown executer)*/
    public static final String CEP_DRILL_DOWN_URL = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.cepDrillDownUrl", "rest/trix/v1.0/search/[xplg_searchId]/cep/[xplg_cepId][xplg_configId]");
    /** Template field for the cep id*/
    public static final String XPLG_CEP_ID = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.xplgCepId", "[xplg_cepId]");
    /** Template field for the config id*/
    public static final String XPLG_CONFIG_ID = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.xplgConfigId", "[xplg_configId]");
    /**
     * HTTP method of the drill-down trigger built per row.
     */
    protected static final String POST = "POST";
    /**
     * Put as a literal placeholder into the trigger body's currentRecordsPage entry; this class
     * does not replace it.
     */
    protected static final String XPLG_PAGE_NUMBER = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.xplgPageNumber", "[xplg_papeNumber]");
    public static final String XPLG_SEARCH_ID = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.xplgSearchId", "[xplg_searchId]");
    /**
     * Used for the "red" duration color; COLOR_STATUS_LOW covers every other value.
     */
    protected static final String COLOR_STATUS_HIGH = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.colorStatusHigh", "var(--status-high)");
    protected static final String COLOR_STATUS_LOW = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.colorStatusLow", "var(--status-success)");
    /**
     * Value of the second cell of every row.
     */
    protected static final String ICON_NAME = Configuration
            .getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.table.icon", "gi-trix-event");
    /**
     * Null means keep the model's current records page.
     */
    protected Integer pageNumber;
    /**
     * Only CEP and CEPDetails produce a table; setViewType stores null for unknown names.
     */
    protected ViewType viewType;
    protected Integer sourceIndex;

    /**
     * Constructor for SearchTrixEventsBEExecuter execution
     *
     * @param request     http servlet request
     * @param getDataMeta data of GetDataBEExecuter
     */
    public SearchTrixEventsBEExecuter(HttpServletRequest request, GetDataParams getDataMeta) {
        super(request, getDataMeta);
    }

    @Override
    protected String getStateKey() {
        return "trix-events";
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // Assumes the base search process returns a SearchPanelResult; any other result type
        // throws ClassCastException.
        SearchPanelResult searchPanelResult = (SearchPanelResult) super.executeSearchProcess();
        UIResponse uiResponse = new UIResponse();
        uiResponse.setData(searchPanelResult);
        // The response carries the model status alongside the panel data, so the client gets both
        // in one reply.
        uiResponse.setState(getModelStatus());
        return uiResponse;
    }


    @Override
    protected void updateUISearchModel(SearchPanelResult res) {
        // Any other view type, including null, returns without setting a result, so res keeps what
        // it had before.
        if (this.viewType != ViewType.CEP && this.viewType != ViewType.CEPDetails) {
            return;
        }

        SearchModel model = handler.getModel();
        if (model == null) {
            log.error("SearchModel is null in SearchTrixEventsBEExecuter");
            return;
        }

        // CEP selects the events table config; CEPDetails selects the details config.
        String tableConfigPath = ViewType.CEP.equals(this.viewType) ? cepConfigPath : cepDetailsConfigPath;

        TableView cepTableView = SearchUtil.getTableView(tableConfigPath);
        // Without a table view there is nothing to fill, so the panel result is left unchanged.
        if (cepTableView == null) {
            log.error("TableView is null in SearchTrixEventsBEExecuter");
            return;
        }

        // update current records page
        if (this.pageNumber != null) {
            TableConfig tableConfig = (TableConfig) cepTableView.getConfig();
            // The page is changed and the current result recomputed only on a real change, e.g.
            // current page 2 and requested 3 switches to page 3 via "showPageResults", while
            // requested 2 recomputes nothing. The cast above assumes the config is a TableConfig.
            if (tableConfig != null && model.getCurrentRecordsPage() != this.pageNumber) {
                model.setCurrentRecordsPage(this.pageNumber);
                model.updateCurrentResult("showPageResults", null, getUserContext());
            }
        }

        List<UISearchDataModelEventWrapper> dataEventsWrappers = null;
        // A missing response or diff leaves dataEventsWrappers null, so the table is returned with
        // no rows.
        SearchViewUIDataResponse uiDataResponse = SearchViewHelper.getUIDataResponse(request, getDataParams, false, null);
        if (uiDataResponse != null) {
            SearchViewUIDataStateDiff dataDiff = uiDataResponse.getDataDiff();
            if (dataDiff != null) {
                dataEventsWrappers = dataDiff.getDataEventsWrappers();
            }
        }

        // A null or empty wrapper list skips both the row count and the rows, but the empty table
        // is still placed in the panel below.
        if (CollectionUtils.isNotEmpty(dataEventsWrappers)) {
            TableMeta defaultTableMeta = new DefaultTableMeta();
            SearchResult searchResult = model.getSearchResult();
            if (searchResult != null) {
                SearchUITableDataModel tableDataModel = searchResult.getTableDataModel();
                if (tableDataModel != null) {
                    SearchResultDataModel resultModel = tableDataModel.getDataModel();
                    // The total row count is set only for complex-event result models, and it is
                    // the full event count, not the size of the current page. For other models,
                    // the table keeps the meta from its config.
                    if (resultModel instanceof SearchResultComplexEventsModel) {
                        SearchResultComplexEventsModel resultComplexEventsModel = (SearchResultComplexEventsModel) resultModel;
                        long eventsCount = resultComplexEventsModel.eventsCount();
                        defaultTableMeta.setTotalNumberOfRows(eventsCount);
                        cepTableView.setMeta(defaultTableMeta);
                    }
                }
            }

            for (UISearchDataModelEventWrapper uiSearchDataModelEventWrapper : dataEventsWrappers) {
                // Wrappers that are not CEP event wrappers produce no row.
                if (!(uiSearchDataModelEventWrapper instanceof UISearchDataModelCEPEventWrapper)) {
                    continue;
                }

                UISearchDataModelCEPEventWrapper dataTransactionEventWrapper = (UISearchDataModelCEPEventWrapper) uiSearchDataModelEventWrapper;
                TableRow cepTableRow = getTableDetailedRow(dataTransactionEventWrapper);

                // Rows are appended in the order of the diff's wrappers.
                cepTableView.addChildView(cepTableRow);
            }
        }
        // The panel replaces any previous result in res, even when the table has no rows.
        SearchZalmeRioViewPanel panel = new SearchZalmeRioViewPanel(cepTableView);
        res.setResult(panel);
    }

    /**
     * Builds the cells in a fixed order. The CEP view gets 4 cells: color, icon, details and
     * duration. The CEPDetails view gets 9 cells: color, icon, details, events count, start/end,
     * duration, type, groups and sources.
     */
    private TableRow getTableDetailedRow(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {

        TableRow cepTableRow = new TableRow();
        URLTrigger urlTrigger = null;

        boolean isDetailedCEP = ViewType.CEPDetails.equals(this.viewType);

        if (isDetailedCEP) {
            // The same trigger is put on the whole row and on the details cell; it is null if
            // building it failed.
            urlTrigger = buildURLTrigger(dataTransactionEventWrapper);
            cepTableRow.addTrigger(urlTrigger);
        }

        // One status color drives both the background of the first cell and the text color of the
        // duration cell.
        String statusColor = translateColorToStatusColor(dataTransactionEventWrapper.getDurationAverageDeltaColor());

        CellBGColorStyle bgColorStyle = new CellBGColorStyle(statusColor);
        // This cell holds no value, only the background color style.
        TableCell cell = new TableCell(null);
        cell.addPref(TABLE_HEADER_STYLE, bgColorStyle);
        cepTableRow.addCell(cell);

        cepTableRow.addCell(new TableCell(ICON_NAME));

        cell = new TableCell(buildDetailsCellValue(dataTransactionEventWrapper, isDetailedCEP));
        if (isDetailedCEP) {
            cell.addTrigger(urlTrigger);
        }
        cepTableRow.addCell(cell);

        if (isDetailedCEP) {
            cepTableRow.addCell(new TableCell(dataTransactionEventWrapper.getEventsCount()));
            cepTableRow.addCell(new TableCell(buildStartEndCellValue(dataTransactionEventWrapper)));
        }

        CellColorStyle colorStyle = new CellColorStyle(statusColor);
        cell = new TableCell(dataTransactionEventWrapper.getDurationStr());
        cell.addPref(TABLE_HEADER_STYLE, colorStyle);
        cepTableRow.addCell(cell);

        if (isDetailedCEP) {
            cepTableRow.addCell(new TableCell(dataTransactionEventWrapper.getType()));
            cepTableRow.addCell(new TableCell(buildGroupsCellValue(dataTransactionEventWrapper)));
            cepTableRow.addCell(new TableCell(buildSourcesCellValue(dataTransactionEventWrapper)));
        }
        return cepTableRow;
    }

    /**
     * Matching is case-sensitive: "red" maps to the high color, while "green", null and anything
     * else, e.g. "Red", map to the low color.
     */
    private String translateColorToStatusColor(String durationAverageDeltaColor) {
        if (durationAverageDeltaColor != null) {
            switch (durationAverageDeltaColor) {
                case "red":
                    return COLOR_STATUS_HIGH;
                case "green":
                default:
                    return COLOR_STATUS_LOW;
            }
        }
        return COLOR_STATUS_LOW;
    }

    /**
     * The body tells the simple-events request which page placeholder, source index and row id to
     * use. Any exception, such as a null event link or config, is logged and null is returned.
     */
    private URLTrigger buildURLTrigger(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("currentRecordsPage", XPLG_PAGE_NUMBER);
            body.put("sourceIndex", dataTransactionEventWrapper.getTransactionEventLink().getIndex());
            body.put("sourceRowId", dataTransactionEventWrapper.getRowId());
            // String.replace substitutes every occurrence of the search id placeholder.
            String url = SIMPLE_EVENTS_URL.replace(XPLG_SEARCH_ID, this.getDataParams.getConfig().getSearchId());
            return new URLTrigger(url, body, POST);
        } catch (Exception e) {
            log.error("Could not create url trigger for trix table", e);
            return null;
        }
    }

    /**
     * The CEP view puts the start time first because it has no start/end column, so it yields 3
     * values. CEPDetails yields only the name and IDs (2 values).
     */
    protected List<CellValue> buildDetailsCellValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper, boolean isDetailedCEP) {
        List<CellValue> cellValues = new ArrayList<>();
        if (!isDetailedCEP) {
            cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_TIME_START, dataTransactionEventWrapper.getTransactionDateStr()));
        }
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_DETAILS_NAME, dataTransactionEventWrapper.getName()));
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_DETAILS_IDS, dataTransactionEventWrapper.getKey().prettyPrint(true)));
        return cellValues;
    }

    /**
     * Pairs the start and end dates; the end label defaults to an empty string.
     */
    protected List<CellValue> buildStartEndCellValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        List<CellValue> cellValues = new ArrayList<>();
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_TIME_START, dataTransactionEventWrapper.getTransactionDateStr()));
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_TIME_END, dataTransactionEventWrapper.getEndDateStr()));
        return cellValues;
    }

    /**
     * One labeled value holding the wrapper's group ids.
     */
    protected List<CellValue> buildGroupsCellValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        List<CellValue> cellValues = new ArrayList<>();
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_GROUPS, dataTransactionEventWrapper.getGroupIds()));
        return cellValues;
    }

    /**
     * Two labeled values: log ids, then hosts.
     */
    protected List<CellValue> buildSourcesCellValue(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper) {
        List<CellValue> cellValues = new ArrayList<>();
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_SOURCES_LOGS, dataTransactionEventWrapper.getLogIds()));
        cellValues.add(new CellValue(TABLE_CELL_UI_LABEL_SOURCES_HOSTS, dataTransactionEventWrapper.getHosts()));
        return cellValues;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    public ViewType getViewType() {
        return viewType;
    }

    /**
     * EnumUtils.getEnum returns null for a null or unmatched name and matches case-sensitively,
     * e.g. "CEP" matches while "cep" gives null, after which updateUISearchModel does nothing.
     */
    public void setViewType(String viewType) {
        this.viewType = EnumUtils.getEnum(ViewType.class, viewType);
    }

    /**
     * Label and value pair; the cell-value builders return lists of these as cell content.
     */
    private static class CellValue {
        String name;
        Object value;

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
    }

    /**
     * Text color style attached to the duration cell under TABLE_HEADER_STYLE.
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
     * Background color style attached to the first, value-less cell of each row.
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

    public void setSourceIndex(Integer sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public Integer getSourceIndex() {
        return sourceIndex;
    }
}
