/*
 * Holds an empty map of item values and has no behaviour of its own.
 */
package zalmerio.eye.util.ui.html;

import java.util.HashMap;

public class HtmlDisplayItemDependency{

	protected HashMap itemsValues = new HashMap();
	
	
	public HtmlDisplayItemDependency() {
		super();
	}
}
