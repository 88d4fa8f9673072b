/*
 * Builds the Enterprise branch of a menu tree from the cloud manager's nodes, with one child per
 * node. The three-argument method takes the user context from the environment or wraps the bare
 * user in a new one. It then checks the enterprise permission and asks CloudMgr for the nodes, and
 * createFromXplgNode turns each node into a tree node. The two-argument form passes a null
 * environment.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class CloudMenuLoader implements MutableCreator {

	
	public OMutableTreeNode creatMutableNodeFromElement(Element elem,UserSecurity user,UserEnvironment env) {
		UserContext userContext=null;
		if(env!=null)
			userContext=env.getUserContext();
		else{
			userContext=new UserContext();
			userContext.setUser(user);
		}
		
		// A context without a user skips this check, while a user who lacks the enterprise
		// permission gets no branch at all.
		if(userContext!=null && userContext.getUser()!=null && !userContext.getUser().isHavePermission("enterprise")){
			return null;
		}
	
		CloudMgr mgr=SiteManagment.getInstance().getCloudMgr();
		
		XplgNode nodes[]=mgr.getAllXplgNodes(userContext);
		
		// With no nodes the method returns null, so no empty Enterprise folder is added.
		if(nodes==null || nodes.length==0) return null;
		
		MenuData md=MenuUtil.getMenuDataForRootCloudNode();
		ODefaultMutableTreeNode mnode=new ODefaultMutableTreeNode("Enterprise", md.getLink(), md.getSlideMenuId(), "rootEnterprise", md.getImageOpen(), md.getImageClose(),md.getPopupKey());
		
		nodes=CloudUtil.sortArrayByName(nodes);
		for(int i=0;i<nodes.length;i++){
			ODefaultMutableTreeNode child=createFromXplgNode(nodes[i]);
			mnode.add(child);
		}
		return mnode;
	}
	
	public OMutableTreeNode creatMutableNodeFromElement(Element elem,UserSecurity user) {
		return creatMutableNodeFromElement(elem,  user,null);
	}
	
	
	protected ODefaultMutableTreeNode createFromXplgNode(XplgNode node){
	    ODefaultMutableTreeNode mnode=null;
	    
	    MenuData md=node.getMenuData();
	    String link=null;
	    String imageOpen=null; 
	    String imageClose=null;
	    // A node without its own menu data falls back to data that MenuUtil builds for that node.
	    if(md==null){
		   md= MenuUtil.getMenuDataForCloudNode(node);
	    }
	    link=md.getLink();
	    imageOpen=md.getImageOpen();	
	    imageClose=md.getImageClose();
	    
	    mnode=new ODefaultMutableTreeNode(node.getName(), link , "", node.getId(), imageOpen, imageClose,md.getPopupKey());
	    return mnode;
	}

}
