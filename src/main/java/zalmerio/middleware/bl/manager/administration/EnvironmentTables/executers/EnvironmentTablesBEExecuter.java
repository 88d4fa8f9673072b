/*
 * Supplies the list view with every environment table by delegating to
 * EnvironmentTablesHandler.getList on a new handler each call.
 */
package zalmerio.middleware.bl.manager.administration.EnvironmentTables.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.EnvironmentTables.EnvironmentTablesHandler;

public class EnvironmentTablesBEExecuter extends ListViewBEExecuter{
	
	private String filterType;

	@Override
	protected List<Object> getListModel() throws Exception {
		 EnvironmentTablesHandler handler=new EnvironmentTablesHandler();
		 
		// The raw List type lets the List<EnvironmentTable> be returned as List<Object> without a
		// copy.
		List result = handler.getList();

		return result;
	}
	
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}
}
