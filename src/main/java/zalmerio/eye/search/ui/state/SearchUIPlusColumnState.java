package zalmerio.eye.search.ui.state;

import java.io.Serializable;

/**
 * One column listed in the columns panel: its type and name.
 */
public class SearchUIPlusColumnState implements Serializable{

    private static final long serialVersionUID = -5218164322390971183L;

    protected String type;
    protected String name;

    public SearchUIPlusColumnState(){
    }

    public SearchUIPlusColumnState(String type, String name){
        this.type = type;
        this.name = name;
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
}
