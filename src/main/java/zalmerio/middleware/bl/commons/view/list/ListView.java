/*
 * Serializable list view that holds display items and three action sets, reachable through its own
 * accessors and through ActionSupport. getItemActions and getItemActionResponses read the same
 * field, and so do their setters, so either pair can be used. addActionGroup appends to the table
 * actions.
 */
package zalmerio.middleware.bl.commons.view.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.view.common.ActionSupport;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class ListView implements ZalmerioView, ActionSupport, Serializable {
	private static final long serialVersionUID = 8577043236197619391L;
	
	/**
	 * Starts empty, so addItem works without setItems being called first.
	 */
	protected List<ListItem> items = new ArrayList<ListItem>();
	private List<Action> itemActions;
	private Action[] tableActions;
	private Action[] doubleClickActions;

	public void addItem(ListItem cell) {
		items.add(cell);
	}
	public List<ListItem> getItems() {
		return items;
	}
	public void setItems(List<ListItem> items) {
		this.items = items;
	}
	public List<Action> getItemActions() {
		return itemActions;
	}
	public void setItemActions(List<Action> itemActions) {
		this.itemActions = itemActions;
	}

	@Override
	public List<Action> getItemActionResponses() {
		return itemActions;
	}

	@Override
	public Action[] getTableActionResponses() {
		return tableActions;
	}

	@Override
	public void setItemActionResponses(List<Action> actionResponses) {
		itemActions = actionResponses;		
	}

	@Override
	public void setTableActionResponses(Action[] actionResponses) {
		tableActions = actionResponses;
	}

	@Override
	public void setDoubleClickActionResponses(Action[] actionResponses) {
		this.doubleClickActions = actionResponses;
	}

	@Override
	public Action[] getDoubleClickActionResponses() {
		return this.doubleClickActions;
	}

	@Override
	public void addActionGroup(ActionGroup actionGroup) {
		// A new array is built each time: with two table actions the result holds three, with the
		// group last, and arrays returned earlier by getTableActionResponses stay unchanged.
		List<Action> tableActionsList = new ArrayList<>();
		if (tableActions != null) {
			tableActionsList.addAll(Arrays.asList(tableActions));
		}
		// ActionGroup is accepted into a List of Action, so it is an Action subtype.
		tableActionsList.add(actionGroup);
		tableActions = tableActionsList.toArray(new Action[tableActionsList.size()]);
	}
}
