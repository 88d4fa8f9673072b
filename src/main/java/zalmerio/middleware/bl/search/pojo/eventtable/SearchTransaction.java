/*
 * Describes one transaction row: row id, start time, duration and color as strings, an event link,
 * an events action string and a TransactionDisplay. Unlike SearchEvent it does not implement
 * Serializable and has no constructor, so every field is null until its setter runs.
 */
package zalmerio.middleware.bl.search.pojo.eventtable;

import zalmerio.eye.search.ui.model.result.TransactionEventLink;

public class SearchTransaction {
    private String rowId;
    /**
     * Start time and duration are kept as strings, so any parsing or formatting is done by the
     * code that sets and reads them.
     */
    private String startTime;
    private String duration;
    private String avgColor;
    private TransactionEventLink transactionEventLink;
    private String eventsAction;
    private TransactionDisplay transactionDisplay;

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getAvgColor() {
        return avgColor;
    }

    public void setAvgColor(String avgColor) {
        this.avgColor = avgColor;
    }

    public TransactionEventLink getTransactionEventLink() {
        return transactionEventLink;
    }

    public void setTransactionEventLink(TransactionEventLink transactionEventLink) {
        this.transactionEventLink = transactionEventLink;
    }

    public String getEventsAction() {
        return eventsAction;
    }

    public void setEventsAction(String eventsAction) {
        this.eventsAction = eventsAction;
    }

    public TransactionDisplay getTransactionDisplay() {
        return transactionDisplay;
    }

    public void setTransactionDisplay(TransactionDisplay transactionDisplay) {
        this.transactionDisplay = transactionDisplay;
    }
}
