/*
 * Turns a tree of OMutableTreeNode objects into an XML string of nested item elements. The string
 * methods create a fresh DOM document and choose the top element. The Element method then writes
 * each node's fields as attributes and userdata children and recurses into its children. A
 * xplgNodeId set beforehand is prefixed to every id rendered afterwards.
 */
package omega.ui.html.tree;

import javax.swing.tree.TreeNode;

import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ODefaultTreeCellRenderer implements OTreeCellRenderer {
	public static final String TREE_NODE_CLASS				= "REGULARTEXT"; 
	public static final String XTREE_TAG				= "tree"; 
	public static final String XTREE_ITEM_TAG			= "item"; 
	public static final String USER_DATA_TAG			= "userdata"; 

	public static final String ID_ATT					= "id";
	public static final String TEXT_ATT					= "text"; 
	public static final String TOOLTIP_ATT				= "tooltip"; 

	public static final String IMAGE0_ATT				= "im0"; 
	public static final String IMAGE1_ATT				= "im1"; 
	public static final String IMAGE2_ATT				= "im2"; 

	public static final String STYLE_ATT				= "style"; 
	public static final String OPEN_ATT					= "open";
	public static final String CALL_ATT					= "call";
	public static final String CHILD_ATT				= "child";
	public static final String NAME_ATT					= "name";

	protected String xplgNodeId							= null;
	
	public String renderNode(TreeNode _node) {
		return renderNode(_node, false);
	}
	
	public String renderNode(TreeNode _node, boolean treeNodeExists) {
		return renderNode(_node, treeNodeExists, true);
	}

	/**
	 * With treeNodeExists false, the output is wrapped in a tree element with id 0, and showTop
	 * decides whether the node itself or only its children appear as items. With it true, the node
	 * itself becomes the tree element. Any exception, such as a node that is not an
	 * OMutableTreeNode, gives null.
	 */
	public String renderNode(TreeNode _node, boolean treeNodeExists, boolean showTop) {
		Document doc = null;
		Element elem = null;
		try {
			doc = zalmerio.eye.util.XMLUtil.buildXml();
			if (!treeNodeExists) {
				elem = doc.createElement(XTREE_TAG); 
				elem.setAttribute(ID_ATT, "0");
				
				if (showTop) {
					Element e = renderNode(_node, doc, treeNodeExists);
					if (e != null) {
						elem.appendChild(e);
					}						
				}
				
				else {
					// Hides the top node: each child is rendered as a top-level item with its own
					// subtree.
					for (int i = 0; i < _node.getChildCount(); i++) {
						TreeNode child = _node.getChildAt(i);
						Element childElem = renderNode(child, doc, false);
						if (childElem != null) {
							elem.appendChild(childElem);
						}						
					}
				}
				
			}
			else {
				elem = renderNode(_node, doc, treeNodeExists);
			}
			return zalmerio.eye.util.XMLUtil.getXml(elem, true);
		} catch (Exception e) {
			// rendering failed; the caller gets null
		}
		return null;
	}
	
	public Element renderNode(TreeNode _node, Document doc, boolean treeNodeExists) {
		if (_node == null) {
			return null;
		}
		
		// The cast requires every node in the rendered tree to be an OMutableTreeNode.
		OMutableTreeNode node = (OMutableTreeNode) _node;
		String name = node.getName();
		String link = node.getLink();
		String extData = node.getExtData();
		String closeImg = node.getCloseImage();
		String openImg = node.getOpenImage();
		String popupKey = node.getPopupKey();
		String widgetId = node.getId();
		String type = node.getType();
		String description = (node.getDescription() == null ? "" : node.getDescription());
		
		// Example: xplgNodeId "p", id "7" and type "menu" give "p$7" here and then "menu-p$7"
		// below, so the type always ends up outermost.
		if (xplgNodeId != null) {
			widgetId = xplgNodeId + "$" + widgetId;
		}
		
		if (type != null && type.length() > 0) {
			widgetId = type + "-" + widgetId;
		}
		
		if (node.isRoot() && treeNodeExists) {
		}
		
		//check for child
		node.isCheckedForChildren();
		 
		// Double quotes become single quotes and each backslash is doubled, so a"b\c is written as
		// a'b\\c.
		name = (name == null ? "" : name.replaceAll("\"", "'"));
		name = name.replaceAll("\\\\", "\\\\\\\\");
		
		Element elem = null;
		if (!treeNodeExists) {
			elem = doc.createElement(XTREE_ITEM_TAG); 
			elem.setAttribute(TEXT_ATT, name);
			elem.setAttribute(ID_ATT, widgetId);
			// im0 and im2 both get the closed image and im1 the open one.
			elem.setAttribute(IMAGE0_ATT, closeImg);
			elem.setAttribute(IMAGE1_ATT, openImg);
			elem.setAttribute(IMAGE2_ATT, closeImg);
			
			if (description.length() > 0) {
				elem.setAttribute(TOOLTIP_ATT, description);
			}
			
			// The root is always marked open, whatever its own open flag says.
			if (node.isRoot() || node.isOpen()) {
				elem.setAttribute(OPEN_ATT, "true");
			}
			
			if (node.hasChildren()) {
				elem.setAttribute(CHILD_ATT, "1");
			}			
			
			// Link, extData and popupKey each become a named userdata child only when non-empty,
			// and they come before the child items.
			if (link != null && link.length() > 0) {
				Element userDataElem = doc.createElement(USER_DATA_TAG); 
				userDataElem.setAttribute(NAME_ATT, "link");
				zalmerio.eye.util.XMLUtil.setElementValue(userDataElem, link);
				elem.appendChild(userDataElem);
			}

			if (extData != null && extData.length() > 0) {
				Element userDataElem = doc.createElement(USER_DATA_TAG); 
				userDataElem.setAttribute(NAME_ATT, "extData");
				zalmerio.eye.util.XMLUtil.setElementValue(userDataElem, extData);
				elem.appendChild(userDataElem);
			}			

			if (popupKey != null && popupKey.length() > 0) {
				Element userDataElem = doc.createElement(USER_DATA_TAG); 
				userDataElem.setAttribute(NAME_ATT, "popupKey");
				zalmerio.eye.util.XMLUtil.setElementValue(userDataElem, popupKey);
				elem.appendChild(userDataElem);
			}			
		}		
		else {
			elem = doc.createElement(XTREE_TAG); 
			elem.setAttribute(ID_ATT, widgetId);
		}
		
		//add children
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode child = node.getChildAt(i);
			Element childElem = renderNode(child, doc, false);
			if (childElem != null) {
				elem.appendChild(childElem);
			}						
		}
		
		return elem;
	}

	public String getXplgNodeId() {
		return xplgNodeId;
	}

	public void setXplgNodeId(String xplgNodeId) {
		this.xplgNodeId = xplgNodeId;
	}
	
	
}
