/*
 * Loads and saves an OTreeModel and, as its TreeModelListener, receives every model change.
 */
package omega.ui.models.tree;

import javax.swing.event.TreeModelListener;

public interface OTreeModelKeeper extends TreeModelListener{

	public void setModel(OTreeModel model);
	
	public OTreeModel load();
	
	public boolean save();
	
	public void setNodeClass(String ncls);
        public String getNodeClass();
}
