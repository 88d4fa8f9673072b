/*
 * Supplies MailJob with the session's POP3 store and that store's INBOX folder, so checkForMail
 * reads that mailbox.
 */
package zalmerio.eye.media.mail;

import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;

public class POP3MailJob extends MailJob
{
	@Override
	protected Store createStore(Session session) throws Exception
	{
		return session.getStore("pop3");
	}

	@Override
	protected Folder getFolder(Store store) throws Exception
	{
		return store.getFolder("INBOX");
	}
}
