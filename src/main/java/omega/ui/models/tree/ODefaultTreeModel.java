/*
 * Swing DefaultTreeModel that is also an OTreeModel, so keepers accept it; its behavior is
 * unchanged.
 */
package omega.ui.models.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ODefaultTreeModel extends DefaultTreeModel implements OTreeModel {

    static final long serialVersionUID = -2077749842267779232L;

    public ODefaultTreeModel(TreeNode root) {
        super(root);
    }
}
