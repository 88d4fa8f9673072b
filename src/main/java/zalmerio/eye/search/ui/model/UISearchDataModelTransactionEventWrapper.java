/*
 * Holds the display-ready values for one transaction row on top of the event wrapper it extends:
 * preformatted strings for the date, durations and delta colour, the node name, paired view and
 * hide link data, and an image path. It also carries a TransactionEventLink and a
 * TransactionDisplay object and two numeric durations. Every member is a plain getter or setter
 * with no checks or conversion, so each value is exactly what the last setter call stored, and
 * null until set.
 */
package zalmerio.eye.search.ui.model;

import java.io.Serializable;

import zalmerio.eye.search.ui.model.result.TransactionEventLink;
import zalmerio.middleware.bl.search.pojo.eventtable.TransactionDisplay;

public class UISearchDataModelTransactionEventWrapper extends UISearchDataModelEventWrapper implements Serializable {
	/**
	 * A fixed value, so a change to this number makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -896464813596838238L;
	

	protected String transactionDisplayHtml;
	protected String transactionDateStr;
	protected String durationStr;
	protected String durationAverageStr;
	protected String durationAverageDeltaStr;
	protected String durationAverageDeltaColor;
	protected String transactionNodeName;
	/**
	 * The view group and the hide group each have three strings: a link, a mouse-actions string
	 * and a message. Each one is set on its own, so nothing keeps a group complete or matched to
	 * the other group.
	 */
	protected String viewEventsLink;
	protected String viewEventsMouseActionsString;
	protected String viewEventsMouseActionsStringMessage;
	protected String hideEventsLink;
	protected String hideEventsMouseActionsString;
	protected String hideEventsMouseActionsStringMessage;
	
	protected String transactionImagePath;
	

	/**
	 * These are object fields of a Serializable class, so serializing a wrapper fails with
	 * NotSerializableException if either holds an instance whose runtime class is not
	 * Serializable.
	 */
	protected TransactionEventLink transactionEventLink;
	protected TransactionDisplay transactionDisplay;

	/**
	 * Both start at -1L rather than 0, so a reader can tell a duration that was never set from a
	 * real duration of zero.
	 */
	protected long averageDuration = -1L;
	protected long maxDuration = -1L;

	public String getTransactionDisplayHtml() {
		return transactionDisplayHtml;
	}

	public void setTransactionDisplayHtml(String transactionDisplayHtml) {
		this.transactionDisplayHtml = transactionDisplayHtml;
	}

	public String getTransactionDateStr() {
		return transactionDateStr;
	}

	public void setTransactionDateStr(String transactionDateStr) {
		this.transactionDateStr = transactionDateStr;
	}

	public String getDurationStr() {
		return durationStr;
	}

	public void setDurationStr(String durationStr) {
		this.durationStr = durationStr;
	}

	public String getDurationAverageStr() {
		return durationAverageStr;
	}

	public void setDurationAverageStr(String durationAverageStr) {
		this.durationAverageStr = durationAverageStr;
	}
	
	public String getDurationAverageDeltaStr() {
		return durationAverageDeltaStr;
	}

	public void setDurationAverageDeltaStr(String durationAverageDeltaStr) {
		this.durationAverageDeltaStr = durationAverageDeltaStr;
	}

	public String getDurationAverageDeltaColor() {
		return durationAverageDeltaColor;
	}

	public void setDurationAverageDeltaColor(String durationAverageDeltaColor) {
		this.durationAverageDeltaColor = durationAverageDeltaColor;
	}

	public String getTransactionNodeName() {
		return transactionNodeName;
	}

	public void setTransactionNodeName(String transactionNodeName) {
		this.transactionNodeName = transactionNodeName;
	}

	public String getViewEventsLink() {
		return viewEventsLink;
	}

	public void setViewEventsLink(String viewEventsLink) {
		this.viewEventsLink = viewEventsLink;
	}

	public String getViewEventsMouseActionsString() {
		return viewEventsMouseActionsString;
	}

	public void setViewEventsMouseActionsString(
			String viewEventsMouseActionsString) {
		this.viewEventsMouseActionsString = viewEventsMouseActionsString;
	}

	public String getViewEventsMouseActionsStringMessage() {
		return viewEventsMouseActionsStringMessage;
	}

	public void setViewEventsMouseActionsStringMessage(
			String viewEventsMouseActionsStringMessage) {
		this.viewEventsMouseActionsStringMessage = viewEventsMouseActionsStringMessage;
	}

	public String getHideEventsLink() {
		return hideEventsLink;
	}

	public void setHideEventsLink(String hideEventsLink) {
		this.hideEventsLink = hideEventsLink;
	}

	public String getHideEventsMouseActionsString() {
		return hideEventsMouseActionsString;
	}

	public void setHideEventsMouseActionsString(
			String hideEventsMouseActionsString) {
		this.hideEventsMouseActionsString = hideEventsMouseActionsString;
	}

	public String getHideEventsMouseActionsStringMessage() {
		return hideEventsMouseActionsStringMessage;
	}

	public void setHideEventsMouseActionsStringMessage(
			String hideEventsMouseActionsStringMessage) {
		this.hideEventsMouseActionsStringMessage = hideEventsMouseActionsStringMessage;
	}

	public String getTransactionImagePath() {
		return transactionImagePath;
	}

	public void setTransactionImagePath(String transactionImagePath) {
		this.transactionImagePath = transactionImagePath;
	}

	public TransactionEventLink getTransactionEventLink() {
		return transactionEventLink;
	}

	public void setTransactionEventLink(TransactionEventLink transactionEventLink) {
		this.transactionEventLink = transactionEventLink;
	}

	public TransactionDisplay getTransactionDisplay() {
		return transactionDisplay;
	}

	public void setTransactionDisplay(TransactionDisplay transactionDisplay) {
		this.transactionDisplay = transactionDisplay;
	}
	
	public long getAverageDuration() {
		return averageDuration;
	}

	public void setAverageDuration(long averageDuration) {
		this.averageDuration = averageDuration;
	}
	
	public long getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(long maxDuration) {
		this.maxDuration = maxDuration;
	}


}
