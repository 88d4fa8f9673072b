/*
 * Combines a rules status and an integrity status into one summary for a collection entry. In
 * detailed mode, each part appends plain text to the request buffer. In short mode, each part
 * appends its label. If the part reports ok, it is rendered again in detailed mode into a separate
 * buffer, and that escaped text becomes the tooltip of an info-icon image followed by optional
 * View and Edit links. addStatus merges another entry's integrity status into this one.
 */
package zalmerio.eye.system.health.repository.collection.status;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryCollectionDataStatus implements Serializable {

	private static final long serialVersionUID = -5163199142326123528L;
	
	
	protected SystemHealthRepositoryCollectionDataRulesStatus rulesStatus;
	/**
	 * Typed by the abstract base, so the concrete subclass decides both the text and whether
	 * addStatus can merge anything into it.
	 */
	protected SystemHealthRepositoryCollectionDataAbstractIntegrityStatus integrityStatus;
	
	
	
	
	public SystemHealthRepositoryCollectionDataRulesStatus getRulesStatus() {
		return rulesStatus;
	}
	public void setRulesStatus(SystemHealthRepositoryCollectionDataRulesStatus rulesStatus) {
		this.rulesStatus = rulesStatus;
	}
	
	
	
	
	public SystemHealthRepositoryCollectionDataAbstractIntegrityStatus getIntegrityStatus() {
		return integrityStatus;
	}
	public void setIntegrityStatus(SystemHealthRepositoryCollectionDataAbstractIntegrityStatus integrityStatus) {
		this.integrityStatus = integrityStatus;
	}






	/**
	 * The fresh request starts with an empty buffer, so the returned text holds only what this
	 * call produced.
	 */
	public String getSummary(boolean detailed, String baseDirectory, String key) {
		
		SystemHealthRepositoryCollectionDataStatusRequest request = new SystemHealthRepositoryCollectionDataStatusRequest();
		request.setDetailed(detailed);
		request.setBaseDirectory(baseDirectory);
		request.setKey(key);
		
		updateSummary(request);
	
		return request.buffer.toString();
		
	}








	public void updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request) {
		if(request.buffer!=null) {
			if(this.rulesStatus != null) {
				SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result = this.rulesStatus.updateSummary(request);
				// Only the short form gets a tooltip, because the detailed form already holds the
				// full text.
				if(result.isOk() && !request.detailed) {
					
					// A separate request keeps the detailed text out of the caller's buffer. It
					// copies the key and base directory so the rendering matches the caller's
					// context.
					SystemHealthRepositoryCollectionDataStatusRequest detailedRequest = new SystemHealthRepositoryCollectionDataStatusRequest();
					detailedRequest.setBuffer(new StringBuffer());
					detailedRequest.setDetailed(true);
					detailedRequest.setBaseDirectory(request.getBaseDirectory());
					detailedRequest.setKey(request.getKey());
					
					this.rulesStatus.updateSummary(detailedRequest);
					
					String detailedStatusSummary = detailedRequest.getBuffer().toString();
					// Empty detail text, as when the monitor configuration is missing, adds no
					// icon and no links.
					if(detailedStatusSummary != null && detailedStatusSummary.length()>0) {
						detailedStatusSummary = escapeHtml(detailedStatusSummary);
						appendHelpIndicator(request, "volume", "Data Volume Issues", detailedStatusSummary);
						// The link flags come from the short-mode result; the rules status sets
						// them only in that branch.
						appendExternalLinks(request, result);
					}
				}
			}
			
			if(this.integrityStatus != null) {

				SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result = this.integrityStatus.updateSummary(request);
				if(result.isOk() && !request.detailed) {
					SystemHealthRepositoryCollectionDataStatusRequest detailedRequest = new SystemHealthRepositoryCollectionDataStatusRequest();
					detailedRequest.setBuffer(new StringBuffer());
					detailedRequest.setDetailed(true);
					detailedRequest.setBaseDirectory(request.getBaseDirectory());
					detailedRequest.setKey(request.getKey());
					
					this.integrityStatus.updateSummary(detailedRequest);
					
					String detailedStatusSummary = detailedRequest.getBuffer().toString();
					if(detailedStatusSummary != null && detailedStatusSummary.length()>0) {
						
						detailedStatusSummary = escapeHtml(detailedStatusSummary);
						// This runs after escapeHtml, so the inserted <br> tags survive this step.
						// Rules details instead keep raw newlines, which escapeJsString later
						// writes as \n.
						detailedStatusSummary = ZalmerioUtil.replaceAll(detailedStatusSummary, "\n","<br>");
						appendHelpIndicator(request, "configuration", "Data Configuration Issues", detailedStatusSummary);
						appendExternalLinks(request, result);
						
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Builds an img tag whose mouse handlers pass the title and message to onHelpIndicatorOver.
	 * Each value is escaped for a single-quoted JavaScript string first and for the HTML attribute
	 * second, because the browser decodes the attribute before the script runs.
	 */
	protected void appendHelpIndicator(SystemHealthRepositoryCollectionDataStatusRequest request, String suffix, String title, String message) {
		StringBuffer infoIndicatorBuffer = new StringBuffer();

		infoIndicatorBuffer.append("<img src=\"");
		if(request.baseDirectory != null) {
			infoIndicatorBuffer.append(escapeHtml(request.baseDirectory));
		}
		
		// The timestamp suffix makes element ids differ between calls; for example, key "web01"
		// gives "web01_volume_" plus the current milliseconds, and a null key becomes "null".
		String tmpKey = request.key+"_"+suffix+"_"+System.currentTimeMillis();
		String jsKey = escapeHtml(escapeJsString(tmpKey));
		
		infoIndicatorBuffer.append("images/systemhealth/infoIndicator.png\" border=\"0\" style=\"vertical-align:middle;\" class=\"SYSTEM_HEALTH_HELP_INDICATOR\" id=\"helpIndicator_");
		infoIndicatorBuffer.append(escapeHtml(tmpKey));
		
		infoIndicatorBuffer.append("\" onMouseOver=\"javascript:onHelpIndicatorOver('helpIndicator_");
		infoIndicatorBuffer.append(jsKey);
		infoIndicatorBuffer.append("', 'true', '");
		infoIndicatorBuffer.append(escapeHtml(escapeJsString(title)));
		
		infoIndicatorBuffer.append("', '");
		infoIndicatorBuffer.append(escapeHtml(escapeJsString(message)));
		
		// The hide call in onMouseOut runs only when document.all is absent; onMouseLeave issues
		// the same call unconditionally.
		infoIndicatorBuffer.append("')\" onMouseOut=\"javascript:if(!document.all){onHelpIndicatorOver('helpIndicator_");
		infoIndicatorBuffer.append(jsKey);
		infoIndicatorBuffer.append("', 'false')}\" onMouseLeave=\"javascript:onHelpIndicatorOver('helpIndicator_");
		infoIndicatorBuffer.append(jsKey);
		infoIndicatorBuffer.append("', 'false')\">");

		
		request.buffer.append(infoIndicatorBuffer.toString());
	}


	/**
	 * The key is URL-encoded as a query value and then HTML-escaped for the attribute; for
	 * example, "a&b" becomes "a%26b".
	 */
	protected void appendExternalLinks(SystemHealthRepositoryCollectionDataStatusRequest request, SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result) {
		StringBuffer externalLinksBuffer = new StringBuffer();
		if(result.isAddViewLink()) {
			externalLinksBuffer.append("&nbsp;");
			externalLinksBuffer.append("<a href=\"").append(escapeHtml(String.valueOf(request.getBaseDirectory()))).append("loggers/logviewAction.jsp?logid=").append(escapeHtml(encodeUrlParam(request.getKey()))).append("\" target=\"new\">View</a>");
		}
		if(result.isAddEditLink()) {
			
			externalLinksBuffer.append("&nbsp;");
			externalLinksBuffer.append("<a href=\"").append(escapeHtml(String.valueOf(request.getBaseDirectory()))).append("root.jsp#/manager/data/get-data?logId=").append(escapeHtml(encodeUrlParam(request.getKey()))).append("&actionType=edit\" target=\"new\">Edit</a>");
			
		}
		request.buffer.append(externalLinksBuffer.toString());
	}


	/**
	 * Null gives null. Otherwise the five characters significant in HTML text and quoted
	 * attributes become entities, with & handled per character so nothing is escaped twice within
	 * one call.
	 */
	private static String escapeHtml(String value) {
		if(value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0 ; i < value.length() ; i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Escapes a value for a single-quoted JavaScript literal; String.valueOf turns null into the
	 * text "null" first.
	 */
	private static String escapeJsString(String value) {
		String str = String.valueOf(value);
		StringBuffer sb = new StringBuffer(str.length());
		for(int i = 0 ; i < str.length() ; i++) {
			char c = str.charAt(i);
			switch(c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	private static String encodeUrlParam(String value) {
		String str = String.valueOf(value);
		try {
			// UTF-8 is a charset every Java platform must support, so the raw-value fallback is
			// not expected to run.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}





	/**
	 * Acts only when the other status has an integrity part. If this one has none,
	 * createIntegrityStatus is called, and because its body here is empty, the guard below skips
	 * the merge unless the field has been set some other way.
	 */
	public void addStatus(SystemHealthRepositoryCollectionDataStatus status) {
		
		if(status != null && status.getIntegrityStatus()!=null) {
			if(this.integrityStatus == null) {
				
				createIntegrityStatus();
				
			}
			
			if(this.integrityStatus != null) {
				this.integrityStatus.addIntegrityStatus(status.getIntegrityStatus());
			}
			

		}
		
		
	}
	
	
	
	public void createIntegrityStatus() {
		
		
	}






}
