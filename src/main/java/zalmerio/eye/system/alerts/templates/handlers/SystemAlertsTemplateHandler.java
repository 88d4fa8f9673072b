package zalmerio.eye.system.alerts.templates.handlers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplate;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateRequest;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateResult;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplatesManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A base class for system alerts templates handlers.
 * A handler is used to update the result of a template.
 * <br>
 * Derived classes should implement the abstract 'updateTemplateResult' method and update the
 * relevant TemplateResult fields for the specific template name associated with the handler.
 *
 */
public abstract class SystemAlertsTemplateHandler
{
	/**
	 * When null, generateTemplateResult returns null and does nothing else.
	 */
	protected SystemAlertsTemplate template;

	/**
	 * Get the template associated with this handler. 
	 */
	public SystemAlertsTemplate getTemplate()
	{
		return template;
	}

	/**
	 * Set the template associated with this handler. 
	 */
	public void setTemplate(SystemAlertsTemplate template)
	{
		this.template = template;
	}
	
	/**
	 * Update the template result.
	 * This is where derived classes should update the template result (as needed).
	 */
	public abstract void updateTemplateResult(SystemAlertsTemplateResult templateResult, SystemAlertsTemplateRequest request);
	
	/**
	 * Generate a template result (this implements the algorithm).
	 */
	public final SystemAlertsTemplateResult generateTemplateResult(SystemAlertsTemplateRequest request)
	{
		// Order matters: basic extra data is added before the subclass hook, and placeholders are
		// replaced last so values set by the hook are used.
		SystemAlertsTemplateResult templateResult = null;
		
		if (template != null)
		{
			// The same map instance is mutated by updateBasicExtraData and the hook, so later
			// entries are visible to the replacement below.
			HashMap<String, Object> extraData = request.getExtraData();
			
			//***********************************************************************************************************
			// Create a new TemplateResult with the template subject and content
			//***********************************************************************************************************
			templateResult = new SystemAlertsTemplateResult(template.getSubject(), template.getContent());
		
			updateBasicExtraData(request);
			
			//***********************************************************************************************************
			// Update the template result
			//***********************************************************************************************************
			updateTemplateResult(templateResult, request);
			
			//***********************************************************************************************************
			// Update the extra data fields values in the template subject and content
			//***********************************************************************************************************
			templateResult.setSubject(replaceStrings(templateResult.getSubject(), extraData));
			
			String content = replaceStrings(templateResult.getContent(), extraData); 
			
			// The basic and final content start out identical here.
			templateResult.setBasicContent(content);
			
			templateResult.setContent(content);
		}
		
		return templateResult;
	}
	
	/**
	 * Update the basic fields of the extra data hash map.
	 */
	private void updateBasicExtraData(SystemAlertsTemplateRequest request)
	{
		// Every entry is only added when absent, so callers may preset any of these values.
		HashMap<String, Object> extraData = request.getExtraData();
		
		updateHtmlStylesExtraData(request);
		
		if (!extraData.containsKey("ALERT_TIME"))
		{
			SystemAlert systemAlert = request.getSystemAlert();
			
			// -1 means no alert timestamp is available; a created timestamp of -1 also falls back
			// to the current time.
			long alertTime = -1;
			
			if (systemAlert != null)
			{
				alertTime = systemAlert.getCreatedTimestamp();
			}
			
			if (alertTime == -1)
			{
				alertTime = System.currentTimeMillis();
			}
			
			extraData.put("ALERT_TIME", DateUtil.formatDate(alertTime));
		}
		
		if (!extraData.containsKey("MACHINE_NAME_UID"))
		{
			extraData.put("MACHINE_NAME_UID", Configuration.getMachineNameUid());
		}
		
		if (!extraData.containsKey("MACHINE_NAME_FULL_UID"))
		{
			extraData.put("MACHINE_NAME_FULL_UID", Configuration.getMachineNameUidWithIP());
		}
		
		//***************************************************************************************************************************
		// Add the XPLG_KNOWLEDGEBASE_LINK 
		//***************************************************************************************************************************
		if (!extraData.containsKey("KNOWLEDGEBASE_LINK"))
		{
			// Built from the template id, e.g. id "X" gives
			// redirectRequest=ZALMERIO_SYSTEM_STATUS_X; the prefix below keeps this markup from
			// being encoded.
			String knowledgebaseLink = "<a href=\"http://support.vendor.example/product/redirects.jsp?redirectRequest=ZALMERIO_SYSTEM_STATUS_" + request.getTemplateId() + "\" target=\"_blank\">the Acme knowledge base</a>";
			
			extraData.put("KNOWLEDGEBASE_LINK", "XPLG_HTML:" + knowledgebaseLink);
		}
	}
	
