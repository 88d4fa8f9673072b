package zalmerio.logic.alert.engine;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.common.ModelParadigm;

/**
 * An action run by the alert engine for each alert it processes. The type names the kind of
 * action (mail, task, sysout ...) and is set by each subclass; the failed flag tells
 * AlertProcessUnit to keep the alert for a retry.
 */
public abstract class AlertAction extends ModelParadigm {

	protected String type = null;

	protected boolean failed = false;

	public AlertAction() {
		super();
	}

	/**
	 * Runs the action with the alert data.
	 * 
	 * @param alert
	 * @return true if the action was done
	 */
	public abstract boolean processAlert(LogicAlert alert);

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
