/*
 * Serializable holder pairing one search data model event with per-row table fields: row id,
 * parent row id, embedded flag, row class name, export flag, insert-after value and UI id.
 * SearchUITableDataModel reads getEvent to order streamed rows by time and to set their collapsed
 * state. The members other than adjustToTimeZone are plain getters and setters.
 */
package zalmerio.eye.search.ui.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import zalmerio.eye.search.data.SearchDataModelEvent;

public abstract class UISearchDataModelEventWrapper implements Serializable {
	private static final long serialVersionUID = 1044849710488549122L;

	/**
	 * Starts at -1 until setEventId is called.
	 */
	protected int eventId = -1;
	/**
	 * In a streamed page group this must be a SearchDataModelRecordEvent, because
	 * SearchUITableDataModel casts it when rebuilding the list.
	 */
	protected SearchDataModelEvent event;

	protected String rowId;
	protected boolean embeded;
	protected String parentRowId;
	protected String rowClassName;
	protected boolean isExportToPdf;

	protected String eventTr;

	protected String insertAfter;

	protected int uiId;

	public void adjustToTimeZone(TimeZone timeZone, Calendar cal) {
		if (timeZone != null && cal != null && event != null) {
		}
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public SearchDataModelEvent getEvent() {
		return event;
	}

	public void setEvent(SearchDataModelEvent event) {
		this.event = event;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public boolean isEmbeded() {
		return embeded;
	}

	public void setEmbeded(boolean embeded) {
		this.embeded = embeded;
	}

	public String getParentRowId() {
		return parentRowId;
	}

	public void setParentRowId(String parentRowId) {
		this.parentRowId = parentRowId;
	}

	public String getRowClassName() {
		return rowClassName;
	}

	public void setRowClassName(String rowClassName) {
		this.rowClassName = rowClassName;
	}

	public boolean isExportToPdf() {
		return isExportToPdf;
	}

	public void setExportToPdf(boolean isExportToPdf) {
		this.isExportToPdf = isExportToPdf;
	}

	public String getEventTr() {
		return eventTr;
	}

	public void setEventTr(String eventTr) {
		this.eventTr = eventTr;
	}

	public String getInsertAfter() {
		return insertAfter;
	}

	public void setInsertAfter(String insertAfter) {
		this.insertAfter = insertAfter;
	}

	public int getUiId() {
		return uiId;
	}

	public void setUiId(int uiId) {
		this.uiId = uiId;
	}
}
