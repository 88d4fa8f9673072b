/*
 * Declares IncludePageItem as a class with no fields or methods.
 */
package zalmerio.eye.util.ui.html;

public class IncludePageItem {
	
}
