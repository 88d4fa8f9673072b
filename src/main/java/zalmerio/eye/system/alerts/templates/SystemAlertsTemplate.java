package zalmerio.eye.system.alerts.templates;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Alert message template read from a SystemAlertsTemplate element; its text content is the
 * template body.
 */
public class SystemAlertsTemplate {

	/**
	 * Placeholders in templates begin with this prefix; the HTML value prefix is built from it.
	 */
	public static final String PLACEHOLDER_PREFIX = "XPLG_";

	public static final String HTML_VALUE_PREFIX = PLACEHOLDER_PREFIX + "HTML:";

	public static final String SYSTEM_ALERTS_TEMPLATE_TAG = "SystemAlertsTemplate";
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_HANDLER_CLASS_KEY = "handlerClassKey";
	public static final String ATT_IS_HTML = "isHtml";
	public static final String ATT_HTML_STYLES = "htmlStyles";
	public static final String ATT_SUBJECT = "subject";

	protected String id;
	protected String name;
	protected String handlerClassKey;
	protected boolean isHtml;
	protected String htmlStyles;
	protected String[] htmlStylesList;
	protected String subject;
	protected String content;
	
	public SystemAlertsTemplate() {
		
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the handlerClassKey
	 */
	public String getHandlerClassKey() {
		return handlerClassKey;
	}

	/**
	 * @param handlerClassKey the handlerClassKey to set
	 */
	public void setHandlerClassKey(String handlerClassKey) {
		this.handlerClassKey = handlerClassKey;
	}

	/**
	 * @return the isHtml
	 */
	public boolean isHtml() {
		return isHtml;
	}

	/**
	 * @param isHtml the isHtml to set
	 */
	public void setHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}

	/**
	 * @return the htmlStylesList
	 */
	public String[] getHtmlStyles() {
		return htmlStylesList;
	}

	/**
	 * @param htmlStyles the htmlStyles to set
	 */
	public void setHtmlStyles(String htmlStyles) {
		this.htmlStyles = htmlStyles;
		// Style names are separated by commas and are not trimmed. A null value leaves the
		// previous list in place.
		if (htmlStyles != null) {
			this.htmlStylesList = htmlStyles.split(",");
		}
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	public void setConfiguration(Element elem) {

		this.setId(XMLUtil.getAttribute(elem, SystemAlertsTemplate.ATT_ID, null));
		this.setName(XMLUtil.getAttribute(elem, SystemAlertsTemplate.ATT_NAME, null));
		this.setHandlerClassKey(XMLUtil.getAttribute(elem, SystemAlertsTemplate.ATT_HANDLER_CLASS_KEY, null));
		this.setHtml(XMLUtil.getAttribute(elem, SystemAlertsTemplate.ATT_IS_HTML, false));
		this.setHtmlStyles(XMLUtil.getAttribute(elem, SystemAlertsTemplate.ATT_HTML_STYLES, null));
		this.setSubject(XMLUtil.getAttribute(elem, SystemAlertsTemplate.ATT_SUBJECT, null));

		// The body is taken from the first child node only. An element with no children throws
		// here, and a body split into several nodes, such as text followed by CDATA, is cut off
		// after the first.
		String content = elem.getFirstChild().getNodeValue();
		// Empty content leaves content unchanged, which is null for a new template.
		if (content != null && content.length() > 0) {
			this.setContent(content.trim());
		}

	}

}
