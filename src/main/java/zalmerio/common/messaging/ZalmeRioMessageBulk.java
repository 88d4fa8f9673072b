package zalmerio.common.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A message that carries several messages received together.
 */
public class ZalmeRioMessageBulk extends ZalmeRioMessage {

	private static final long serialVersionUID = 6201944361835417723L;

	protected ArrayList<ZalmeRioMessage> messages = new ArrayList<ZalmeRioMessage>();

	public ZalmeRioMessageBulk() {
		super();
	}

	public void addMessage(ZalmeRioMessage message) {
		if (message != null) {
			messages.add(message);
		}
	}

	public List<ZalmeRioMessage> getMessages() {
		return messages;
	}

	public int size() {
		return messages.size();
	}
}
