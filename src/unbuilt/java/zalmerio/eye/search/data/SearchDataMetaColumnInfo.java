/*
 * Describes one result column: its display name, an optional real name used for data lookup, a
 * type string, an optional format, and flags for function, group, category, link, time and
 * statistics roles. Events read a column's value through getMetaQuery, which is built lazily from
 * the real name, while getOutputMetaQuery targets the display name instead. Columns can be built
 * from mask definitions with convertMaskColumn or turned into grid columns with createGridColumn,
 * where only the "number" type changes the grid type.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;

public class SearchDataMetaColumnInfo implements Serializable, Cloneable {
	protected static final Logger log = Logger.getLogger(SearchDataMetaColumnInfo.class);

	private static final long serialVersionUID = 8057434620395419601L;	

	/**
	 * Sentinel stored in linkableName by setIgnoreLinkColumnName and detected by
	 * isIgnoreLinkColumnName.
	 */
	public static final String LINK_NO_COLUMN_NAME = "XPLG_NO_COLUMN";

	public static final String STRING_COLUMN_TYPE = "string";
	public static final String NUMBER_COLUMN_TYPE = "number";
	public static final String EVENTS_COLUMN_TYPE = "events";	
	
	protected String columnName = "";
	protected String realName = null;
	protected String linkableName = null;
	protected String columnType = STRING_COLUMN_TYPE;
	protected SearchDataFormat columnFormat = null;
	/**
	 * Defaults to true; SearchDataModelEvent.getEventKey builds a key only from columns where this
	 * is false.
	 */
	protected boolean isFunctionColumn = true;
	protected boolean isGroupColumn = false;
	protected boolean isCategoryColumn = false;
	protected boolean isLinkable = false;
	protected boolean equalsColumn = false;
	/**
	 * -1 means no width was set and is passed as is to the grid helper.
	 */
	protected int columnWidth = -1;
	protected String columnCategory = null;
	protected String groupTypeKey = null;
	protected boolean isTimeColumn = false;
	protected boolean isStatisticsColumn = false;
	
	/**
	 * Cache filled on the first getMetaQuery call and otherwise replaced only through
	 * setMetaQuery.
	 */
	protected SearchDataMetaQuery metaQuery = null;
	protected SearchDataMetaQuery sourceMetaQuery = null;
	
	
	public SearchDataMetaColumnInfo() {
	}	
	
	/**
	 * A null or empty format string leaves columnFormat null; if parsing throws an exception, it
	 * is logged and the format also stays null, so an invalid format does not stop construction.
	 */
	public SearchDataMetaColumnInfo(String columnName, String columnType, String columnFormat) {
		this.columnName = columnName;
		this.columnType = columnType;
		if(columnFormat != null && columnFormat.length() > 0) {
			try {
				this.columnFormat = SearchDataFormat.createSearchDataFormat(columnFormat);
			} catch (Exception e) {
				log.error("Failed to create column format " + columnFormat, e);
			}
		}
	}
	
	
	public SearchDataMetaColumnInfo(String columnName, String columnType, SearchDataFormat columnFormat) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.columnFormat = columnFormat;
	}
	
	
	public String getColumnName() {
		return columnName;
	}
	
	
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	
	public String getColumnType() {
		return columnType;
	}
	
	
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}
	
	
	public SearchDataFormat getColumnFormat() {
		return columnFormat;
	}
	
	
	public void setColumnFormat(SearchDataFormat columnFormat) {
		this.columnFormat = columnFormat;
	}
	
	
	/**
	 * Null input gives null; a NumberMask becomes a "number" column and every other mask a
	 * "string" column, in both cases without a format.
	 */
	public static SearchDataMetaColumnInfo convertMaskColumn(MaskColumn col) {
		if(col == null)
			return null;
		
		SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo();
		result.setColumnName(col.getName());
		result.setColumnType(STRING_COLUMN_TYPE);
		if(col instanceof NumberMask)
			result.setColumnType(NUMBER_COLUMN_TYPE);
		result.setColumnFormat(null);		
		return result;
	}
	
	
	public GridColumn createGridColumn() {
		// grid column type: 1 = string, 2 = number
		int type = 1;
		if(columnType.equals(NUMBER_COLUMN_TYPE))
			type = 2;
		return GridTableHelper.createGridColumn(type, getColumnName(), getColumnWidth());
	}
	
	
	public SearchDataMetaQuery getMetaQuery() {
		// The query is created once from the lowercased real name, e.g. real name "HostName" gives
		// column "hostname"; a later setRealName or setColumnName does not update the cached
		// query.
		if(metaQuery == null) {
			metaQuery = new SearchDataMetaQuery();
			metaQuery.setColumnName(getRealName().toLowerCase());
		}
		return metaQuery;
	}	
	
	
	/**
	 * Unlike getMetaQuery, builds a new uncached query on every call from the lowercased display
	 * name rather than the real name.
	 */
	public SearchDataMetaQuery getOutputMetaQuery() {
		SearchDataMetaQuery metaQuery = new SearchDataMetaQuery();
		metaQuery.setColumnName(getColumnName().toLowerCase());
		return metaQuery;
	}		

	public boolean isFunctionColumn() {
		return isFunctionColumn;
	}

	public void setFunctionColumn(boolean isFunctionColumn) {
		this.isFunctionColumn = isFunctionColumn;
	}


	public int getColumnWidth() {
		return columnWidth;
	}


	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}


	public SearchDataMetaQuery getSourceMetaQuery() {
		return sourceMetaQuery;
	}


	public void setSourceMetaQuery(SearchDataMetaQuery sourceMetaQuery) {
		this.sourceMetaQuery = sourceMetaQuery;
	}


	public String getColumnCategory() {
		return columnCategory;
	}


	public void setColumnCategory(String columnCategory) {
		this.columnCategory = columnCategory;
	}


	public String getGroupTypeKey() {
		return groupTypeKey;
	}


	public void setGroupTypeKey(String groupTypeKey) {
		this.groupTypeKey = groupTypeKey;
	}


	public boolean isGroupColumn() {
		return isGroupColumn;
	}


	public void setGroupColumn(boolean isGroupColumn) {
		this.isGroupColumn = isGroupColumn;
	}


	public String getRealName() {
		// Only null falls back to columnName; an empty realName is returned as is, unlike in
		// getLinkableColumnName.
		return realName == null ? getColumnName() : realName;
	}


	public void setRealName(String realName) {
		this.realName = realName;
	}
	
	
	public String getLinkableColumnName() {
		// Priority is a non-empty linkableName, then a non-empty realName, then columnName; e.g.
		// linkableName "" and realName "src" gives "src". A linkableName holding
		// LINK_NO_COLUMN_NAME is returned as is.
		if(linkableName != null && linkableName.length() > 0)
			return linkableName;
		return realName == null || realName.length() == 0 ? getColumnName() : realName;
	}
	

	public boolean isLinkable() {
		return isLinkable;
	}
	
	
	public boolean isIgnoreLinkColumnName() {
		return (linkableName != null && linkableName.equals(LINK_NO_COLUMN_NAME));		
	}
	
	
	public void setIgnoreLinkColumnName() {
		// Overwrites any linkable name; calling setLinkableName afterwards clears the ignore
		// state.
		linkableName = LINK_NO_COLUMN_NAME;
	}


	public void setLinkable(boolean isLinkable) {
		this.isLinkable = isLinkable;
	}


	public boolean isEqualsColumn() {
		return equalsColumn;
	}


	public void setEqualsColumn(boolean equalsColumn) {
		this.equalsColumn = equalsColumn;
	}	
	
	
	public boolean isTimeColumn() {
		return isTimeColumn;
	}


	public void setTimeColumn(boolean isTimeColumn) {
		this.isTimeColumn = isTimeColumn;
	}

	
	public void setMetaQuery(SearchDataMetaQuery metaQuery) {
		this.metaQuery = metaQuery;		
	}
	
	
	@Override
	public SearchDataMetaColumnInfo clone() {
		SearchDataMetaColumnInfo result = null;		
		try {
			// Object.clone copies fields shallowly, so the copy shares metaQuery, sourceMetaQuery
			// and columnFormat with this column; if cloning throws, null is returned.
			result = (SearchDataMetaColumnInfo)super.clone();
		} catch (Exception e) { }
	    return result;
	}


	public boolean isCategoryColumn() {
		return isCategoryColumn;
	}


	public void setCategoryColumn(boolean isCategoryColumn) {
		this.isCategoryColumn = isCategoryColumn;
	}


	public String getLinkableName() {
		return linkableName;
	}


	public void setLinkableName(String linkableName) {
		this.linkableName = linkableName;
	}


	public boolean isStatisticsColumn() {
		return isStatisticsColumn;
	}


	public void setStatisticsColumn(boolean statisticsColumn) {
		isStatisticsColumn = statisticsColumn;
	}

}
