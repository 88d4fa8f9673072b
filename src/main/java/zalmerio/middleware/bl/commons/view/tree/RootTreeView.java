/*
 * A tree view whose id is set to the fixed value root by both constructors, and which also holds a
 * list of link nodes that callers fill.
 */
package zalmerio.middleware.bl.commons.view.tree;

import java.util.List;

public class RootTreeView extends TreeView {
    
    public static final String ROOT_ID = "root";

    /**
     * SlidingTreeViewRepresentation fills this with one link per collapsed single-child level, or
     * a lone root link.
     */
    protected List<LinkTreeNode> linksNodes;

    public RootTreeView() {
        super();
        updateRootName();
    }

    public RootTreeView(DataTreeView data, List<TreeView> children) {
        super(data, children);
        updateRootName();
    }

    protected void updateRootName() {
        setId(ROOT_ID);
    }

    public List<LinkTreeNode> getLinksNodes() {
        return linksNodes;
    }

    public void setLinksNodes(List<LinkTreeNode> linksNodes) {
        this.linksNodes = linksNodes;
    }
}
