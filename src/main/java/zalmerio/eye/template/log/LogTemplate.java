package zalmerio.eye.template.log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.template.Template;
import zalmerio.eye.util.XMLUtil;

/**
 * describes log templates specified as a root for log configuration
 */

public class LogTemplate extends Template {
	public static final String TEMPLATE_TYPE_LOG = "log";

	/**
	 * Null unless the configuration had a LogAdmin child or a value was set explicitly.
	 */
	protected LogAdminTemplate logAdminTemplate;

	/**
	 * Return type of template
	 */
	public String getType() {
		return TEMPLATE_TYPE_LOG;
	}

	/**
	 * Generate xml configuration Document
	 * 
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc) {
		// The base element comes first, so the LogAdmin child is appended after whatever the
		// superclass writes.
		Element elem = super.getConfiguration(doc);

		if (this.logAdminTemplate != null) {
			Element e = logAdminTemplate.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		return elem;
	}

	/**
	 * Build template from xml configuration
	 * 
	 * @param elem
	 */
	public void setConfiguration(Element elem) {
		// Base fields are restored before the LogAdmin part. logAdminTemplate is replaced only
		// when a LogAdmin child exists; otherwise it keeps its current value.
		super.setConfiguration(elem);

		Element e = XMLUtil.getFirstElementByTagName(elem, LogAdminTemplate.LOG_ADMIN_TAG);
		if (e != null) {
			logAdminTemplate = new LogAdminTemplate();
			logAdminTemplate.setConfiguration(e);
		}
	}
	
	/**
	 * Build new LogBrowsingManager from data in logTemplate
	 * 
	 * @return Returns a new LogBrowsingManager
	 */
	public LogBrowsingManager createLogFromTemplate() {

		LogBrowsingManager lbm = new LogBrowsingManager();
		// Only the first DataBrowsingManager element in the stored xml data is used.
		Element lelem = (Element) this.getXmlData().getElementsByTagName("DataBrowsingManager").item(0);
		lbm.setConfiguration(lelem);
		// The name is cleared and the ID set to null, so each call yields a new, unnamed manager
		// rather than a copy of the source one.
		lbm.setName("");
		lbm.setID(null);
		return lbm;
	}

	/**
	 * Return xml data as Element
	 * 
	 * @param doc
	 * @return
	 */
	protected Element buildFromData(Document doc) {
		// Data is produced by building a fresh manager and serializing it, so the result never
		// carries the source name or ID.
		LogBrowsingManager lbm = createLogFromTemplate();
		return lbm.getConfiguration(doc);

	}

	public LogAdminTemplate getLogAdminTemplate() {
		return logAdminTemplate;
	}

	public void setLogAdminTemplate(LogAdminTemplate logAdminTemplate) {
		this.logAdminTemplate = logAdminTemplate;
	}

}
