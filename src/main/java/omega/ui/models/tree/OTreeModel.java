/*
 * Marker subtype of Swing's TreeModel that keepers take as their model type.
 */
package omega.ui.models.tree;

import javax.swing.tree.TreeModel;

public interface OTreeModel extends TreeModel {
	
}
