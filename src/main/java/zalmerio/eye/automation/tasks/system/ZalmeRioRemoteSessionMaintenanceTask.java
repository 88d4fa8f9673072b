/*
 * Maintenance task whose execute calls cleanSessions, which asks the RemoteSessionMgr singleton to
 * clear its objects. Configuration adds only the runtime class name under classKey to the element
 * built by the superclass.
 */
package zalmerio.eye.automation.tasks.system;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.remote.RemoteSessionMgr;

public class ZalmeRioRemoteSessionMaintenanceTask extends XpoTask {

	
	
	static Logger log = Logger.getLogger(ZalmeRioRemoteSessionMaintenanceTask.class);
	static Logger evtlog = Logger.getLogger("events");
	public static final String TYPE_REMOTE_MAINTENANCE = "zalmerioRemoteSessionMaintenance";


	public ZalmeRioRemoteSessionMaintenanceTask() {
		setType(TYPE_REMOTE_MAINTENANCE);
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", this.getClass().getName());
		return elem;
	}

	
	@Override
	public void execute() {
		cleanSessions();	
		
	}
	
	/**
	 * Protected so that a subclass can replace the cleanup step while execute stays the same.
	 */
	protected void cleanSessions() {
		RemoteSessionMgr.getInstance().clearObjects();
	}

}
