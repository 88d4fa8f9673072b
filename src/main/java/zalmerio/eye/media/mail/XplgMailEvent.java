package zalmerio.eye.media.mail;

import java.util.EventObject;

import jakarta.mail.Message;

/**
 * Tells mail listeners that a message was read from a mail folder; the source is the job that
 * read it.
 */
public class XplgMailEvent extends EventObject {

	private static final long serialVersionUID = 4920135874632119457L;

	protected transient Message message;

	public XplgMailEvent(Object source, Message message) {
		super(source);
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
