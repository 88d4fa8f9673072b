/*
 * Holds one table row of search results as an array of cell values, read through the column
 * metadata inherited from the event base class. Optional per-cell link wrappers and link strings
 * are kept in arrays parallel to the data and allocated lazily, so data must be set before links
 * are added. Rows can also build string keys from their non-function columns, split by a set of
 * category column names. When flagged as time-slot data, a row can rewrite the date text in its
 * first cell for another time zone.
 */
package zalmerio.eye.search.data.impl.table;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchResultTableDataRow extends SearchDataModelEvent {
	
	private static final long serialVersionUID = -4750982160626874729L;
	
	/**
	 * Cell values by column position; this may be null, in which case lookups return null.
	 */
	protected Object[] data = null;
	
	protected GridValueWrapper[] linkWrappers = null;
	
	protected String[] cellLinks = null;
	
	protected String rowLink = null;
	
	protected GridValueWrapper timeLinkWrapper = null;
	
	protected boolean isTimeSlotData = false;

	public Object getValueAt(int colIndex) {
		return ((data == null || colIndex < 0 || colIndex >= data.length) ? null : data[colIndex]);
	}
	
	public Object[] getRealData() {
		return data;
	}

	public void setData(Object[] data) {
		this.data = data;
	}
	
	/**
	 * The wrapper array is created on first use with the data's length, and only when data is
	 * already set and the index is below its length; otherwise the call has no effect.
	 */
	public void addLinkWrapper(int index, GridValueWrapper link) {
		if (linkWrappers == null && data != null && index < data.length) {
			linkWrappers = new GridValueWrapper[data.length];
		}
		if (linkWrappers != null && index < linkWrappers.length) {
			linkWrappers[index] = link;
		}
	}
	
	public GridValueWrapper getLinkWrapperAt(int index) {
		if (linkWrappers != null && index >= 0 && index <= linkWrappers.length - 1) {
			return linkWrappers[index];
		}
		return null;
	}
	
	/**
	 * Same lazy allocation as addLinkWrapper, for plain link strings.
	 */
	public void addCellLink(int index, String link) {
		if (cellLinks == null && data != null && index < data.length) {
			cellLinks = new String[data.length];
		}
		if (cellLinks != null && index < cellLinks.length) {
			cellLinks[index] = link;
		}
	}
	
	public String getCellLinkAt(int index) {
		if (cellLinks != null && index >= 0 && index <= cellLinks.length - 1) {
			return cellLinks[index];
		}
		return null;
	}

	public String getRowLink() {
		return rowLink;
	}

	public void setRowLink(String rowLink) {
		this.rowLink = rowLink;
	}

	public String[] getCellLinks() {
		return cellLinks;
	}

	public void setCellLinks(String[] cellLinks) {
		this.cellLinks = cellLinks;
	}
	
	/**
	 * Entry i of the argument is the new position for the wrapper now at position i, and -1 drops
	 * it. Only moves whose old and new positions are both above zero and within the array are
	 * copied; every other slot of the new array stays null.
	 */
	public void updateLinkWrappersIndexes(int[] linkWarppersIndexes) {
		if (linkWarppersIndexes != null && linkWrappers != null) {
			int numberOfLinkWrapper = linkWrappers.length;
			GridValueWrapper[] newLinkWrappers = new GridValueWrapper[numberOfLinkWrapper];
			for (int i = 0; i < linkWarppersIndexes.length; i++) {
				int newIndex = linkWarppersIndexes[i];
				if (newIndex != -1) {
					int oldIndex = i;
					if (oldIndex > 0 && oldIndex < numberOfLinkWrapper
							&& newIndex > 0 && newIndex < numberOfLinkWrapper) {
						newLinkWrappers[newIndex] = linkWrappers[oldIndex];
					}
				}
			}
			setLinkWrappers(newLinkWrappers);
		}
	}

	public GridValueWrapper getTimeLinkWrapper() {
		return timeLinkWrapper;
	}

	public void setTimeLinkWrapper(GridValueWrapper timeLinkWrapper) {
		this.timeLinkWrapper = timeLinkWrapper;
	}
	
	@Override
	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		// A column missing from the metadata, or no metadata at all, falls back to extension data
		// looked up by column name.
		int index = (meta == null) ? -1 : meta.getColumnIndexByMeta(metaQuery);

		if (index == -1) {
			return getExtEventData(metaQuery.getColumnName());
		} else {
			return getValueAt(index);
		}
	}
	
	@Override
	public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		int index = (meta == null) ? -1 : meta.getColumnIndexByMeta(metaQuery);

		if (index == -1) {
			return isContainsExtEventData(metaQuery.getColumnName());
		} else {
			return true;
		}
	}
	
	@Override
	public String getEventKey() {
		return getEventKey(null, null);
	}

	/**
	 * Joins, with underscores, the values of every non-function column whose lower-cased name is
	 * not in categoryColumnsNames. A null value still adds its separator, and empty strings become
	 * emptyValue when one is given. Example: cells "web1" and "" with emptyValue "none" give
	 * "web1_none". A key is built only when the metadata names no key column; otherwise null is
	 * returned.
	 */
	public String getEventKey(Set<String> categoryColumnsNames, String emptyValue) {
		SearchDataMetaColumnInfo col = meta.getKeyColumn();
		if (col == null) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			if (cols != null) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cols.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
					boolean isKeyCol = (!searchDataMetaColumnInfo.isFunctionColumn() && ((categoryColumnsNames == null || !categoryColumnsNames.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase()))));
					if (isKeyCol) {
						Object obj = data[i];
						if (buffer.length() > 0) {
							buffer.append("_");
						}
						if (obj != null) {
							if (emptyValue != null && obj instanceof String && obj.toString().length() == 0) {
								obj = emptyValue;
							}
							buffer.append(obj);
						}
					}
				}
				return buffer.toString();
			}
		}
		
		return null;
	}
	
	/**
	 * Counterpart of getEventKey that joins only the non-function columns whose lower-cased names
	 * are in categoryColumnsNames, with the same separator and empty-value rules; a null set gives
	 * null.
	 */
	public String getCategoryKey(Set<String> categoryColumnsNames, String emptyValue) {
		if (categoryColumnsNames != null) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			if (cols != null) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cols.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
					boolean isKeyCol = (!searchDataMetaColumnInfo.isFunctionColumn() && (categoryColumnsNames != null && categoryColumnsNames.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase())));
					if (isKeyCol) {
						Object obj = data[i];
						if (buffer.length() > 0) {
							buffer.append("_");
						}
						if (obj != null) {
							if (emptyValue != null && obj instanceof String && obj.toString().length() == 0) {
								obj = emptyValue;
							}
							buffer.append(obj);
						}
					}
				}
				return buffer.toString();
			}
		}
		
		return null;
	}
	
	@Override
	public void adjustToTimeZone(TimeZone requestTimeZone, TimeZone currentTimeZone, Calendar cal, boolean setToLocalTimezone) {
		// Requires the time-slot flag, at least two cells and at least two metadata columns; the
		// first cell is treated as the slot's date text.
		if (isTimeSlotData()
				&& data != null && data.length > 1
				&& meta != null && meta.getColumnsCount() > 1) {
			Object obj = data[0];
			if (obj instanceof String) {
				String dateStr = (String)obj;
				SearchDataMetaColumnInfo columnInfo = meta.getColumnInfoAt(0);
				if (columnInfo != null) {
					SearchDataFormat format = columnInfo.getColumnFormat();
					if (format != null) {
						// The column's own format both parses and rewrites the text, so the cell
						// keeps its display pattern after the shift.
						Object parsedObj = format.parse(dateStr);
						if (parsedObj instanceof Date) {
							Date d = (Date)parsedObj;
							time = d.getTime();
							// The adjusted value is computed from the parsed date and overwrites
							// both the time field and the cell.
							time = adjustTimestampToTimeZone(requestTimeZone, currentTimeZone, time, cal, setToLocalTimezone);
							d.setTime(time);
							Object reparsedObj = format.format(d, null);
							data[0] = reparsedObj;
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		// Prints name=value pairs in metadata column order, with empty values when data is null.
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		if (meta != null && meta.getColumnsCount() > 0) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			for (int i = 0; i < cols.length; i++) {
				if (i > 0) {
					buffer.append(" , ");
				}
				buffer.append(cols[i].getColumnName() + "=" + (data == null ? "" : data[i]));
			}
		}
		buffer.append("}");

		return buffer.toString();
	}

	public GridValueWrapper[] getLinkWrappers() {
		return linkWrappers;
	}

	public void setLinkWrappers(GridValueWrapper[] linkWrappers) {
		this.linkWrappers = linkWrappers;
	}

	public boolean isTimeSlotData() {
		return isTimeSlotData;
	}

	public void setTimeSlotData(boolean isTimeSlotData) {
		this.isTimeSlotData = isTimeSlotData;
	}
}
