/*
 * Holds checksum settings and maps them to and from a Checksum XML element. setConfiguration reads
 * the interval, algorithm, mail recipients, enabled flag and retry attempts from the element's
 * attributes, passing null, true and the current retry count as fallbacks. getConfiguration writes
 * them back as attributes of a new element, leaving out the text settings that are null.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SyncLogsChecksumConfiguration implements Serializable {
	private static final long serialVersionUID = 8489266574398209273L;
	
	public static final String CHECKSUM_TAG = "Checksum";
	public static final String ATT_INTERVAL = "interval";
	public static final String ATT_ALGORITHM = "algorithm";
	public static final String ATT_MAIL_RECP = "mailRecipients";
	public static final String ATT_ENABLED = "enabled";
	public static final String ATT_RETRY_ATTEMPTS = "retryAttempts";
	
	protected String interval = null;
	/**
	 * Name handed to MessageDigest.getInstance by SyncLogsChecksumRunner.init, so it must be a
	 * digest algorithm name.
	 */
	protected String algorithm = null;
	protected String mailRecipients = null;
	protected boolean enabled = true;
	protected int retryAttempts = 0;

	public void setConfiguration(Element elem){
		setInterval(XMLUtil.getAttribute(elem, ATT_INTERVAL,null));
		setAlgorithm(XMLUtil.getAttribute(elem, ATT_ALGORITHM,null));
		setMailRecipients(XMLUtil.getAttribute(elem, ATT_MAIL_RECP, null));
		setEnabled(XMLUtil.getAttribute(elem, ATT_ENABLED,true));
		// The current value is passed as the fallback, so on a new object it starts from 0.
		setRetryAttempts(XMLUtil.getAttribute(elem, ATT_RETRY_ATTEMPTS, retryAttempts));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CHECKSUM_TAG);
		if(getInterval() != null)
			elem.setAttribute(ATT_INTERVAL, getInterval());
		if(getAlgorithm() != null)
			elem.setAttribute(ATT_ALGORITHM, getAlgorithm());
		if(getMailRecipients() != null)
			elem.setAttribute(ATT_MAIL_RECP, getMailRecipients());
		// Enabled and retry attempts are always written, even at their defaults, so reading the
		// element back restores both exactly.
		elem.setAttribute(ATT_ENABLED, String.valueOf(isEnabled()));
		elem.setAttribute(ATT_RETRY_ATTEMPTS, String.valueOf(getRetryAttempts()));
		return elem;
	}


	public String getInterval() {
		return interval;
	}


	public void setInterval(String interval) {
		this.interval = interval;
	}


	public String getAlgorithm() {
		return algorithm;
	}


	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}


	public String getMailRecipients() {
		return mailRecipients;
	}


	public void setMailRecipients(String mailRecipients) {
		this.mailRecipients = mailRecipients;
	}


	public int getRetryAttempts() {
		return retryAttempts;
	}


	public void setRetryAttempts(int retryAttempts) {
		this.retryAttempts = retryAttempts;
	}


	public boolean isEnabled() {
		return enabled;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
}
