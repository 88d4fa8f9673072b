/*
 * Contract for objects that report the set of currently selected item ids.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.Set;

public interface DataModelSelector {
	
	public Set<String> getSelectedIds();
}
