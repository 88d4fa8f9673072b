/*
 * Supplies a fixed Home tree node, with id 4, that points at the home redirect page whatever the
 * element or user. The environment overload simply delegates to the two-argument form.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;

public class HomeLoader implements MutableCreator {
	
	public OMutableTreeNode creatMutableNodeFromElement(Element elem,UserSecurity user) {
		ODefaultMutableTreeNode node=new ODefaultMutableTreeNode("Home", "common/homeRedirect.jsp", "_", "4","home.gif", "home.gif","");
		return node;
	}
	
	public OMutableTreeNode creatMutableNodeFromElement(Element elem,UserSecurity user,UserEnvironment env) {
		return creatMutableNodeFromElement( elem, user);
	}

}
