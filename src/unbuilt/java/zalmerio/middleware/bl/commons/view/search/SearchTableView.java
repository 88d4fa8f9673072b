/*
 * A table view that reports its search result type as "table".
 */
package zalmerio.middleware.bl.commons.view.search;

import zalmerio.middleware.bl.commons.view.table.TableView;

public class SearchTableView extends TableView implements SearchView {
	
		@Override
		public String getType() {
			return "table";
		}
}
