package zalmerio.eye.search.ui.state;

import java.io.Serializable;

/**
 * One analytic listed in the analytics panel: its type, key, name and weight (the risk of the
 * analytic, which chooses its color).
 */
public class SearchUIPlusAnalyticState implements Serializable{

    private static final long serialVersionUID = 1796605310582137432L;

    protected String type;
    protected String key;
    protected String name;
    protected short weight;

    public SearchUIPlusAnalyticState(){
    }

    public SearchUIPlusAnalyticState(String type, String key, String name, short weight){
        this.type = type;
        this.key = key;
        this.name = name;
        this.weight = weight;
    }

    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getKey(){
        return key;
    }

    public void setKey(String key){
        this.key = key;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public short getWeight(){
        return weight;
    }

    public void setWeight(short weight){
        this.weight = weight;
    }
}
