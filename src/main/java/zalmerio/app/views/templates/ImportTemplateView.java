/*
 * Supplies the title and prompt text for the shared import screen and, on the next step, passes
 * the archive from getFile to the template manager for import, then shows the templates page. A
 * missing file or any import exception is reported through the error redirect instead.
 */
package zalmerio.app.views.templates;

import java.io.File;

import zalmerio.app.views.common.ImportView;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.TemplateManager;

/**
 *  Responsible for importing templates.
 */
public class ImportTemplateView extends ImportView {

	/*
	 * @see ImportView#getHeaderTitle()
	 */
	protected String getHeaderTitle() {
		return "Import Templates";
	}
	
	/*
	 * @see ImportView#getImportDescription()
	 */

	protected String getImportDescription() {
		return "Please specify Zalmerio templates archive full location path or network URL";
	}

	/*
	 * @see ImportView#doNext()
	 */
	public void doNext() {
		File arch = getFile();
		if(arch==null){
			addError("No archive file was supplied.");
			redirectToError();
			return;
		}
		
		try {
			TemplateManager tm = SiteManagment.getInstance().getTemplateManager();
			tm.importTemplates(arch);
		} catch (Exception e) {
			addError(e.getMessage());
			redirectToError();
			return;
		}
		redirect("/logeye/templates/templateview.jsp");
		
	}
}
