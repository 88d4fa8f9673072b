/*
 * Holds an event whose values sit in an array indexed by column position. Each lookup first
 * resolves a column index through the inherited meta and falls back to extension event data when
 * no column matches. The event can also carry a table model of rows, whose times can be set to the
 * event's own time.
 */
package zalmerio.eye.search.data.impl.overtime;

import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataModelSlotEvent extends SearchDataModelEvent {

    private static final long serialVersionUID = 6801221699858748537L;

    protected Object data[] = null;

    protected SearchResultTableDataModel rowsModel = null;

    /**
     * Any index outside 0..length-1, or a null array, yields null instead of an exception.
     */
    public Object getValueAt(int colIndex) {
        return data != null && colIndex >= 0 && colIndex < data.length ? data[colIndex] : null;
    }

    public Object[] getRealData() {
        return data;
    }

    public void setData(Object[] data) {
        this.data = data;
    }

    @Override
    public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
        // A null meta gives index -1, so the lookup goes straight to the extension data keyed by
        // column name.
        int index = meta == null ? -1 : meta.getColumnIndexByMeta(metaQuery);
        if (index == -1) {
            return getExtEventData(metaQuery.getColumnName());
        } else {
            return getValueAt(index);
        }
    }


    @Override
    public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
        int index = meta == null ? -1 : meta.getColumnIndexByMeta(metaQuery);
        if (index == -1) {
            return isContainsExtEventData(metaQuery.getColumnName());
        } else {
            return true;
        }
    }

    public SearchResultTableDataModel getRowsModel() {
        return rowsModel;
    }

    public void setRowsModel(SearchResultTableDataModel rowsModel) {
        this.rowsModel = rowsModel;
    }

    /**
     * Every row in the model must be a SearchResultTableDataRow, because the cast would fail
     * otherwise. No rows model means nothing happens.
     */
    public void updateRowsDataTime() {
        if (rowsModel != null) {
            List list = rowsModel.getRows();
            for (int i = 0; i < list.size(); i++) {
                SearchResultTableDataRow row = (SearchResultTableDataRow) list.get(i);
                row.setTime(getTime());
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Only rowsModel is given its own clone here, so edits to the clone's rows leave the
        // original untouched. The data array reference stays as super.clone left it.
        SearchDataModelSlotEvent result = (SearchDataModelSlotEvent) super.clone();
        if (result != null && rowsModel != null) {
            result.rowsModel = (SearchResultTableDataModel) rowsModel.clone();
        }
        return result;
    }
}
