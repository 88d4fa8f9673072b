/*
 * A table row whose cell values sit in an array indexed by the column positions of its meta.
 * Lookups by meta query resolve the column index, and fall back to extended event data when the
 * meta has no such column. Optional per-cell link wrappers and links are allocated lazily at the
 * data length. Rows can build keys by joining column values with underscores, and time-slot rows
 * can shift the date in their first column to another time zone.
 */
package zalmerio.eye.search.data.impl.table;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultEventMergedData;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchResultTableDataRow extends SearchDataModelEvent {

	private static final long serialVersionUID = -4750982160626874729L;
	/**
	 * Cell values in column order. This may be null, in which case getValueAt returns null for
	 * every index.
	 */
	protected Object[] data = null;
	protected GridValueWrapper[] linkWrappers = null;
	protected String[] cellLinks = null;
	protected String rowLink = null;
	protected GridValueWrapper timeLinkWrapper = null;
	protected boolean isTimeSlotData = false;
	protected SearchResultEventMergedData mergedData = null;


	/**
	 * Negative or out-of-range indexes return null instead of throwing.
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

	/**
	 * The array is allocated at the data length only on the first in-range call. Before data is
	 * set, or for an index beyond it, the link is dropped.
	 */
	public void addLinkWrapper(int index, GridValueWrapper link) {
		if (linkWrappers == null) {
			if (data != null && index < data.length) {
				linkWrappers = new GridValueWrapper[data.length];
			}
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
	 * CELL LINKS
	 */
	public void addCellLink(int index, String link) {
		// Same lazy allocation as link wrappers: sized to data, and created only by an in-range
		// index.
		if (cellLinks == null) {
			if (data != null && index < data.length) {
				cellLinks = new String[data.length];
			}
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
	 * Builds a new array of the old length in which the entry at position i moves to the index
	 * stored at position i. A target of -1, or any pair failing the bounds check below, drops the
	 * entry.
	 */
	public void updateLinkWrappersIndexes(int[] linkWarppersIndexes) {
		if (linkWarppersIndexes != null && linkWrappers != null) {
			int numberOfLinkWrapper = linkWrappers.length;
			GridValueWrapper[] newLinkWrappers = new GridValueWrapper[numberOfLinkWrapper];
			for (int i = 0; i < linkWarppersIndexes.length; i++) {
				int newIndex = linkWarppersIndexes[i];
				if (newIndex != -1) {
					int oldIndex = i;
					if (oldIndex >0 && oldIndex < numberOfLinkWrapper && newIndex > 0 && newIndex < numberOfLinkWrapper) {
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
		// A null meta and an unknown column are treated alike: the value is read from extended
		// event data by column name.
		int index = meta == null ? -1 : meta.getColumnIndexByMeta(metaQuery);
		if (index == -1) {
			return getExtEventData(metaQuery.getColumnName());
		}
		return getValueAt(index);
	}
	
	@Override
	public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		int index = meta == null ? -1 : meta.getColumnIndexByMeta(metaQuery);
		if (index == -1) {
			return isContainsExtEventData(metaQuery.getColumnName());
		}
		return true;
	}

	@Override
	public String getEventKey() {
		return getEventKey(null, null);
	}
	
	
	
	/**
	 * Builds a key only when the meta has no key column; otherwise it returns null. Non-function
	 * columns whose lower-cased name is not in categoryColumnsNames are joined with underscores,
	 * and empty strings are replaced by emptyValue when it is given. For example, cells "a", null
	 * and "" with emptyValue "-" give "a__-". Meta must be non-null, and data must be at least as
	 * long as the columns.
	 */
	public String getEventKey(Set<String> categoryColumnsNames, String emptyValue) {
		SearchDataMetaColumnInfo col = meta.getKeyColumn();
		if (col == null) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			if (cols != null) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cols.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
					boolean isKeyCol = !searchDataMetaColumnInfo.isFunctionColumn() &&
							(categoryColumnsNames == null || !categoryColumnsNames.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase()));
					if (isKeyCol) {
						Object obj = data[i];
						if (buffer.length() > 0) buffer.append("_");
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
	 * Counterpart of getEventKey: it joins only non-function columns whose lower-cased name is in
	 * the set, so names in the set must be lower case. A null set returns null. A key column in
	 * the meta does not prevent a result here.
	 */
	public String getCategoryKey(Set<String> categoryColumnsNames, String emptyValue) {
		if (categoryColumnsNames != null) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			if (cols != null) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cols.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
					boolean isKeyCol = !searchDataMetaColumnInfo.isFunctionColumn() &&
							(categoryColumnsNames != null && categoryColumnsNames.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase()));
					if (isKeyCol) {
						Object obj = data[i];
						if (buffer.length() > 0) buffer.append("_");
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
		// Only time-slot rows with at least two cells and two meta columns are adjusted, and only
		// when column 0 holds a string that its format parses to a Date.
		if (isTimeSlotData() && data != null && data.length > 1 && meta != null && meta.getColumnsCount() > 1) {
			Object obj = data[0];
			if (obj instanceof String) {
				String dateStr = (String) obj;
				SearchDataMetaColumnInfo columnInfo = meta.getColumnInfoAt(0);
				if (columnInfo != null) {
					SearchDataFormat format = columnInfo.getColumnFormat();
					if (format != null) {
						Object parsedObj = format.parse(dateStr);
						if (parsedObj instanceof Date) {
							Date d = (Date) parsedObj;
							time = d.getTime();
							// The parsed time is set first, then replaced by its adjusted
							// timestamp.
							time = adjustTimestampToTimeZone(requestTimeZone, currentTimeZone, time, cal, setToLocalTimezone);
							d.setTime(time);
							// write the shifted date back in the column's own format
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
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		if (meta != null && meta.getColumnsCount() > 0) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			for (int i = 0; i < cols.length; i++) {
				if (i > 0) buffer.append(" , ");
				// Produces text such as {host=a , count=3}. When data is not null, it must be at
				// least as long as the columns.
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

	@Override
	public SearchResultEventMergedData getMergedData() {
		return mergedData;
	}

	public void setMergedData(SearchResultEventMergedData mergedData) {
		this.mergedData = mergedData;
	}
	
	
	
}
