package zalmerio.eye.search.shredder.models;

import java.io.Serializable;

/**
 * Status for search model - if there are new data in repository comparing to model and if the data can be searched without engine.
 */
public class ExternalSearchDataModelStatus implements Serializable {

    private static final long serialVersionUID = 6315258244601010648L;

    /**
     * Null until set; the no-argument constructor leaves it unset, so readers must handle the case
     * with no action.
     */
    protected ExternalSearchDataModelStatusAction action = null;

    public ExternalSearchDataModelStatus() {}

    public ExternalSearchDataModelStatus(ExternalSearchDataModelStatusAction action) {
        this.action = action;
    }

    public ExternalSearchDataModelStatusAction getAction() {
        return action;
    }

    public void setAction(ExternalSearchDataModelStatusAction action) {
        this.action = action;
    }
}
