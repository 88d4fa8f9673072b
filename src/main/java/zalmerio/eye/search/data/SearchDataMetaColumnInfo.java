/*
 * Describes one search result column: its display name, optional real and link names, value type,
 * format and a set of role flags, plus meta queries that tie it to the query it came from. Names
 * resolve through a fallback chain of link name, then real name, then display name, which
 * getLinkableColumnName applies in full and getRealName and getMetaQuery apply in part. A column
 * can be built from a mask column, turned into a grid column, and shallow-cloned.
 */
package zalmerio.eye.search.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;

public class SearchDataMetaColumnInfo implements Serializable, Cloneable {
    protected static final Logger log = Logger.getLogger(SearchDataMetaColumnInfo.class);
    private static final long serialVersionUID = 8057434620395419601L;
    /**
     * Sentinel that setIgnoreLinkColumnName stores in linkableName and isIgnoreLinkColumnName
     * detects; because it is non-empty, getLinkableColumnName returns it unchanged.
     */
    public static final String LINK_NO_COLUMN_NAME = "XPLG_NO_COLUMN";

    /**
     * Values for columnType: createGridColumn singles out only the number type, and
     * convertMaskColumn produces string, number or date.
     */
    public static final String STRING_COLUMN_TYPE = "string";
    public static final String NUMBER_COLUMN_TYPE = "number";
    public static final String DATE_COLUMN_TYPE = "date";
    public static final String EVENTS_COLUMN_TYPE = "events";

    protected String columnName = "";
    /**
     * Null means there is no separate real name, so getRealName falls back to columnName and
     * hasRealName returns false.
     */
    protected String realName = null;
    protected String linkableName = null;
    protected String columnType = STRING_COLUMN_TYPE;
    protected SearchDataFormat columnFormat = null;

    /**
     * Only isFunctionColumn starts true; every other flag starts false.
     */
    protected boolean isFunctionColumn = true;
    protected boolean isGroupColumn = false;
    protected boolean isCategoryColumn = false;
    protected boolean isLinkable = false;
    protected boolean equalsColumn = false;

    /**
     * Passed unchanged to the grid column when no width has been set.
     */
    protected int columnWidth = -1;
    protected String columnCategory = null;
    protected String groupTypeKey = null;

    protected boolean isTimeColumn = false;
    protected boolean isStatisticsColumn = false;

    /**
     * Built lazily by getMetaQuery and left out of JSON output.
     */
    @JsonIgnore
    protected SearchDataMetaQuery metaQuery = null;

    protected List<SearchDataMetaQuery> extraColumnsMetaQueries = null;
    protected SearchDataMetaQuery sourceMetaQuery = null;

    public SearchDataMetaColumnInfo() {
    }

    /**
     * A null or empty format string leaves columnFormat null; a string that fails to parse is
     * logged and also leaves it null, so construction does not throw on a bad format.
     */
    public SearchDataMetaColumnInfo(String columnName, String columnType, String columnFormat) {
        this.columnName = columnName;
        this.columnType = columnType;
        if (columnFormat != null && columnFormat.length() > 0) {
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
     * Maps a mask column to a column description: null gives null, a NumberMask becomes number, a
     * DateMask becomes date and anything else becomes string. The format is always null and all
     * flags keep their defaults.
     */
    public static SearchDataMetaColumnInfo convertMaskColumn(MaskColumn col) {
        if (col == null)
            return null;
        SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo();
        result.setColumnName(col.getName());
        result.setColumnType(SearchDataMetaColumnInfo.STRING_COLUMN_TYPE);

        if (col instanceof NumberMask) {
            result.setColumnType(SearchDataMetaColumnInfo.NUMBER_COLUMN_TYPE);
        } else if (col instanceof DateMask) {
            result.setColumnType(SearchDataMetaColumnInfo.DATE_COLUMN_TYPE);
        }

        //TODO deal with formats
        result.setColumnFormat(null);
        return result;
    }

    public GridColumn createGridColumn() {
        // The comparison is exact and case-sensitive, so only "number" yields grid type 2, while
        // "Number", "date" or "string" yield 1.
        int type = 1;
        if (columnType.equals(SearchDataMetaColumnInfo.NUMBER_COLUMN_TYPE))
            type = 2;
        return GridTableHelper.createGridColumn(type, getColumnName(), getColumnWidth());
    }

    /**
     * The first call builds and caches a query on the lowercased real name; for example,
     * columnName "Host" with no real name gives "host". Later calls return that same object, so
     * renaming the column afterwards does not change it unless setMetaQuery replaces it.
     */
    @JsonIgnore
    public SearchDataMetaQuery getMetaQuery() {
        if (metaQuery == null) {
            metaQuery = new SearchDataMetaQuery();
            metaQuery.setColumnName(getRealName().toLowerCase());
        }
        return metaQuery;
    }

    /**
     * Unlike getMetaQuery, this builds a fresh query on every call and uses the display name
     * rather than the real name: columnName "Count" with realName "cnt" gives "count" here but
     * "cnt" from getMetaQuery.
     */
    @JsonIgnore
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

    @JsonIgnore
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

    /**
     * An empty but non-null realName is returned as it is here, whereas getLinkableColumnName
     * skips it.
     */
    public String getRealName() {
        return realName == null ? getColumnName() : realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public boolean hasRealName() {
        return realName != null;
    }

    /**
     * The order of preference is a non-empty linkableName, then a non-empty realName, then
     * columnName.
     */
    public String getLinkableColumnName() {
        if (linkableName != null && linkableName.length() > 0)
            return linkableName;
        if (realName == null || realName.length() == 0)
            return getColumnName();
        return realName;
    }

    public boolean isLinkable() {
        return isLinkable;
    }

    public boolean isIgnoreLinkColumnName() {
        return linkableName != null && linkableName.equals(LINK_NO_COLUMN_NAME);
    }

    /**
     * Overwrites any link name already set.
     */
    public void setIgnoreLinkColumnName() {
        this.linkableName = LINK_NO_COLUMN_NAME;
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

    /**
     * Shallow copy: the format, the meta queries and the extra-queries list are shared with the
     * original, including any metaQuery already cached by getMetaQuery. Null is returned only if
     * super.clone throws.
     */
    @Override
    public SearchDataMetaColumnInfo clone() {
        SearchDataMetaColumnInfo result = null;
        try {
            result = (SearchDataMetaColumnInfo) super.clone();
        } catch (Exception e) {/*ok*/}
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

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<SearchDataMetaQuery> getExtraColumnsMetaQueries() {
        return extraColumnsMetaQueries;
    }

    public void setExtraColumnsMetaQueries(List<SearchDataMetaQuery> extraColumnsMetaQueries) {
        this.extraColumnsMetaQueries = extraColumnsMetaQueries;
    }
}
