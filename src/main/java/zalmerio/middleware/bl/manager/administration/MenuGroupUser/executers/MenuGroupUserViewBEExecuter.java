/*
 * Serves the current user's menu tree as a list view. getListModel builds a MenuGroupUserHelper
 * from the inherited userData, takes the MenuGroup array it returns and hands it to the
 * ListViewBEExecuter base as a list of plain objects.
 */
package zalmerio.middleware.bl.manager.administration.MenuGroupUser.executers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.MenuGroupUser.MenuGroupUserHelper;
import zalmerio.middleware.bl.manager.administration.MenuGroupUser.pojo.MenuGroup;

public class MenuGroupUserViewBEExecuter extends ListViewBEExecuter{
	private String filterType; //filter menu by filter 
	
	
	public String getFilterType() {
		return filterType;
	}
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	@Override
	protected String getObjectType() {
		return "Account";
	}
	
	
	@Override
	protected List<Object> getListModel() throws Exception
	{
		MenuGroupUserHelper helper = new MenuGroupUserHelper(this.userData);
		MenuGroup[] resultArr = helper.getModel();
		// Arrays.asList gives a fixed-size view of the array, so the elements are copied into an
		// ArrayList to give the base class a list it can grow or shrink.
		return new ArrayList<Object>(Arrays.asList(resultArr));
	}
}
