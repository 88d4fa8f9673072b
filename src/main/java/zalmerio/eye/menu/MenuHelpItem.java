/*
 * Menu item that serializes under the MenuHelpItem tag, collected into MenuGroup help lists.
 */
package zalmerio.eye.menu;

public class MenuHelpItem extends MenuItem {

    public static String MENU_HELP_ITEM_TAG = "MenuHelpItem";

    protected String getTagName()
    {
	return MENU_HELP_ITEM_TAG;
    }
}
