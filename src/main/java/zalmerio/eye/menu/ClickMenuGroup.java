/*
 * Menu group variant that reports ClickMenuGroup as its type.
 */
package zalmerio.eye.menu;

public class ClickMenuGroup extends MenuGroup {
	
	public static String CLICK_MENU_GROUP_TAG="ClickMenuGroup";



	public String getType() {
		return "ClickMenuGroup";
	}

	
	
}
