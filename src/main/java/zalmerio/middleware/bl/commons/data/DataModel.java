/*
 * Base serializable model carrying an optional ActionGroup; ListDataModel and TreeDataModel extend
 * it with list or tree content.
 */
package zalmerio.middleware.bl.commons.data;

import java.io.Serializable;

import zalmerio.middleware.bl.commons.configuration.ActionGroup;

public class DataModel implements Serializable {

	private static final long serialVersionUID = -6092036267686786096L;
	
	private ActionGroup actionGroup;

	public DataModel() {
		
	}

	public ActionGroup getActionGroup() {
		return actionGroup;
	}

	public void setActionGroup(ActionGroup actionGroup) {
		this.actionGroup = actionGroup;
	}
	
}
