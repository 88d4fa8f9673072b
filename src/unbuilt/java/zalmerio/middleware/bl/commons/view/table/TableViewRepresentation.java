/*
 * Turns a list data model into a TableView. createTableView builds the view and derives colsInfo
 * from the headers, then updateDataFromModel walks the model's objects and adds one TableRow per
 * object. Getter methods are resolved by reflection from the first non-null object in initCols and
 * reused for the rows after it, so colsInfo, fieldsInfo and isColsInit are state that persists
 * between calls. Each row gets cells or row variables per column, an id, a type, a selected flag,
 * supported and double-click actions, and an optional values map. Headers must be set up before
 * rows are built, because no rows are added while colsInfo is null.
 */
package zalmerio.middleware.bl.commons.view.table;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.ActionHelper;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.ModelConfiguration;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ObjectFieldInfo;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypesRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class TableViewRepresentation extends AbstractViewRepresentation {
    protected static final TableCell EMPTY_CELL = new TableCell("");
    /**
     * Reset to false each time headers rebuild colsInfo, so the next model object triggers a fresh
     * reflection lookup.
     */
    protected boolean isColsInit = false;
    protected ColumnInfo[] colsInfo;
    /**
     * Slot 0 resolves the row id and slot 1 the row type; updateHeaders may replace slot 0 with
     * the id field name from the configuration.
     */
    protected ObjectFieldInfo[] fieldsInfo = new ObjectFieldInfo[]{new ObjectFieldInfo("id"), new ObjectFieldInfo("type")};
    /**
     * Extra per-row fields copied into the row's values map; these are set only from the model
     * configuration.
     */
    protected ObjectFieldInfo[] valuesInfo;
    /**
     * Explicitly set headers, which take precedence over the headers in the model configuration.
     */
    protected Header[] headers;
    protected String subType;

    @Override
    public ViewType getViewType() {
        return ViewType.Table;
    }

    /**
     * Rows are filled only when the headers produced colsInfo. The model is cast to ListDataModel,
     * so a model of another type ends in the catch, where the exception is logged and null is
     * returned instead of thrown.
     */
    @Override
    public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
        try {
            TableView view = createTableView();
            if (null != view && null != colsInfo) {
                updateDataFromModel(view, (ListDataModel) model, query);
            }
            return view;
        } catch (final Exception e) {
            log.error("Failed to build table view model representation", e);
        }
        return null;
    }

    /**
     * Adds one row per list element; a null model or a null list adds no rows and leaves the
     * view's action groups unchanged.
     */
    protected void updateDataFromModel(final TableView view, final ListDataModel dataModel, LoadingQuery query) throws Exception {
        if (null == dataModel) {
            return;
        }
        final List<Object> list = dataModel.getList();
        if (null != list) {
            final Set<String> selectedIds = dataModel.getSelectedIds();
            for (final Object obj : list) {
                // The lookup runs while isColsInit is false, normally on the first element, so
                // later elements are read with getters resolved against that element's class.
                if (!isColsInit) {
                    initCols(obj);
                }
                if (null != colsInfo) {
                    final TableRow row = new TableRow();
                    for (ColumnInfo info : colsInfo) {
                        if (info.method != null) {
                            // Columns flagged as row values go into the row's variables keyed by
                            // field name instead of becoming a cell.
                            if (!info.isRowValue) {
                                Object value = getObjectForMethod(obj, info.method);
                                // A null value becomes an empty-string cell, so each resolved
                                // column still adds a cell and cell order stays aligned with the
                                // header order.
                                TableCell cell = new TableCell(value == null ? "" : value);
                                if (null != info.objectFieldInfo) {
                                    updateFieldInfo(info.objectFieldInfo, obj);
                                    Map<String, Object> uiPrefs = getUiPrefsData(info.objectFieldInfo, obj);
                                    if (null != uiPrefs) {
                                        cell.setPrefs(uiPrefs);
                                    }
                                }
                                row.addCell(cell);
                            } else {
                                Object value = getObjectForMethod(obj, info.method);

                                Map<String, Object> map = row.getVariables();
                                map.put(info.fieldValue, value);
                            }
                        }
                    }
                    // The row id comes from slot 0. The row is marked selected when its id string
                    // is in the model's selected ids; for example, with selected ids {"7"} and an
                    // id getter returning Integer 7, the id becomes "7" and the row is selected.
                    if (fieldsInfo[0] != null && fieldsInfo[0].getMethod() != null) {
                        final Object value = getObjectForMethod(obj, fieldsInfo[0].getMethod());
                        if (null != value) {
                            final String id = value.toString();
                            if (null != selectedIds) {
                                if (selectedIds.contains(id)) {
                                    row.setSelected(true);
                                }
                            }
                            row.setId(id);
                        }
                    }
                    if (fieldsInfo[1] != null && fieldsInfo[1].getMethod() != null) {
                        final Object value = getObjectForMethod(obj, fieldsInfo[1].getMethod());
                        if (null != value) {
                            final String type = value.toString();
                            row.setType(type);
                        }
                    }
                    // Actions are resolved only for rows that have an id, because permission roles
                    // are looked up by that id.
                    if (row.getId() != null) {
                        SupportedActionTypesRequest supportedActionTypesRequest = new SupportedActionTypesRequest();
                        supportedActionTypesRequest.setDataModelType(row.getType());
                        supportedActionTypesRequest.setDataModelObject(obj);
                        supportedActionTypesRequest.setPermissionRoles(dataModel.getRolesById(row.getId()));

                        row.setSupportedActionTypes(getSupportedTypes(supportedActionTypesRequest));
                        row.setDoubleClickActionType(getDoubleClickAction(supportedActionTypesRequest));
                    }
                    // The values map is created on the first non-null value, so a row whose value
                    // fields are all null keeps no map at all.
                    if (null != valuesInfo) {
                        Map<String, Object> values = null;
                        updateFieldsInfos(valuesInfo, obj);
                        for (ObjectFieldInfo info : valuesInfo) {
                            if (null != info.getMethod()) {
                                final Object value2 = getObjectForMethod(obj, info.getMethod());
                                if (null != value2) {
                                    if (null == values) {
                                        values = new HashMap<String, Object>();
                                        row.setValues(values);
                                    }
                                    values.put(info.getKeyName(), value2);
                                }
                            }
                        }
                    }
                    view.addChildView(row);
                }
            }
            // After the rows are built, the model's action group is merged into the view group
            // with the same display name, or added as a new group when none matches.
            if (null != dataModel.getActionGroup()) {
                ActionGroup viewActionGroup = ActionHelper.getActionGroupByDisplayName(view.getTableActionResponses(), dataModel.getActionGroup().getDisplayName());
                if (null != viewActionGroup) {
                    ActionGroup mergedGroup = mergeActionGroups(viewActionGroup, dataModel.getActionGroup());
                    ActionHelper.updateActionGroup(view.getTableActionResponses(), mergedGroup);
                } else if (null != dataModel.getActionGroup()) {
                    view.addActionGroup(dataModel.getActionGroup());
                }
            }
        }
    }


    /**
     * Collects the field names of every column plus the id and type fields, resolves them in one
     * BEUtil call against the object, and stores each method on its ColumnInfo. A name with no
     * match leaves that column's method null, so the column is skipped for every row. The id and
     * type methods are replaced only when a match is found.
     */
    protected void initCols(final Object obj) {
        if (null == obj) {
            return;
        }
        // Set before the colsInfo check, so a null colsInfo still stops later elements from
        // retrying the lookup.
        isColsInit = true;
        if (null != colsInfo) {
            obj.getClass().getMethods();
            final List<String> list = new ArrayList<String>();
            for (ColumnInfo info : colsInfo) {
                final String name = info.fieldValue;
                list.add(name);
            }
            list.add(fieldsInfo[0].getFieldName());
            list.add(fieldsInfo[1].getFieldName());
            final Map<String, Method> map = BEUtil.getMethodsForFieldsNames(list, obj, true);
            for (ColumnInfo info :colsInfo){
                final String name = info.fieldValue;
                info.method = map.get(name);
            }

            if (null != map.get(fieldsInfo[0].getFieldName())) {
                fieldsInfo[0].setMethod(map.get(fieldsInfo[0].getFieldName()));
            }
            if (null != map.get(fieldsInfo[1].getFieldName())) {
                fieldsInfo[1].setMethod(map.get(fieldsInfo[1].getFieldName()));
            }
        }
    }

    protected String getIdFieldName() {
        return "id";
    }

    /*
     * Create the table view
     */
    protected TableView createTableView() throws Exception {
        TableView result = createDefaultTableView();
        if (null != subType) {
            result.setSubType(subType);
        }
        updateHeaders(result);
        updateActions(result);
        return result;
    }

    /*
     * Update the headers
     */
    protected void updateHeaders(TableView result) throws Exception {
        // With a model configuration key, headers come from setHeaders when given and from the
        // configuration otherwise, and the configuration may also override the id field and add
        // value fields. Without a key, only explicitly set headers are used.
        if (modelConfKey != null && modelConfKey.length() > 0) {
            ModelConfiguration modelConf = getModelConfiguration();
            if (null != modelConf) {
                Header[] headers = getHeaders() == null ? modelConf.getHeaders() : getHeaders();
                updateHeaders(result, headers);
                if (null != modelConf.getIdFieldName() && modelConf.getIdFieldName().length() > 0) {
                    // The new slot-0 info has no method until initCols resolves it against the
                    // next model object.
                    fieldsInfo[0] = new ObjectFieldInfo();
                    fieldsInfo[0].setFieldName(modelConf.getIdFieldName());
                }
                if (null != modelConf.getValues()) {
                    valuesInfo = getFieldsValues(modelConf.getValues());
                }
            }
        } else {
            if (null != headers) {

                updateHeaders(result, headers);
            }
        }
    }

    /**
     * Rebuilds colsInfo with one entry per header, in header order, which fixes the cell order of
     * every row. A header with a non-empty header type becomes a row variable. For example,
     * headers name and status, with a type only on status, give one cell per row plus a variable
     * named status.
     */
    protected void updateHeaders(TableView result, Header[] headers) throws Exception {
        if (null != headers) {
            result.setHeaders(headers);
            colsInfo = new ColumnInfo[headers.length];
            isColsInit = false;
            for (int i = 0; i < headers.length; i++) {
                colsInfo[i] = new ColumnInfo();
                colsInfo[i].fieldValue = headers[i].getFieldName();
                colsInfo[i].objectFieldInfo = getFiledInfo(headers[i]);
                if(headers[i].getHeaderType() != null && !headers[i].getHeaderType().isEmpty()){
                    colsInfo[i].isRowValue = true;
                }
            }
        }
    }

    protected TableView createDefaultTableView() {
        return new TableView();
    }

    /**
     * Per-column state: the field name to read, the getter resolved by initCols, whether the value
     * goes to row variables, and optional field info that supplies the cell's UI preferences.
     */
    public static class ColumnInfo {
        public String fieldValue;
        /**
         * Filled only by initCols; it stays null when no getter matched the field name.
         */
        Method method;
        public boolean isRowValue = false;
        public ObjectFieldInfo objectFieldInfo;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }
}
