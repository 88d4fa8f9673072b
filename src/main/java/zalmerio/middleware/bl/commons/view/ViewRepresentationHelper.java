/*
 * Reshapes arbitrary data into the model a view type expects and applies the selected ids. Table
 * and List views always get a ListDataModel back. For other types the data passes through
 * unchanged, and only a TreeDataModel receives the selection.
 */
package zalmerio.middleware.bl.commons.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import zalmerio.middleware.bl.commons.data.DataModel;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.view.common.ViewType;

public class ViewRepresentationHelper {
	public static Object getViewModelByType(ViewType viewType, Object data, Set<String> selectedIds) {
		if (viewType == ViewType.Table || viewType == ViewType.List) {
			if (data instanceof ListDataModel dataModel) {
				// An existing model keeps its current selection when no ids are given.
				if (selectedIds != null) {
					dataModel.setSelectedIds(selectedIds);
				}
				return dataModel;
			}
			ListDataModel dataModel = new ListDataModel();
			List<Object> list = null;
			if (data instanceof List) {
				list = (List) data;
			}
			else { 
				// Any value that is not a List, null included, becomes a one-element list.
				list = new ArrayList<Object>();
				list.add(data);
			}
			if (data instanceof DataModel) {
				dataModel.setActionGroup(((DataModel) data).getActionGroup());
			}
			dataModel.setList(list);
			dataModel.setSelectedIds(selectedIds);
			return dataModel;
		}
		else if (data instanceof TreeDataModel && selectedIds != null) {
			((TreeDataModel) data).setSelectedIds(selectedIds);
		}
		return data;
	}
}
