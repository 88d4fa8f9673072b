/*
 * Builds the "Snapshots" branch of a menu tree for one user. It resolves a user context, asks
 * SnapshotManager for that context's snapshots, and hangs one child node per snapshot under a root
 * node whose link, images and popup key come from MenuUtil. The two-argument entry point delegates
 * with no environment, and the result is null when there are no snapshots.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;

/**
 * This class is responsible for loading snapshot data
 */
public class SnapshotMenuLoader implements MutableCreator {
	/* (non-Javadoc)
	 * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity)
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {

		return creatMutableNodeFromElement(elem, user, null);
	}

	

	/* (non-Javadoc)
	 * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity, zalmerio.eye.site.UserEnvironment)
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
		// The environment's own context is used when one is given; otherwise a fresh context is
		// built that carries only the given user.
		UserContext userContext ;
		if(env != null){
			userContext = env.getUserContext();
		}else{
			userContext = new UserContext();
			userContext.setUser(user);
		}
		SnapshotManager smgr = SnapshotManager.getInstance();
		
		Snapshot[] nodes = smgr.getSnapshots(userContext);
		
		// Returning null rather than an empty root means callers add no "Snapshots" branch at all.
		if(nodes == null || nodes.length == 0){
			return null;
		}
		
		MenuData md = MenuUtil.getMenuDataForRootSnapshotNode();
		ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Snapshots",md.getLink(),
				md.getSlideMenuId(),"rootSnapshot", 
				md.getImageOpen(),md.getImageClose(), 
				md.getPopupKey());
		
		for(int i=0; i < nodes.length;i++){
			ODefaultMutableTreeNode n = createFromXplgNode(nodes[i]);
			mnode.add(n);
		}
		return mnode;
	}

	


	/**
	 * Child nodes differ from the root in two constructor slots: the third, which the root fills
	 * with the slide menu id, is empty here, and the fourth carries the snapshot's id where the
	 * root has "rootSnapshot". Snapshot arrays are passed in, so each Snapshot is used as a
	 * ZalmerioNode.
	 */
	protected ODefaultMutableTreeNode createFromXplgNode(ZalmerioNode node){

		ODefaultMutableTreeNode mnode = null;

		MenuData md = MenuUtil.getMenuDataForSnapshotNode(node);
		String link = null;
		String imageOpen = null;
		String imageClose = null;

		link = md.getLink();
		imageOpen = md.getImageOpen();
		imageClose = md.getImageClose();

		mnode = new ODefaultMutableTreeNode(node.getName(),
				link,"", 
				node.getId(), 
				imageOpen,
				imageClose,
				md.getPopupKey());
		
		mnode.setDescription(node.getDescription());
		return mnode;
	}

}
