/*
 * Builds a "Search History" tree node whose children are the user's saved searches, taken from the
 * environment in the order returned. The root gets its menu data from MenuUtil and the fixed id
 * rootSearchResults. The two-argument overload passes a null environment, which leaves the root
 * with no children.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.site.UserSearches;

public class SearchMenuLoader implements MutableCreator {

    public SearchMenuLoader()
    {
    }

    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user)
    {
        return creatMutableNodeFromElement(elem, user, null);
    }

    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env)
    {
        MenuData md = MenuUtil.getMenuDataForRootSearchNode();
        ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Search History", md.getLink(), md.getSlideMenuId(), "rootSearchResults", md.getImageOpen(), md.getImageClose(), md.getPopupKey());
        // Children are added only when an environment is supplied.
        if(env != null)
        {
            UserSearches searches = env.getUserSearches();
            UserSearch nodes[] = searches.getAllUserSearches();
            for(int i = 0; i < nodes.length; i++)
            {
                ODefaultMutableTreeNode n = createFromUserSearch(nodes[i]);
                mnode.add(n);
            }

        }
        return mnode;
    }

    protected ODefaultMutableTreeNode createFromUserSearch(UserSearch node)
    {
        ODefaultMutableTreeNode mnode = null;
        MenuData md = node.getMenuData();
        String link = null;
        String imageOpen = null;
        String imageClose = null;
        // A search that carries no MenuData of its own gets one derived by MenuUtil for that
        // search. The node's name and id always come from the search, and its slide menu id is
        // left empty.
        if(md == null)
            md = MenuUtil.getMenuDataForSearchNode(node);
        link = md.getLink();
        imageOpen = md.getImageOpen();
        imageClose = md.getImageClose();
        mnode = new ODefaultMutableTreeNode(node.getName(), link, "", node.getId(), imageOpen, imageClose, md.getPopupKey());
        return mnode;
    }
}
