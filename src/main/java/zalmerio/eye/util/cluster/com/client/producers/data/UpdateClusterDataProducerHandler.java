/*
 * Builds an "updateClusterData" request that describes a span of a cluster messages file. The
 * path, the start and end positions, a timestamp and a message count are each sent as a string
 * property. The reply is passed to updateError.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class UpdateClusterDataProducerHandler extends MessageProducerHandler {

	protected String clusterMessagesFilePath;
	/**
	 * These numbers default to 0 when they are never set, and a 0 is still sent as "0" whenever a
	 * path is present.
	 */
	protected long startPosition;
	protected long endPosition;
	protected long timestamp;
	protected int numMessages;
	
	
	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("updateClusterData");
		
		// The four numbers go out only together with a non-empty path; with no path, no properties
		// are set. Example: a set path with startPosition 100 and endPosition 250 gives the
		// properties "100" and "250".
		if (clusterMessagesFilePath != null && clusterMessagesFilePath.length() > 0) {
			msg.setProperty("clusterMessagesFilePath", clusterMessagesFilePath);
			msg.setProperty("startPosition", String.valueOf(startPosition));
			msg.setProperty("endPosition", String.valueOf(endPosition));
			msg.setProperty("timestamp", String.valueOf(timestamp));
			msg.setProperty("numMessages", String.valueOf(numMessages));
		}
		
		return msg;
	}


	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}

	public String getClusterMessagesFilePath() {
		return clusterMessagesFilePath;
	}

	public void setClusterMessagesFilePath(String clusterMessagesFilePath) {
		this.clusterMessagesFilePath = clusterMessagesFilePath;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

	public long getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getNumMessages() {
		return numMessages;
	}

	public void setNumMessages(int numMessages) {
		this.numMessages = numMessages;
	}
}
