/*
 * Reads the PDF layout settings for an HTML export out of the request and returns them as a
 * GenerateHtmlResponse. PDFUtil builds a query from the request and the given params, then an
 * HTMLRequest. The URL, HTML and named parameters of that HTMLRequest are copied into the
 * response, with missing values replaced by defaults. GeneratePdfBEExecuter takes this response as
 * its input when the two are chained.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.util.pdf.HTMLRequest;
import zalmerio.eye.util.pdf.HTMLRequestQuery;
import zalmerio.eye.util.pdf.PDFUtil;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlParams;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlResponse;

public class GenerateHtmlBEExecuter extends BEExecuter {
	
	private HttpServletRequest request;
	private GenerateHtmlParams generateHtmlParams;
	
	public GenerateHtmlBEExecuter (HttpServletRequest request, GenerateHtmlParams generateHtmlParams ){
		this.request = request;
		this.generateHtmlParams = generateHtmlParams;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}	

	@Override
	protected Object executeProcess() throws Exception {
		// Every field starts empty. When PDFUtil returns no HTMLRequest, the response therefore
		// carries empty strings throughout, including includeTimestampInFileName, with landscape
		// set to true.
		String url = "";
		String html = "";
		String outputFilePrefix = "" ;
		String includeTimestampInFileName="";
		String pageHeaderString = "";
		String pageHeaderHeight = "";
		String pageHeaderPagesToSkip = "";
		String pageFooterString = "";
		String pageFooterHeight = "";
		String pageFooterPagesToSkip = "";
		String windowWidth = "";
		//initialized to true, meaning that the report is in landscape. False means that it is in portrait
		boolean landscapeValue = true; 
		
		try{
			HTMLRequestQuery query = PDFUtil.createHTMLRequestQuery(request, generateHtmlParams);
			HTMLRequest htmlRequest = PDFUtil.createHTMLRequest(request, query);
			
			if (null != htmlRequest) {
				url = htmlRequest.getUrl();
				if (null == url) {
					url = "";
				}
				html = htmlRequest.getHtml();
				if (null == html) {
					html = "";
				}
				outputFilePrefix = htmlRequest.getParameter("outputFilePrefix");
				if(null == outputFilePrefix){
					outputFilePrefix = "";
				}
				// Unlike the other parameters, a missing includeTimestampInFileName defaults to
				// "true" rather than to an empty string.
				includeTimestampInFileName = htmlRequest.getParameter("includeTimestampInFileName");
				if(null == includeTimestampInFileName){
					includeTimestampInFileName = "true";
				}
				pageHeaderString = htmlRequest.getParameter("pageHeaderString");
				if(null == pageHeaderString){
					pageHeaderString = "";
				}
				pageHeaderHeight = htmlRequest.getParameter("pageHeaderHeight");
				if(null == pageHeaderHeight){
					pageHeaderHeight = "";
				}
				pageHeaderPagesToSkip = htmlRequest.getParameter("pageHeaderPagesToSkip");
				if(null == pageHeaderPagesToSkip){
					pageHeaderPagesToSkip = "";
				}
				pageFooterString = htmlRequest.getParameter("pageFooterString");
				if(null == pageFooterString){
					pageFooterString = "";
				}
				pageFooterHeight = htmlRequest.getParameter("pageFooterHeight");
				if(null == pageFooterHeight){
					pageFooterHeight = "";
				}
				pageFooterPagesToSkip = htmlRequest.getParameter("pageFooterPagesToSkip");
				if(null == pageFooterPagesToSkip){
					pageFooterPagesToSkip = "";
				}
				windowWidth = htmlRequest.getParameter("windowWidth");
				if(null == windowWidth){
					windowWidth = "";
				}
				// Boolean.parseBoolean ignores case and maps anything but "true" to false. So
				// "TRUE" gives true while "yes" or "1" gives false; only a missing parameter
				// yields the landscape default.
				String landscapeValueStr = htmlRequest.getParameter("landscapeValue");
				if(null != landscapeValueStr){
					try{
						landscapeValue = Boolean.parseBoolean(landscapeValueStr);
					} catch (Exception e ){
						//just use the default unless value passed in is a valid boolean
						landscapeValue = true; 
					}
				} else {
					landscapeValue = true;
				}
			}
		} catch (Exception e ){
			ErrorModel.log.error("An error occurred in generateHtml.jsp", e);
			error = e.getMessage();
			return null;
		}
		GenerateHtmlResponse res = new GenerateHtmlResponse();
		res.setUrl(url);
		res.setHtml(html);
		res.setOutputFilePrefix(outputFilePrefix);
		res.setIncludeTimestampInFileName(includeTimestampInFileName);
		res.setPageHeaderString(pageHeaderString);
		res.setPageHeaderHeight(pageHeaderHeight);
		res.setPageHeaderPagesToSkip(pageHeaderPagesToSkip);
		
		res.setPageFooterString(pageFooterString);
		res.setPageFooterHeight(pageFooterHeight);
		res.setPageFooterPagesToSkip(pageFooterPagesToSkip);
		res.setWindowWidth(windowWidth);
		// Landscape is passed on as the string "true" or "false".
		res.setLandscapeValue(String.valueOf(landscapeValue));
		return res;
	}
}
