/*
 * Turns the layout settings produced by GenerateHtmlBEExecuter into a PDF through PDFUtil. It
 * reports the outcome as a JSON object with isSuccess and path. Exceptions inside the process are
 * logged and reported as isSuccess false rather than thrown.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.pdf.PDFRequest;
import zalmerio.eye.util.pdf.PDFRequestQuery;
import zalmerio.eye.util.pdf.PDFResponse;
import zalmerio.eye.util.pdf.PDFUtil;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlResponse;

public class GeneratePdfBEExecuter extends BEExecuter {
	
	private HttpServletRequest request;
	private GenerateHtmlResponse htmlResponse;
	
	public GeneratePdfBEExecuter (HttpServletRequest request, GenerateHtmlResponse htmlResponse ){
		this.request = request;
		this.htmlResponse = htmlResponse;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}	

	@Override
	protected Object executeProcess() throws Exception {
		boolean success = true;
		String path = "";
		try {
			PDFRequestQuery query = PDFUtil.createPDFRequestQuery(request, htmlResponse);
			PDFRequest pdfRequest = PDFUtil.createPDFRequest(query);
			query.addParameter("url", "");
			PDFResponse pdfResponse = PDFUtil.generatePDF(pdfRequest);
			// Only status 0 counts as success; a null response or any other status leaves path as
			// the empty string with isSuccess false.
			if (pdfResponse != null && pdfResponse.getStatus() == 0) {
				path = pdfResponse.getPath();
				// A successful response with no path still reports isSuccess true, with path set
				// to null; otherwise the file name is URL-encoded for the UI.
				if (path != null) {
					path = WebUtil.encodeUrlFileName(path);
				}
				// passing the path to the UI
			} else {
				success = false;
			}
		} catch (Exception e) {
			ErrorModel.log.error("An error occured in generatePdf.jsp", e);
			success = false;
		}
		JSONObject resultObj = new JSONObject();
		resultObj.put("isSuccess", success);
		resultObj.put("path", path);
		return resultObj;
	}
}
