/*
 * Menu item that serializes under the MenuQuickStartItem tag, collected into MenuGroup quick-start
 * lists.
 */
package zalmerio.eye.menu;

public class MenuQuickStartItem extends MenuItem {

    public static String MENU_QUICK_START_ITEM_TAG = "MenuQuickStartItem";

    protected String getTagName()
    {
	return MENU_QUICK_START_ITEM_TAG;
    }
}
