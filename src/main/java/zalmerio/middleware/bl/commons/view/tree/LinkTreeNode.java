package zalmerio.middleware.bl.commons.view.tree;

/**
 * A breadcrumb link of a sliding tree view: the id of the tree node it leads to and the label
 * shown for it.
 */
public class LinkTreeNode {
    protected String id;
    protected String name;

    public LinkTreeNode() {
    }

    public LinkTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
