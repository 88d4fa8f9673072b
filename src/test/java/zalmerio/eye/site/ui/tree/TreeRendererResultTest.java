package zalmerio.eye.site.ui.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

/** Trees: an appended result takes the place of the node with its id under that node's parent. */
public class TreeRendererResultTest {

	@Test
	public void appendedNodeReplacesTheOldOne() {
		TreeNode root = new TreeNode("root", "root", "folder");
		root.addChild(new TreeNode("logs", "logs", "folder"));
		HashMap nodes = new HashMap();
		nodes.put("root", root);
		nodes.put("logs", root.getChildrenArr()[0]);
		TreeRendererResult tree = new TreeRendererResult("", root, nodes);

		TreeNode logs = new TreeNode("logs", "logs", "folder");
		logs.addChild(new TreeNode("app", "app", "log"));
		HashMap added = new HashMap();
		added.put("logs", logs);
		tree.appendResult(new TreeRendererResult("", logs, added));

		assertArrayEquals(new String[] { "logs" }, root.getChildrenIds());
		assertEquals(1, root.getCountsMap(false).get("folder"));
	}
}
