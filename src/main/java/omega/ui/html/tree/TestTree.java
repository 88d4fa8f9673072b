/*
 * Builds a tree model from the file named by the tree.root.file property and prints its rendered
 * XML to standard output.
 */
package omega.ui.html.tree;

import java.util.Properties;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.ODefaultTreeModel;
import omega.ui.models.tree.OFilesTreeModelKeeper;

public class TestTree {

	public static void main(String[] args) throws Exception{

		loadTree();
	}
	
	private static void loadTree() {

		Properties prop = new Properties();
		prop.setProperty("tree.root.file", "conf/menus/tree.prop");
			
		OFilesTreeModelKeeper kep = new OFilesTreeModelKeeper(prop);
		ODefaultMutableTreeNode root = new ODefaultMutableTreeNode("_", "_", "_s", "_id",  
				"/images/tree/ftv2folderopen.gif",  "/images/tree/ftv2folderclosed.gif", "", "",
				false, false, false);
		
		ODefaultTreeModel mod = new ODefaultTreeModel(root);
		kep.setModel(mod);
		
		// The model that load returns, not mod itself, is what gets rendered.
		OHtmlTree t = new OHtmlTree(kep.load());
		t.render();
		System.out.println(t.getScript());
	}
}
