/*
 * Lists the pattern-type forms. executeProcess reads each file in the
 * administration/adddata/pattern/field resource directory as a PatternForm and returns them as a
 * list. getAuditMessage records the call as a VIEW in the ADD_DATA context.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import java.io.File;
import java.util.ArrayList;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.addata.pojo.PatternForm;

public class PatternsTypesBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		ArrayList<PatternForm> forms = new ArrayList<PatternForm>();
		File dir = getResourceFile("administration/adddata/pattern/field");
		// A missing directory gives an empty list rather than an error.
		if (dir != null && dir.exists()) {
			File files[] = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					// Each file is loaded on its own, so one unreadable form is logged and skipped
					// while the rest are still returned; a null result is skipped too.
					try {
						PatternForm patternForm = loadFile(file.getAbsolutePath(), PatternForm.class, true);
						if (patternForm != null) {
							forms.add(patternForm);
						}
					} catch (Exception e) {
						e.printStackTrace();
						log.error("Failed to load form for path " + file, e);
					}
				}
			}
		}

		return forms;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Get pattern types forms ", AuditActionType.VIEW, AuditActionContext.ADD_DATA);
	}

}
