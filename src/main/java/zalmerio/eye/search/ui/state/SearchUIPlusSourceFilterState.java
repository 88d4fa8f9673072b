package zalmerio.eye.search.ui.state;

/**
 * A selected source shown as a filter: its display name, source type, type and id.
 */
public class SearchUIPlusSourceFilterState extends SearchUIPlusFilterState{

    private static final long serialVersionUID = -1493871410836263530L;

    protected String name;
    protected int sourceType;
    protected String type;
    protected String id;

    public SearchUIPlusSourceFilterState(){
    }

    public SearchUIPlusSourceFilterState(String name, int sourceType, String type, String id){
        this.name = name;
        this.sourceType = sourceType;
        this.type = type;
        this.id = id;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public int getSourceType(){
        return sourceType;
    }

    public void setSourceType(int sourceType){
        this.sourceType = sourceType;
    }

    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getId(){
        return id;
    }

    public void setId(String id){
        this.id = id;
    }
}
