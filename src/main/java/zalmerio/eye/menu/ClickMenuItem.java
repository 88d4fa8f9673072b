/*
 * Menu item variant that reports ClickMenuItem as both its type and its XML tag name.
 */
package zalmerio.eye.menu;

public class ClickMenuItem extends MenuItem {
	
	public static String CLICK_MENU_ITEM_TAG="ClickMenuItem";


	public String getType() {
		return "ClickMenuItem";
	}
	
	protected String getTagName(){
		return CLICK_MENU_ITEM_TAG;
	}

	

}
