package zalmerio.eye.search.ui.state;

/**
 * A selected query shown as a filter: its type, display name, key and the type of the function
 * applied to it.
 */
public class SearchUIPlusQueryFilterState extends SearchUIPlusFilterState{

    private static final long serialVersionUID = -7760232185431047275L;

    protected String type;
    protected String name;
    protected String key;
    protected int functionType;

    public SearchUIPlusQueryFilterState(){
    }

    public SearchUIPlusQueryFilterState(String type, String name, String key, int functionType){
        this.type = type;
        this.name = name;
        this.key = key;
        this.functionType = functionType;
    }

    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getKey(){
        return key;
    }

    public void setKey(String key){
        this.key = key;
    }

    public int getFunctionType(){
        return functionType;
    }

    public void setFunctionType(int functionType){
        this.functionType = functionType;
    }
}
