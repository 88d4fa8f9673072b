/*
 * Shows caller-supplied data as a list view. The single item and the list are set through setters
 * and packed into the list model, along with one optional selected id and this class's own action
 * group.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;

public class SimpleListViewBEExecuter extends ListViewBEExecuter {

	protected Object data = null;
	protected List<Object> dataList = null;
	protected String selectedId = null;
	protected ActionGroup actionGroup;

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}


	@Override
	protected List<Object> getListModel() throws Exception {
		// The single item comes first, then the list: data A with dataList [B, C] gives [A, B, C];
		// either may be null.
		List<Object> list = new ArrayList<>();
		if ( getData() != null) {
			list.add(getData());
		}
		if (getDataList() != null) {
			list.addAll(getDataList());
		}
		return list;
	}

	@Override
	protected Set<String> getSelectedIds() throws Exception {
		// A null or empty selectedId gives null rather than an empty set; this replaces the
		// selector-based ids of ViewBEExecuter.
		if (selectedId != null && selectedId.length()>0) {
			Set<String> set = new HashSet<>();
			set.add(selectedId);
			return set;
		}
		return null;
	}



	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}


	public String getSelectedId() {
		return selectedId;
	}


	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
	}

	public List<Object> getDataList() {
		return dataList;
	}


	public void setDataList(List<Object> dataList) {
		this.dataList = dataList;
	}


	/**
	 * Reads this class's own actionGroup field, which setActionsGroup fills.
	 */
	@Override
	protected ActionGroup getActionsGroup() {
		return actionGroup;
	}

	public void setActionsGroup(ActionGroup actionGroup) {
		this.actionGroup = actionGroup;
	}

}
