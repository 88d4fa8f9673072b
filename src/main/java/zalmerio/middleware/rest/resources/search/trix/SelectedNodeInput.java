package zalmerio.middleware.rest.resources.search.trix;

/**
 * The CEP node the user selected: its type and value, sent as the request body or as the "type"
 * and "value" parameters.
 */
public class SelectedNodeInput {

    protected String type;

    protected String value;

    public SelectedNodeInput() {
    }

    public SelectedNodeInput(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
