package zalmerio.logic.data.mapping.mq;

import java.io.IOException;

import com.ibm.mq.MQMessage;

/**
 * Helpers for reading WebSphere MQ messages.
 */
public class MQUtil {

	/**
	 * The whole body of the message as text, read from its start in the message's character set.
	 * Null for a null message.
	 */
	public static String getMessageDataAsString(MQMessage msg) throws IOException {
		if (msg == null) {
			return null;
		}
		msg.seek(0);
		int len = msg.getMessageLength();
		if (len <= 0) {
			return "";
		}
		return msg.readStringOfByteLength(len);
	}
}
