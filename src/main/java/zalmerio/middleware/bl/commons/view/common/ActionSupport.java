/*
 * Contract for views that carry actions per item, for the whole table and for double-click;
 * addActionGroup adds a group to the implementation's existing actions.
 */
package zalmerio.middleware.bl.commons.view.common;

import java.util.List;

import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;

public interface ActionSupport {
	List<Action> getItemActionResponses();
	Action[] getTableActionResponses();
	void setItemActionResponses(List<Action> actionResponses);
	void setTableActionResponses(Action[] actionResponses);
	void setDoubleClickActionResponses(Action[] actionResponses);
    Action[] getDoubleClickActionResponses();
    void addActionGroup(ActionGroup actionGroup);
}
