package zalmerio.eye.site.ui.tree;

import java.util.HashMap;

public class TreeRendererResult
{
    protected String treeXML;
    protected TreeNode treeNode;
    protected HashMap nodes;
    
    public TreeRendererResult()
    {
    }
    
    public TreeRendererResult(String treeXML, TreeNode treeNode, HashMap nodes)
    {
        this.treeXML = treeXML;
        this.treeNode = treeNode;
        this.nodes = nodes;
    }
    
    /**
     * Grafts the result's tree under the parent of the existing node with the same id, in place of
     * the old node, and its id maps to the new node. Nothing changes when that id is unknown or
     * has no parent.
     */
    public void appendResult(TreeRendererResult result)
    {
        if(result == null || result.getTreeNode() == null)
        {
            return;
        }
        
        TreeNode treeNode = result.getTreeNode();
        
        TreeNode tmp = getNode(treeNode.getId());
        if(tmp != null)
        {
            TreeNode parent = tmp.getParent();
            if(parent != null)
            {
                parent.getChildren().remove(tmp);
                parent.addChild(treeNode);
                // A result whose nodes map is null throws here.
                nodes.putAll(result.getNodes());
            }    
        }   
    }
    
    public TreeNode getNode(String nodeId)
    {
        return (TreeNode)nodes.get(nodeId);
    }
    
    public HashMap getNodes()
    {
        return nodes;
    }

    public void setNodes(HashMap nodes)
    {
        this.nodes = nodes;
    }

    public TreeNode getTreeNode()
    {
        return treeNode;
    }

    public void setTreeNode(TreeNode treeNode)
    {
        this.treeNode = treeNode;
    }

    public String getTreeXML()
    {
        return treeXML;
    }

    public void setTreeXML(String treeXML)
    {
        this.treeXML = treeXML;
    }
}
