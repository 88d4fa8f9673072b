package zalmerio.eye.search.ui.state;

/**
 * A selected analytic shown as a filter: its display name, analytics key and the type of the
 * function applied to it.
 */
public class SearchUIPlusAnalyticFilterState extends SearchUIPlusFilterState{

    private static final long serialVersionUID = 4650384426130922961L;

    protected String name;
    protected String analyticsKey;
    protected int functionType;

    public SearchUIPlusAnalyticFilterState(){
    }

    public SearchUIPlusAnalyticFilterState(String name, String analyticsKey, int functionType){
        this.name = name;
        this.analyticsKey = analyticsKey;
        this.functionType = functionType;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getAnalyticsKey(){
        return analyticsKey;
    }

    public void setAnalyticsKey(String analyticsKey){
        this.analyticsKey = analyticsKey;
    }

    public int getFunctionType(){
        return functionType;
    }

    public void setFunctionType(int functionType){
        this.functionType = functionType;
    }
}
