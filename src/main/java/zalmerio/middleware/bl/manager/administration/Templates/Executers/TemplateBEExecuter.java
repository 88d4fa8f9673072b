package zalmerio.middleware.bl.manager.administration.Templates.Executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.TemplatesHandler;

/**
 * Loads one template as a TemplateModel, as the data of the save-as-template form. Without a
 * template id the model is empty; an unknown id fails.
 */
public class TemplateBEExecuter extends BEExecuter {

	private String templateId;
	private TemplatesHandler handler = new TemplatesHandler();

	@Override
	protected Object executeProcess() throws Exception {
		return handler.getTemplateModelById(templateId);
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
}
