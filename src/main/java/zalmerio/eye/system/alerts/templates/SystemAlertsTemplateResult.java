package zalmerio.eye.system.alerts.templates;

import zalmerio.eye.system.alerts.SystemAlert;

/**
 * A template rendered for an alert: the subject and content with their placeholders replaced,
 * the content before any HTML wrapping (basic content), and the alert it was rendered for.
 */
public class SystemAlertsTemplateResult {

	private String subject;
	private String content;
	private String basicContent;
	private SystemAlert alert;

	public SystemAlertsTemplateResult() {
	}

	/**
	 * Starts from the raw template texts; the basic content starts as the raw content.
	 */
	public SystemAlertsTemplateResult(String subject, String content) {
		this.subject = subject;
		this.content = content;
		this.basicContent = content;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBasicContent() {
		return basicContent;
	}

	public void setBasicContent(String basicContent) {
		this.basicContent = basicContent;
	}

	public SystemAlert getAlert() {
		return alert;
	}

	public void setAlert(SystemAlert alert) {
		this.alert = alert;
	}
}
