package zalmerio.common.messaging;

/**
 * Sends a message over one kind of communication and receives the reply to it.
 */
public abstract class ZalmeRioMessageExecuter {

	/** Whether communication failures are written out */
	protected boolean writeExceptions = false;

	public ZalmeRioMessageExecuter() {
	}

	/**
	 * Sends the message; a failure is set as the message's error.
	 */
	public abstract void sendMessage(ZalmeRioMessage msg);

	/**
	 * Receives the reply to the last message sent.
	 */
	public abstract ZalmeRioMessage receiveMessage();

	/**
	 * Sends the handler's request and passes the reply to it. A failure to send, a missing reply
	 * or a reply with an error is given to the handler's updateError; otherwise the reply goes to
	 * responseMessageArrived.
	 */
	public void sendMessage(MessageProducerHandler handler) {
		if (handler == null) {
			return;
		}
		ZalmeRioMessage request = handler.getMessageRequest();
		if (request == null) {
			return;
		}
		sendMessage(request);
		if (request.containsError()) {
			handler.updateError(request);
			return;
		}
		ZalmeRioMessage response = receiveMessage();
		if (response == null) {
			response = new ZalmeRioMessage();
			response.setError("No response for message " + request.getHandlerKey());
		}
		if (response.containsError()) {
			handler.updateError(response);
		} else {
			handler.responseMessageArrived(response);
		}
	}

	public boolean isWriteExceptions() {
		return writeExceptions;
	}

	public void setWriteExceptions(boolean writeExceptions) {
		this.writeExceptions = writeExceptions;
	}
}
