/*
 * Reads another workflow configuration file during configuration, not at run time, by passing the
 * current context to a ZalmerioWorkFlowManager built on that file. The path is resolved against
 * the context's base directory when one is set. A missing file attribute or a file that does not
 * exist is logged, and the tag then does nothing further.
 */
package zalmerio.eye.workflow.tags.common;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.ZalmerioWorkFlowManager;
import zalmerio.eye.workflow.ZalmerioWorkTag;

public class WorkFlowConfTag extends ZalmerioWorkTag {

	public static final String WORK_FLOW_CONF_TAG = "WorkFlowConf";
	public static final String FILE_ATT = "file";

	public String getTagName() {
		return WORK_FLOW_CONF_TAG;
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
		ZalmerioWorkFlowManager manager = new ZalmerioWorkFlowManager(f);
		manager.getZalmerioWorkFlowConfiguration(getContext());
	}
}
