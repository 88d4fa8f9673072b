/*
 * Contract for building a tree of OMutableTreeNode from an XML element for a user, optionally with
 * a user environment.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;

public interface MutableCreator {
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user);
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env);
}
