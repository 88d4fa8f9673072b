/*
 * Callback receiving one event per message that MailJob reads from its folder.
 */
package zalmerio.eye.media.mail;

public interface MailEventListener
{
	public void mailArrived(XplgMailEvent event);
}
