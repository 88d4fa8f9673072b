/*
 * Renders the root of an OTreeModel through the default cell renderer and keeps the XML for
 * getScript, which returns an empty string until render has run.
 */
package omega.ui.html.tree;

import java.util.LinkedList;

import javax.swing.tree.TreeNode;

import omega.ui.models.tree.OTreeModel;

public class OHtmlTree {
	
	String script = "";
	OTreeModel model = null;
	OTreeCellRenderer crender;
	LinkedList ll;
	
	public OHtmlTree(OTreeModel _model) {
		this.model = _model;
		crender = new ODefaultTreeCellRenderer();	
		if (model == null) {
			throw new IllegalArgumentException("Model must not be null.");
		}
	}
	
	
	public void render() {
		
		ll = new LinkedList();
		StringBuffer currentScript = new StringBuffer();
			
		int index = 0;
		String n = System.getProperty("line.separator");
		TreeNode node = (TreeNode) model.getRoot();
			// If the renderer fails it returns null, which StringBuffer appends as the text
			// "null".
			currentScript.append(crender.renderNode(node));
		synchronized (this) {
			script = currentScript.toString();
		}
	}
	
	
	public String getScript() {
		return script;
	}
	
}
