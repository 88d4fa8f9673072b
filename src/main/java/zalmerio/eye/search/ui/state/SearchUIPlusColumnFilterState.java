package zalmerio.eye.search.ui.state;

/**
 * A selected column shown as a filter: its display name, column type, column name and the id of
 * the function applied to it.
 */
public class SearchUIPlusColumnFilterState extends SearchUIPlusFilterState{

    private static final long serialVersionUID = 2291458370157836022L;

    protected String name;
    protected String columnType;
    protected String columnName;
    protected String functionId;

    public SearchUIPlusColumnFilterState(){
    }

    public SearchUIPlusColumnFilterState(String name, String columnType, String columnName, String functionId){
        this.name = name;
        this.columnType = columnType;
        this.columnName = columnName;
        this.functionId = functionId;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getColumnType(){
        return columnType;
    }

    public void setColumnType(String columnType){
        this.columnType = columnType;
    }

    public String getColumnName(){
        return columnName;
    }

    public void setColumnName(String columnName){
        this.columnName = columnName;
    }

    public String getFunctionId(){
        return functionId;
    }

    public void setFunctionId(String functionId){
        this.functionId = functionId;
    }
}
