/*
 * Mutable holder for a column name plus two further string attributes, ftypes and type, each of
 * which can be filled by a constructor or by its setter.
 */
package zalmerio.middleware.bl.search.pojo;

public class ColumnInfo {

    protected String columnName;

    protected String ftypes;

    protected String type;

    public ColumnInfo() {}

    /**
     * Leaves type null, so callers that need it must use the three-argument form or call setType
     * afterwards.
     */
    public ColumnInfo(String columnName, String ftypes) {
        this.columnName = columnName;
        this.ftypes = ftypes;
    }

    public ColumnInfo(String columnName, String ftypes,String type) {
        this.columnName = columnName;
        this.ftypes = ftypes;
        this.type = type;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getFtypes() {
        return ftypes;
    }

    public void setFtypes(String ftypes) {
        this.ftypes = ftypes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
