/*
 * Scheduled task that starts the online engine when online logic is active. It returns at once if
 * it is disabled or not allowed by the license. A failed database check is only logged, and the
 * engine start is still attempted after it. A RuntimeException from startup is logged and does not
 * escape execute.
 */
package zalmerio.logic.automation;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.exe.OnlineEngineControl;
import zalmerio.logic.ui.ctrl.CtrlMgr;

public class StartTransactionExpoTask extends XpoTask{
	static Logger log = Logger.getLogger(StartTransactionExpoTask.class);
	static Logger evtlog = Logger.getLogger("events");
	static final long DAY = 24 * 60 * 60 * 1000;
	public static final String TYPE_START_TRANSACTION_EXPO = "StartTransactionExpoTask";

	public StartTransactionExpoTask(){
		super();
		setType(TYPE_START_TRANSACTION_EXPO);
	}

	public void setConfiguration( Element elem ) {
		super.setConfiguration( elem );
	}
	
	public Element getConfiguration( Document doc ) {
		Element elem = super.getConfiguration( doc );
		elem.setAttribute( "classKey", "zalmerio.logic.automation.StartTransactionExpoTask" );
		return elem;
	}

	public void execute() { 
		if (isDisabled())
			return;
		if (!shouldBeExecutedByLicense())
			return;
	
		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		// This check does not stop execution; it only reports that the persistency medium is
		// unreachable.
		if (!ctrlMgr.persistencyMediumOk()) {
			log.error("Could not connect to database. Please make sure it is up");
		}
		// The configuration is read again inside the try block, so failures in reading it are
		// caught with the engine start.
		try {
			ConfigMgr conf = ConfigMgr.getInstance();
			if (conf.getXpoLogicConf().isOnlineActive()) {
				OnlineEngineControl engine = OnlineEngineControl.getInstance();
				engine.startEngine();
			}
		} catch (RuntimeException e) {
			log.error("Failed to Init onlline engine",e);
		}
	}
}
