/*
 * Collects what a widget's data response carries: a status with an error type and messages, one
 * data object and a list of data objects, timing values, the gadget ID, item-click and link
 * settings, chart tooltip and axis options, and an ordering JSON object. Every method is a plain
 * getter or setter except addErrorMessage, which appends to the current message list. Nothing here
 * ties status to the error fields, so a caller reporting an error must set status, errorType and
 * messages itself.
 */
package zalmerio.eye.site.widgets.data.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class WidgetDataResponse {
    /**
     * A new response starts as STATUS_OK, so it reports an error only after a caller sets
     * STATUS_ERROR.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    protected int status = STATUS_OK;
    /**
     * -1 means no error type, the same unset value UIDataResult.errorType starts with.
     */
    protected int errorType = -1;
    /**
     * This is a raw List filled through addErrorMessage. setErrorMessages stores the caller's list
     * itself, so later additions go into that list. If it is given null, later addErrorMessage
     * calls throw NullPointerException.
     */
    protected List errorMessages = new ArrayList();
    protected Object dataObject;
    protected long timestamp;
    /**
     * -1 means the time was never set, while timestamp has no such marker and starts at 0.
     */
    protected long startTime = -1;
    protected long endTime = -1;
    protected String gadgetId;
    protected GridValueWrapper generalLinkWrapper;
    protected boolean allowItemClick = false;

    /**
     * A fresh response sends these chart defaults unless a caller changes them: shared tooltip, no
     * formatter type (-1), no formatter text, no crosshairs, no x-axis label formatter, and
     * decimals allowed on the y axis.
     */
    protected boolean tooltipShared = true;
    protected int tooltipFormatterType = -1;
    protected String tooltipFormatter = null;
    protected boolean tooltipCrosshairs = false;
    protected String xAxisLabelsFormatter = null;
    protected boolean yAxisAllowDecimals = true;
	protected boolean isCombinedGadget = false;

    /**
     * Null unless a caller supplies an ordering. The object is stored by reference, so later
     * changes to it show through the response.
     */
    protected JSONObject orderByJSON = null;
    protected boolean writeToUserData = false;

    public JSONObject getOrderByJSON() {
        return orderByJSON;
    }

    public void setOrderByJSON(JSONObject orderByJSON) {
        this.orderByJSON = orderByJSON;
    }

    public boolean isCombinedGadget() {
        return isCombinedGadget;
    }

    public void setCombinedGadget(boolean isCombinedGadget) {
        this.isCombinedGadget = isCombinedGadget;
    }

    /**
     * This list sits beside the single dataObject, and nothing here keeps the two in step. It
     * starts empty, and setDataObjects replaces it with the given list itself.
     */
    protected ArrayList<Object> dataObjects = new ArrayList<Object>();

    /**
     * Returns the live list, so entries a caller adds here become part of the response.
     */
    public ArrayList<Object> getDataObjects() {
        return dataObjects;
    }

    public void setDataObjects(ArrayList<Object> dataObjects) {
        this.dataObjects = dataObjects;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public List getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List errorMessages) {
        this.errorMessages = errorMessages;
    }

    /**
     * Adds to whichever list is currently held, including one supplied through setErrorMessages.
     */
    public void addErrorMessage(String message) {
        this.errorMessages.add(message);
    }

    public Object getDataObject() {
        return dataObject;
    }

    public void setDataObject(Object dataObject) {
        this.dataObject = dataObject;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getGadgetId() {
        return gadgetId;
    }

    public void setGadgetId(String gadgetId) {
        this.gadgetId = gadgetId;
    }

    public GridValueWrapper getGeneralLinkWrapper() {
        return generalLinkWrapper;
    }

    public void setGeneralLinkWrapper(GridValueWrapper generalLinkWrapper) {
        this.generalLinkWrapper = generalLinkWrapper;
    }

    public boolean isAllowItemClick() {
        return allowItemClick;
    }

    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
    }

    public boolean isTooltipShared() {
        return tooltipShared;
    }

    public void setTooltipShared(boolean tooltipShared) {
        this.tooltipShared = tooltipShared;
    }

    public int getTooltipFormatterType() {
        return tooltipFormatterType;
    }

    public void setTooltipFormatterType(int tooltipFormatterType) {
        this.tooltipFormatterType = tooltipFormatterType;
    }

    public String getTooltipFormatter() {
        return tooltipFormatter;
    }

    public void setTooltipFormatter(String tooltipFormatter) {
        this.tooltipFormatter = tooltipFormatter;
    }

    public boolean isTooltipCrosshairs() {
        return tooltipCrosshairs;
    }

    public void setTooltipCrosshairs(boolean tooltipCrosshairs) {
        this.tooltipCrosshairs = tooltipCrosshairs;
    }

    public String getXAxisLabelsFormatter() {
        return xAxisLabelsFormatter;
    }

    public void setXAxisLabelsFormatter(String xAxisLabelsFormatter) {
        this.xAxisLabelsFormatter = xAxisLabelsFormatter;
    }

    public boolean isyAxisAllowDecimals() {
        return yAxisAllowDecimals;
    }

    public void setyAxisAllowDecimals(boolean yAxisAllowDecimals) {
        this.yAxisAllowDecimals = yAxisAllowDecimals;
    }

    public boolean isWriteToUserData() {
        return writeToUserData;
    }

    /**
     * Off by default, so user data is written only when a caller turns this on.
     */
    public void setWriteToUserData(boolean writeToUserData) {
        this.writeToUserData = writeToUserData;
    }
}
