/*
 * Supplies the Logout tree node, with id 3, that points at the logout action page. The environment
 * overload delegates to the two-argument form, so the environment never affects the result.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;

public class LogoutLoader implements MutableCreator {
	
	public OMutableTreeNode creatMutableNodeFromElement(Element elem,UserSecurity user) {
		
		// Anonymous requests get no Logout entry.
		if(user==null) return null;
		ODefaultMutableTreeNode node=new ODefaultMutableTreeNode("Logout", "security/auth/logoutAction.jsp", "_", "3","helpopen.gif","helpopen.gif","");
		return node;
	}
	
	public OMutableTreeNode creatMutableNodeFromElement(Element elem,UserSecurity user,UserEnvironment env) {
		return creatMutableNodeFromElement( elem, user);
	}

}
