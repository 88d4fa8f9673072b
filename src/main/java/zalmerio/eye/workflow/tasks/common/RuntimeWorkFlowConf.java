/*
 * Delays loading another workflow configuration file until the task first runs, then executes one
 * task from it. Configuration only resolves the file against the base directory and records the
 * reload flag and the target id. execute loads the file into the context, picks the target or the
 * configuration's default task, keeps it and delegates to it.
 */
package zalmerio.eye.workflow.tasks.common;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkFlowConfiguration;
import zalmerio.eye.workflow.ZalmerioWorkFlowManager;
import zalmerio.eye.workflow.ZalmerioWorkTask;

public class RuntimeWorkFlowConf extends ZalmerioWorkTask {

	public static final String RUNTIME_WORK_FLOW_CONF_TAG = "RuntimeWorkFlowConf";
	public static final String FILE_ATT = "file";
	public static final String RELOAD_ATT = "reload";
	public static final String TARGET_ATT = "target";

	protected File confFile;
	protected boolean reload = false;
	protected String targetId;
	protected ZalmerioWorkTask task;
	protected boolean isLoaded = false;

	public String getTagName() {
		return RUNTIME_WORK_FLOW_CONF_TAG;
	}

	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);

		String file = XMLUtil.getAttribute(elem, FILE_ATT, null);
		if (file == null) {
			log.error("WorkFlowConfTag failed to seWorkFlowConfiguration.No file was found");
			return;
		}
		File baseDir = getContext().getBaseDir();
		File f = baseDir == null ? new File(file) : new File(
				baseDir, file);
		if (!f.exists()) {
			log.error("WorkFlowConfTag failed to seWorkFlowConfiguration.File not exists "
					+ f.getAbsolutePath());
			return;
		}
		
		confFile = f;
		reload = XMLUtil.getAttribute(elem, RELOAD_ATT, false);
		targetId = XMLUtil.getAttribute(elem, TARGET_ATT, null);

	}

	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		// A null confFile means configuration stopped early, so nothing is loaded and, because
		// task stays null, nothing runs.
		if (confFile != null) {
			if (!isLoaded) {
				ZalmerioWorkFlowManager manager = new ZalmerioWorkFlowManager(
						confFile);
				ZalmerioWorkFlowConfiguration config = manager
						.getZalmerioWorkFlowConfiguration(getContext());
				if (config == null) {
					log.error("No ZalmerioWorkFlowConfiguration for "
							+ confFile);
					isLoaded = true;
					return;
				}

				// The default task id is stored in targetId, so with reload on, later loads look
				// up that same id and not a new default.
				if (targetId == null) {
					targetId = config.getDefaultTask();
				}

				if (targetId != null)
					task = (ZalmerioWorkTask) getContext().getWorkUnit(
							targetId);

				if (task == null) {
					log.error("RuntimeWorkFlowConfTag failed to create task.No task for target "
									+ targetId);
					isLoaded = true;
					return;
				}

				// With reload true, isLoaded stays false and the file is read again on every
				// execute. The failure branches above set isLoaded, so a failed load is not tried
				// again.
				if (!reload)
					isLoaded = true;

			}
		}
		if (task != null) {
			task.execute(runtime);
		}
	}

}
