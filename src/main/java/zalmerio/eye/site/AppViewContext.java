/*
 * Plain mutable holder of the current page and selected tab.
 */
package zalmerio.eye.site;

public class AppViewContext
{
	public String page;
	
	public String selectedTab;
}
