/*
 * Mail alert action that differs only in registering the type SmsMail, so it reuses all the mail
 * sending.
 */
package zalmerio.logic.alert.engine.actions;

public class SMSMailAlertAction extends MailAlertAction {


	public static final String SMS_MAIL_TYPE = "SmsMail";

	public SMSMailAlertAction() {
		super();
		setType(SMS_MAIL_TYPE);
	}


}