	/**
	 * Update the HTML style fields of the extra data hash map.
	 */
	private void updateHtmlStylesExtraData(SystemAlertsTemplateRequest request)
	{
		HashMap<String, Object> extraData = request.getExtraData();
		SystemAlertsTemplatesManager systemAlertsTemplatesManager = SystemAlertsTemplatesManager.getInstance();
		
		// Each style name is both an extra-data key and a placeholder name.
		String[] htmlStyles = template.getHtmlStyles();
		
		if (htmlStyles != null)
		{
			for (int i = 0; i < htmlStyles.length; i++)
			{
				String htmlStyle = systemAlertsTemplatesManager.getTemplatesHtmlStyle(htmlStyles[i]);
				
				if (htmlStyle != null)
				{
					// A style already used in this request maps to an empty string so its block
					// appears only once.
					if (request.isHtmlStyleUsed(htmlStyles[i]))
					{
						extraData.put(htmlStyles[i], "");
					}
					else
					{
						extraData.put(htmlStyles[i], "XPLG_HTML:" + htmlStyle);
						request.addHtmlStyleUsed(htmlStyles[i]);
					}
				}
			}
		}
	}

	/**
	 * Replace all patterns of the form [XPLG_XXX] in the source text string with the corresponding value extracted from the given extra data hash map.
	 * Any pattern that is left unmodified is removed (replaced with empty string). 
	 */
	private String replaceStrings(String source, HashMap<String, Object> extraData)
	{
		if (source == null)
		{
			return null;
		}
		
		String result = source;
		boolean isHtmlTemplate = template.isHtml();
		
		int prefixLength = "XPLG_HTML:".length();
		
		// Entries are applied in HashMap order, so one value containing another [XPLG_...]
		// placeholder may or may not be expanded later.
		Iterator it = extraData.entrySet().iterator();
		Map.Entry<String, Object> entry = null;
		while (it.hasNext())
		{
			entry = (Map.Entry)it.next();
			String key = entry.getKey();
			Object obj = entry.getValue();
			
			// Non-String values are ignored, so their placeholders are removed by the cleanup
			// below.
			if (obj instanceof String)
			{
				String value = (String)obj;
				
				// In HTML templates plain values are encoded while values prefixed with XPLG_HTML:
				// are inserted raw without the prefix; text templates get the value as is.
				if (isHtmlTemplate)
				{
					if (value.startsWith("XPLG_HTML:"))
					{
						value = value.substring(prefixLength);
					}
					else
					{
						value = WebUtil.doHTMLEncoding(value, true);
					}
				}
				
				result = ZalmerioUtil.replaceAll(result, "[XPLG_" + key + "]", value);
			}
		}
		
		// Leftover placeholders of uppercase letters and underscores are dropped; names with
		// digits or lowercase letters survive.
		result = result.replaceAll("\\[XPLG_[A-Z_]+\\]", "");
		
		return result;
	}
	
	/**
	 * Only these exact lowercase tags without attributes are removed.
	 */
	protected String removeHtmlTags(String content)
	{
		String result = content;
		
		result = ZalmerioUtil.replaceAll(result, "<html>", "");
		result = ZalmerioUtil.replaceAll(result, "</html>", "");
		result = ZalmerioUtil.replaceAll(result, "<head>", "");
		result = ZalmerioUtil.replaceAll(result, "</head>", "");
		result = ZalmerioUtil.replaceAll(result, "<body>", "");
		result = ZalmerioUtil.replaceAll(result, "</body>", "");
		
		return result;
	}
	
	/**
	 * With the sample text both placeholders are removed, printing "aaa bbb  ddd  fff".
	 */
	public static void main(String[] args)
	{
		String txt = "aaa bbb [XPLG_CCC_CCC] ddd [XPLG_EEE] fff";
		
		String result = txt.replaceAll("\\[XPLG_[A-Z_]+\\]", "");
		
		System.out.println(txt);
		System.out.println(result);
	}
}
