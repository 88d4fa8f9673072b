/*
 * Alert action that fills its configured message template with the alert's data properties. It
 * writes the result either to the log at error level or to standard output, depending on useLog.
 */
package zalmerio.logic.alert.engine.actions;

import org.apache.log4j.Logger;

import zalmerio.logic.alert.AlertFormatter;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.engine.AlertAction;

public class SystemOutAlertAction extends AlertAction {

	public static final String SYSTEM_OUT_TYPE = "sysout";
	
	protected static Logger log = Logger.getLogger(SystemOutAlertAction.class);

	/**
	 * Template passed to AlertFormatter. It starts empty rather than null, but setMessage can
	 * replace it with any value.
	 */
	protected String message = "";

	protected boolean useLog=false;
	
	public SystemOutAlertAction() {
		super();
		setType(SYSTEM_OUT_TYPE);
	}

	/**
	 * formats the message with the alert data and writes it to the log or to System.out
	 * 
	 * @param alert
	 * @return always true
	 */
	public boolean processAlert(LogicAlert alert) {
		String msg = AlertFormatter.formatMessage(alert.getDataAsProperties(), this.message);

		// With useLog set, the text goes to the log at error level whatever the alert's nature.
		if (useLog){
			log.error(msg);
		}
		else {
			System.out.println(msg);
		}
		// No failure is ever reported; an exception from formatting propagates to the caller
		// instead.
		return true;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isUseLog() {
		return useLog;
	}

	public void setUseLog(boolean useLog) {
		this.useLog = useLog;
	}

}
