/*
 * Runs a configured log collection unit as a registered task and lists it as a system process
 * while it runs. execute checks the disabled flag and the license, registers, creates a fresh
 * JobStatus, adds process info, then calls init and start on the unit; the finally block
 * unregisters, disposes the unit and removes the process info. The unit is loaded from and saved
 * to a nested CollectionUnit element, and stop forwards to the unit.
 */
package zalmerio.eye.automation.tasks.logcollection;

import com.zalmerio.logcollection.CollectionUnit;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.XMLUtil;

public class LogCollectionTask extends XpoTask implements ZalmeRioSystemProcess {

	private static final Logger log = Logger.getLogger(LogCollectionTask.class);
	public static final String TYPE_LOG_COLLECTION_DB = "logCollectionDb";

	protected CollectionUnit cu;
	protected ZalmeRioSystemProcessInfo processInfo = null;

	public void execute() {
		// Starts true so that only a refusal from register skips the cleanup in finally.
		boolean canRun = true;
		try {
			if (isDisabled()) {
				return;
			}

			if(!shouldBeExecutedByLicense()){
				return;
			}
			
			canRun = register();
			if (!canRun) {
				log.error("Cannot execute task " + getName() + "(" + getId()
						+ ")");
				return;
			}

			// Each run gets a new status object, which is then passed into the process info.
			status = new JobStatus();

			addProcessInfo(SystemUserConext.getSystemUserContext(), status,
					"Execute log collection task " + getName() + " (" + getId()
							+ ")");
			status.addStatus("Start executing log collection " + getName());
			if (cu != null) {
				cu.init();
				cu.start();
			} else {
				log.error("Failed to execute log collection task " + getName()
						+ " (" + getId() + "), collection unit is null");
			}
			status.addStatus("Finished executing log collection " + getName());
		} catch (Throwable e) {
			log.error("Failed to execute task " + getName(), e);

		} finally {
			if (canRun) {
				try {
					unRegister();
				} catch (Throwable t) {
					log.error("Failed to unregister task " + getName() + " ("
							+ getId() + ")", t);
				}

				// The unit is disposed after every execution that register did not refuse, including
				// the early returns before it, so each run relies on init to rebuild its state.
				if (cu != null) {
					cu.dispose();
				}

				removeProcessInfo();
			}
		}
	}

	public void addProcessInfo(UserContext context, JobStatus status,
			String desc) {
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		// processInfo is kept in a field so removeProcessInfo can remove the same entry later; it
		// is only added to the manager when creation returned non-null.
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(
				"TASKS", id, getName(), desc, this, context,
				status, null, "Task", getId(), getName(), null);
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}

	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		Element cuElem = XMLUtil.getElementByTagName(elem,
				"CollectionUnit");
		// Without a CollectionUnit child, any unit set earlier is kept.
		if (cuElem != null) {
			CollectionUnit cu = new CollectionUnit();
			cu.setConfiguration(cuElem);
			setCu(cu);
		}
	}

	@SuppressWarnings("unchecked")
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey",
				LogCollectionTask.class.getName());
		// The unit's element is nested under the task element, where setConfiguration looks for
		// it.
		if (cu != null) {
			Element cuElem = cu.getConfiguration(doc);
			if (cuElem != null) {
				elem.appendChild(cuElem);
			}
		}
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_LOG_COLLECTION_DB;
	}

	@Override
	public String getDisplayType() {
		return "Export Data to Database";
	}
 

	@Override
	public void stop() {
		if (cu != null) {
			cu.stop();
		}
	}

	public CollectionUnit getCu() {
		return cu;
	}

	public void setCu(CollectionUnit cu) {
		this.cu = cu;
	}
}
