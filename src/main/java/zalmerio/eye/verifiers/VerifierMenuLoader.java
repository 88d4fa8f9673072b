package zalmerio.eye.verifiers;

import java.util.HashSet;

import javax.swing.tree.DefaultMutableTreeNode;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.menu.MutableCreator;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

/**
 * Defines a mutable object loader for the verifier menu tree.
 */
public class VerifierMenuLoader implements MutableCreator{
	
	public static final String TREE_VERIFIERS = "treeVerifiers"; 
	
	public VerifierMenuLoader(){
		super();
	}
	
	/**
	 * This method creates an Mutable Tree node object from a xml menu configuration element.
	 * @param elem A root element represents the tree node to create.
	 * @param user The user object. Used to check the security of every menu item (that displays on the tree) 
	 * against this user setting.
	 * @return OMutableTreeNode A mutable tree node object.
	 */
	@Override
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env){
		UserContext userContext;
		// Without an environment a fresh context is built from the user alone; the child nodes
		// then are always expanded.
		if(env != null){
			userContext = env.getUserContext();
		}else{
			userContext = new UserContext();
			userContext.setUser(user);
		}
		OMutableTreeNode root = null;
		VerifierManager manager = SiteManagment.getInstance().getVerifierManager();
		DefaultMutableTreeNode node = manager.createTreeNode();
		// Returns null when the manager yields no tree.
		if(node != null){
			MenuUtil.reloadImageSettings();
			root = creatMutableNode(userContext, node, env);
		}
		
		return root;
	}
	
	public OMutableTreeNode creatMutableNodeFromElement(String verifierId, UserContext userContext, UserEnvironment env){
		VerifierManager manager = SiteManagment.getInstance().getVerifierManager();
		DefaultMutableTreeNode node = manager.createTreeNode(verifierId);
		OMutableTreeNode root = null;
		if(node != null){
			MenuUtil.reloadImageSettings();
			root = creatMutableNode(userContext, node, env);
		}
		return root;
	}
	
	@Override
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user){
		return creatMutableNodeFromElement(elem, user, null);
	}
	
	/**
	 * This method creates a mutable tree node object from a verifier tree node.
	 * @param userContext The user context. Used to check the security of every menu item (that displays on the tree) against 
	 * this user setting.
	 * @param node The verifier tree node.
	 * @return OMutableTreeNode A mutable tree node object.
	 */
	public OMutableTreeNode creatMutableNode(UserContext userContext, DefaultMutableTreeNode node, UserEnvironment env){
		// The node's user object must be a Verifier; the same cast is applied to every child
		// below.
		Verifier ver = (Verifier)node.getUserObject();
		// The flag passed here is true only when a context exists and denies editing this
		// verifier; with no context it is false.
		ODefaultMutableTreeNode treeNode = createNode(ver, (userContext!=null&&userContext.isVerifierEditable(ver.getId()) == false));	
		// The set of expanded verifier ids lives in the environment's global attributes, so it is
		// shared by every tree built for that environment.
		HashSet treeVerifiers = env != null ? (HashSet)env.getGlobalAttribute(TREE_VERIFIERS):null;
		if(env != null && treeVerifiers == null){
			treeVerifiers = new HashSet();
			env.setGlobalAttribute(TREE_VERIFIERS, treeVerifiers);
		}
		boolean addChilds = false;
		// Children are added for the root verifier, when there is no environment, or when this id
		// was recorded as expanded; otherwise the node is returned without children.
		if(ver.getId().equals("rootVerifier")){
			addChilds = true;
		}else if(treeVerifiers == null){
			addChilds = true;
		}else if(treeVerifiers.contains(ver.getId())){
			addChilds = true;
		}
		if(addChilds){
			for(int i=0; i < node.getChildCount(); i++){
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
				ver = (Verifier)child.getUserObject();
				// Children the context cannot see are skipped along with their whole subtree; with
				// no context every child is kept.
				if(userContext == null || userContext.isVerifierVisible(ver.getId())){
					treeNode.add(creatMutableNode(userContext, child, env));
				}
			}
		}
		return treeNode;
	}
	
	public ODefaultMutableTreeNode createNode(Verifier ver, boolean isVisible) {
		ODefaultMutableTreeNode node = null;
		MenuData md = ver.getMenuData();
		// A stored link that is null or empty is replaced with menu data built from the verifier,
		// so stored links take precedence.
		if(md.getLink() == null || md.getLink().equals(""))
			md = MenuUtil.getMenuDataForVerifier(ver, isVisible);
		md.setType("Verifier");
		node = new ODefaultMutableTreeNode(ver.getName(),md.getLink(),md.getType(),ver.getId(),
				md.getImageOpen(),md.getImageClose(),md.getPopupKey());
		// A multi verifier with child ids is marked as having children even when they were not
		// added, so it can still be expanded later.
		if(ver instanceof MultiVerifier){
			String[] ids = ((MultiVerifier)ver).getVerifiersIds();
			if(ids != null && ids.length > 0)
				node.setHasChildren(true);
		}
		return node;
	}
}
