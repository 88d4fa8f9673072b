/*
 * Pairs a column name with an ftypes string. The no-argument constructor leaves both null, the
 * other constructor sets both, and the protected fields let subclasses use them directly.
 */
package zalmerio.middleware.bl.search.pojo;

public class ColumnInfo {
    protected String columnName;
    protected String ftypes;

    public ColumnInfo() {
    }

    public ColumnInfo(String columnName, String ftypes) {
        this.columnName = columnName;
        this.ftypes = ftypes;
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
}
