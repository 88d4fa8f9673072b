/*
 * Serializable tree node holding an id, selection flags, an optional lazy-load flag, a view
 * payload, child nodes and a childrenCount that follows the child list size. Jackson omits null
 * properties, so getChildren returning null for an empty list leaves children out of the output. A
 * count of -1 is sticky: adding or setting children keeps it, and with a null child list it makes
 * isHasChildren report true even though no children are present.
 */
package zalmerio.middleware.bl.commons.view.tree;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreeView implements ZalmerioView {
    protected String      id;
    protected boolean     selected;
    /**
     * Boxed so that null means unset and the property is left out of the serialized output.
     */
    protected Boolean     usingLazyLoad  = null;
    protected ZalmerioView  data;
    protected List<TreeView> children;
    protected int         childrenCount            = 0;
    protected List<String> supportedActionTypes;

    private boolean isSemiSelected;

    public TreeView() {
        children = new ArrayList<>();
    }

    /**
     * Stores the given list as is, which may be null; only the no-arg constructor creates an empty
     * list.
     */
    public TreeView(DataTreeView data, List<TreeView> children) {
        this.data = data;
        this.children = children;
    }

    public void addTreeNode(TreeView node) {
        if (children == null) {
            children = new ArrayList<>();
        }

        children.add(node);
        // A negative count such as -1 is kept; otherwise the count follows the list size, e.g. 3
        // after the third add.
        if (childrenCount >= 0) {
            childrenCount = children.size();
        }
    }

    public Boolean isUsingLazyLoad() {
        return usingLazyLoad;
    }

    public void setUsingLazyLoad(Boolean usingLazyLoad) {
        this.usingLazyLoad = usingLazyLoad;
    }

    public ZalmerioView getData() {
        return data;
    }

    public void setData(ZalmerioView data) {
        this.data = data;
    }

    public boolean isHasChildren() {
        if(children == null && childrenCount == -1) {
            return true;
        }
        return children != null && children.size() > 0;
    }

    public List<TreeView> getChildren() {
        return children != null && children.size() == 0 ? null : children;
    }

    public void setChildren(List<TreeView> children) {
        this.children = children;
        if (childrenCount >= 0) {
            childrenCount = children == null ? 0 : children.size();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getChildrenCount() {
        return childrenCount;
    }

    public void setChildrenCount(int childrenCount) {
        this.childrenCount = childrenCount;
    }

    public List<String> getSupportedActionTypes() {
        return supportedActionTypes;
    }

    public void setSupportedActionTypes(List<String> supportedActionTypes) {
        this.supportedActionTypes = supportedActionTypes;
    }

    public void setSemiSelected(boolean semiSelected) {
        isSemiSelected = semiSelected;
    }

    public boolean getSemiSelected() {
        return isSemiSelected;
    }
}
