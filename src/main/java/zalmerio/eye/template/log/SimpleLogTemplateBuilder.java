/*
 * Turns an existing LogBrowsingManager into a LogTemplate by wrapping the manager's own XML
 * configuration in an XmlConfiguration element and copying its name and description.
 */
package zalmerio.eye.template.log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateBuilder;
import zalmerio.eye.util.XMLUtil;

/**
 * Builds LogTemplate based on existed LogBrowsingManager
 *
 */
public class SimpleLogTemplateBuilder extends TemplateBuilder {

	protected LogBrowsingManager logmanager = null;
	
	public void setManager(LogBrowsingManager manage)
	{
		logmanager = manage;
	}
	
	public LogBrowsingManager getogManager()
	{
		return logmanager;
	}
	
	public Template buildTemplate() throws Exception
	{
		// With no manager set the result is null rather than an exception.
		if(logmanager==null)
			return null;
		
		// the generation used here is very simple
		//  we're using the log manager's XmlConfiguration. 

		String name = logmanager.getName();
		String desc = logmanager.getDescription();
		
		Document doc = XMLUtil.buildXml();
		// The wrapper element holds the full manager configuration as the template's data.
		Element e = doc.createElement("XmlConfiguration");
		Element conf = logmanager.getConfiguration(doc);
		e.appendChild(conf);
		
		LogTemplate template = new LogTemplate();
		template.setName(name);
		template.setDescription(desc);
		template.setXmlData(e);
		// The id is derived from the manager's name through the inherited generateId.
		template.setId(generateId(name));
		
		return template;
	}
	
	
}
