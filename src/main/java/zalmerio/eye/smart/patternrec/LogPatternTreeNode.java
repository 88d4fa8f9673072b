/*
 * A TreeNode subclass that adds nothing; its package-private constructor forwards all four
 * arguments unchanged to TreeNode.
 */
package zalmerio.eye.smart.patternrec;

import java.util.ArrayList;

import zalmerio.eye.util.trees.TreeNode;

public class LogPatternTreeNode extends TreeNode
{
	LogPatternTreeNode(Object o, ArrayList c, TreeNode p, int l){
		super(o, c, p, l);
	}
}
