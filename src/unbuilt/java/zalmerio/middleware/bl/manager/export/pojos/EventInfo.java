/*
 * Identifies one event by its row id, as listed in ExportEventsParams.
 */
package zalmerio.middleware.bl.manager.export.pojos;

public class EventInfo {

    protected String rowId;

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }
}
