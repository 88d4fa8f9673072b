package zalmerio.eye.search.context.cep;

import zalmerio.eye.search.context.SearchUIInputContext;

/**
 * The CEP node selected as a drill-down filter: its value, and the type of node it is.
 */
public class SearchUIInputSelectedCEPNodeContext extends SearchUIInputContext<String> {

    protected String type;

    public SearchUIInputSelectedCEPNodeContext() {
    }

    public SearchUIInputSelectedCEPNodeContext(String id, String value, String type) {
        super(id, value);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
