/*
 * Alert action that sends mail through a PostOffice media. processAlert fills the post office's
 * message and subject with the alert's data properties, then returns the result of sending. The
 * media accessors inherited from MediaAlertAction map onto the postOffice field, so a post office
 * has to be set before processAlert can send anything.
 */
package zalmerio.logic.alert.engine.actions;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.logic.alert.AlertFormatter;
import zalmerio.logic.alert.LogicAlert;

public class MailAlertAction extends MediaAlertAction {

	static Logger log = Logger.getLogger(MailAlertAction.class);

	public static final String MAIL_TYPE = "Mail";

	public MailAlertAction() {
		super();
		setType(MAIL_TYPE);
	}

	protected PostOffice postOffice = null;

	/**
	 * formats the message and subject with the alert data and sends the mail
	 * 
	 * @param alert
	 * @return true if the mail was sent
	 */
	public boolean processAlert(LogicAlert alert) {
		// Without a post office no mail is attempted and failure is reported.
		if (postOffice == null)
			return false;
		try {

			AlertFormatter.formatMessage(alert.getDataAsProperties(), postOffice.getMessage());
			AlertFormatter.formatMessage(alert.getDataAsProperties(), postOffice.getSubject());
			return postOffice.sendMail();

		} catch (Exception e) {
			// Any exception from reading alert data, formatting or sending ends up here; a null
			// alert is logged with a null id, and the action reports failure.
			log.error("Failed to process action " + getType() + " , " + (alert == null ? null : alert.getId()), e);
			return false;
		}
	}

	public Media getMedia() {
		return getPostOffice();
	}

	public void setMedia(Media med) {
		// The media must be a PostOffice, or the cast throws ClassCastException.
		setPostOffice((PostOffice) med);
	}
	
	public PostOffice getPostOffice() {
		return postOffice;
	}

	public void setPostOffice(PostOffice postOffice) {
		this.postOffice = postOffice;
	}

}
