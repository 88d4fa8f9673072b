/*
 * Builds a menu tree model from an XML file whose path comes from the tree.root.file property.
 * load parses that file, takes its first RootGroup element and walks the Group elements
 * breadth-first. idToNode maps each DOM element to the tree node built for it, so each group's
 * children attach to the right parent. Node elements become children of their group but are never
 * expanded further. creatMutableNodeFromElement turns each element into a node, either through a
 * pluggable creator or by reading attributes with a per-user visibility check. setModel must be
 * called before load, because load uses the model directly.
 */
package zalmerio.eye.menu;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.event.TreeModelEvent;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.ODefaultTreeModel;
import omega.ui.models.tree.OMutableTreeNode;
import omega.ui.models.tree.OTreeModel;
import omega.ui.models.tree.OTreeModelKeeper;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

public class OMenuLoader implements OTreeModelKeeper {

protected Logger log=Logger.getLogger(OMenuLoader.class);

public static final String ROOT_GROUP_TAG="RootGroup";

public static final String GROUP_TAG="Group";

public static final String NODE_TAG="Node";

public static final String NAME_ATT="name";

public static final String LINK_ATT="link";

public static final String ID_ATT="id";

public static final String IMAGE_OPEN_ATT="imgOpen";

public static final String IMAGE_CLOSE_ATT="imgClose";

public static final String SLIDE_MENU_ATT="smenuId";

public static final String CLASS_ATT="class";

public static final String POPUP_KEY_ATT="popupKey";

public static final String IS_OPEN_ATT="isOpen";

public static final String IS_VISIBLE_ATT="isVisible";

public static final String SHOW_HEADER_ATT="showHeader";

public static final String SLIDE_URL_ATT="slideURL";




protected String rootFilePath="";

public static final String  ROOT_FILE="tree.root.file";

protected ODefaultTreeModel model;

/**
 * Keyed by the DOM Element itself rather than by the id attribute, so groups that share or lack an
 * id still map to separate tree nodes.
 */
protected Hashtable idToNode=null;

protected HashSet nodeIds=null;




public OMenuLoader(Properties _prop) {         
	if (_prop == null) {
		throw new IllegalArgumentException("Properties musn't be null");
	}
	rootFilePath = _prop.getProperty(ROOT_FILE);
	idToNode=new Hashtable(); 
}




public void setModel(OTreeModel _model) {
	model = (ODefaultTreeModel) _model;
}

public OTreeModel load() {
	return load(null,null);
}

public OTreeModel load(UserSecurity user,UserEnvironment env) {

	// The listener is detached while the tree is rebuilt and reattached at the end, so the changes
	// made here are not delivered to this object's own tree listener methods.
	model.removeTreeModelListener(this);

	Element rootElem = createTreeRootElement();
	OMutableTreeNode root = creatMutableNodeFromElement(rootElem,user,env);	
	
	try{		
		String name=root.getName();
		// For a root named "Menu" on host "srv1" the name becomes "Menu - srv1". If the host
		// lookup throws, the exception happens before the assignment, so the root keeps its plain
		// name and the error is logged.
		name+=" - "+InetAddress.getLocalHost().getHostName();
		root.setName(name);
	}catch(Exception ex){log.error(ex);}
	
	model.setRoot(root);
	// Cleared on every load so elements from an earlier parse do not stay mapped to old nodes.
	idToNode.clear();
	idToNode.put(rootElem, root);

	LinkedList groups = new LinkedList();
	List nodes = null;
	groups.add(rootElem);
	Element ce = null;
	OMutableTreeNode parent = null;
	OMutableTreeNode child = null;

	// groups grows while it is being iterated, and the index-based loop picks up the appended
	// entries, which gives breadth-first order. With a root holding groups A and B, where A holds
	// group C, the processing order is root, A, B, C.
	for (int i = 0; i < groups.size(); i++) {
		Element e = (Element) groups.get(i);
		parent = (OMutableTreeNode) idToNode.get(e);

		nodes = XMLUtil.getChildsElementsByTagName(e, GROUP_TAG);

		for (int t = 0; t < nodes.size(); t++) {
			ce = (Element) nodes.get(t);
			child = creatMutableNodeFromElement(ce,user,env);
			// A null child is hidden for this user. Its element is not queued, so its whole
			// subtree is skipped. Because groups are added before nodes, a parent's child groups
			// always come before its Node children, whatever their order in the XML.
			if(child!=null){
				int indx = parent.getChildCount();
				parent.insert(child, indx);
				idToNode.put(ce, child);
				groups.add(ce);
			}
		}

		nodes = XMLUtil.getChildsElementsByTagName(e, NODE_TAG);

		for (int t = 0; t < nodes.size(); t++) {
			ce = (Element) nodes.get(t);
			child = creatMutableNodeFromElement(ce,user,env);
			if(child!=null){
				int indx = parent.getChildCount();
				parent.insert(child, indx);
			}
		}
	}

	model.addTreeModelListener(this);

	return model;
}


/**
 * A class attribute with more than one non-blank character hands the work to that MutableCreator,
 * and only a DynamicMutableCreator receives the nodeIds set. If the object cannot be created, the
 * default attribute-based node is built instead.
 */
public OMutableTreeNode creatMutableNodeFromElement(Element elem,UserSecurity user,UserEnvironment env){
	
	String cls=elem.getAttribute(CLASS_ATT);
	if(cls!=null && cls.trim().length()>1){
		Object obj=ClassResourceManager.createObject(cls);
		MutableCreator mutableCreator=null;
		if(obj!=null){
			mutableCreator=(MutableCreator)obj;
			if(mutableCreator instanceof DynamicMutableCreator)
				((DynamicMutableCreator)mutableCreator).setNodeIds(nodeIds);
			return mutableCreator.creatMutableNodeFromElement(elem,user,env);
		}
		
	}

	String id=elem.getAttribute(ID_ATT);
	
	// Visibility is filtered only when a user is given, so the no-argument load keeps every
	// element.
	if(user!=null && id!=null && !user.isModuleMemberVisible(id))
		return null;
	
	String link=elem.getAttribute(LINK_ATT);
	String name=elem.getAttribute(NAME_ATT);
	String imgOpen=elem.getAttribute(IMAGE_OPEN_ATT);
	String imgCls=elem.getAttribute(IMAGE_CLOSE_ATT);
	elem.getAttribute(SLIDE_MENU_ATT);
	
	String popupKey=XMLUtil.getAttribute(elem, POPUP_KEY_ATT, "");
	
	if(popupKey!=null && popupKey.length()>0){
		// For a user who cannot edit this id, a popup key "folder" becomes "folderSecured".
		if(user!=null && !user.isModuleMemberEditable(id)){
			popupKey+="Secured";
		}
	}
			
	
	// Absent attributes give a closed, visible node that shows its header and has an empty slide
	// URL.
	boolean isOpen=XMLUtil.getAttribute(elem, IS_OPEN_ATT, false);
	boolean isVisible=XMLUtil.getAttribute(elem, IS_VISIBLE_ATT, true);
	boolean showHeader=XMLUtil.getAttribute(elem, SHOW_HEADER_ATT, true);
	String slideURL=XMLUtil.getAttribute(elem, SLIDE_URL_ATT, "");
		
	ODefaultMutableTreeNode root = new ODefaultMutableTreeNode(name,link,"_",id,imgOpen,imgCls,popupKey,slideURL,isOpen,isVisible,showHeader);
	
	return root;

}

/**
 * Reopens and reparses the file on every call and returns the first RootGroup element, or null
 * when parsing yields no document or an exception is printed. The stream is closed in finally, and
 * any failure while closing is ignored.
 */
public Element createTreeRootElement() {   
	Document doc = null;
	FileInputStream fi=null;
	try {
		fi=new FileInputStream(rootFilePath);
		doc = XMLUtil.parseXML(fi);
		if (doc == null) {
			return null;
		}
		NodeList list = doc.getElementsByTagName(ROOT_GROUP_TAG);
		return (Element) list.item(0);
	} catch (Exception e) {
		e.printStackTrace();
	}finally{
		try{fi.close();}catch(Exception ex){}
	}

	return null;
}

public boolean save() {
	throw new UnsupportedOperationException("Method save() not yet implemented.");
}

public void setNodeClass(String ncls) {
	throw new UnsupportedOperationException("Method setNodeClass() not yet implemented.");
}

public String getNodeClass() {
	throw new UnsupportedOperationException("Method getNodeClass() not yet implemented.");
}

public void treeNodesChanged(TreeModelEvent e) {
	throw new UnsupportedOperationException("Method treeNodesChanged() not yet implemented.");
}

public void treeNodesInserted(TreeModelEvent e) {
	throw new UnsupportedOperationException("Method treeNodesInserted() not yet implemented.");
}

public void treeNodesRemoved(TreeModelEvent e) {
	throw new UnsupportedOperationException("Method treeNodesRemoved() not yet implemented.");
}

public void treeStructureChanged(TreeModelEvent e) {
	throw new UnsupportedOperationException("Method treeStructureChanged() not yet implemented.");
}




public HashSet getNodeIds() {
	return nodeIds;
}




/**
 * Must be set before load for DynamicMutableCreator instances to receive it.
 */
public void setNodeIds(HashSet nodeIds) {
	this.nodeIds = nodeIds;
}

}
