/*
 * Serializable result holding the id of a newly created entity; the no-argument constructor leaves
 * newId null until setNewId is called.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;

public class NewEntityResponse implements Serializable{
	private static final long serialVersionUID = 6578060559621873962L;
	private String newId;
    public void setNewId(String newId){
        this.newId = newId;
    }

    /**
     * @return the newId
     */
    public String getNewId() {
        return newId;
    }

    
    public NewEntityResponse(){

    }

    public NewEntityResponse(String newId){
        this.newId = newId;
    }
}
