package zalmerio.middleware.bl.manager.components.pojo;

/**
 * One application component of the navigation header: the key of its label, its name, and
 * whether it is shown last.
 */
public class ComponentsResponse {

    protected String label;
    protected String name;
    protected boolean last = false;

    public ComponentsResponse() {
    }

    public ComponentsResponse(String label, String name) {
        this.label = label;
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
