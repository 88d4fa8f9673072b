/*
 * Chains the HTML step and the PDF step in one call. The layout settings from
 * GenerateHtmlBEExecuter go straight to GeneratePdfBEExecuter, whose JSON result is returned.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlParams;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlResponse;

public class GeneratePdfFromHtmlBEExecuter extends BEExecuter {
	
	
	private HttpServletRequest request;
	private GenerateHtmlParams generateHtmlParams;
	
	public GeneratePdfFromHtmlBEExecuter (HttpServletRequest request, GenerateHtmlParams generateHtmlParams ){
		this.request = request;
		this.generateHtmlParams = generateHtmlParams;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}	

	@Override
	protected Object executeProcess() throws Exception {		
		
		GenerateHtmlBEExecuter executer = new  GenerateHtmlBEExecuter(request, generateHtmlParams);		
		// executeProcess is called directly on both executers rather than execute. A null result
		// from the HTML step is handed on to the PDF step unchanged.
		GenerateHtmlResponse htmlResponse = (GenerateHtmlResponse) executer.executeProcess();
		
		GeneratePdfBEExecuter pdfbeExecuter = new GeneratePdfBEExecuter(request, htmlResponse);		
		return  pdfbeExecuter.executeProcess();
	}
}
