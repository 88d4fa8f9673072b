package zalmerio.middleware.bl.search.pojo.searchfilters;

import zalmerio.middleware.bl.search.pojo.enums.ColumnAction;
import zalmerio.middleware.bl.search.pojo.enums.ColumnType;

/**
 * Filter made of a column and the action applied to it (such as group by).
 */
public class SearchColumnFilter extends SearchFilter {

    private String columnName;

    private ColumnType columnType;

    private ColumnAction columnAction;

    /**
     * Id of the column function the action stands for
     */
    private String functionId;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    public void setColumnType(ColumnType columnType) {
        this.columnType = columnType;
    }

    public ColumnAction getColumnAction() {
        return columnAction;
    }

    public void setColumnAction(ColumnAction columnAction) {
        this.columnAction = columnAction;
    }

    public String getFunctionId() {
        return functionId;
    }

    public void setFunctionId(String functionId) {
        this.functionId = functionId;
    }
}
