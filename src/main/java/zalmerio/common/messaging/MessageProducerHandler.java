/*
 * Client-side base: a subclass supplies the outgoing request and handles the reply, and the public
 * getMessageRequest and responseMessageArrived wrappers reach them. updateError copies a reply's
 * error text and cause, and hasError is true whenever that text is non-null. createException wraps
 * the two in an Exception and returns null when there is no error.
 */
package zalmerio.common.messaging;

public abstract class MessageProducerHandler {
	
	protected String error;
	protected Throwable cause;
	
	protected abstract ZalmeRioMessage getRequest();
	
	protected abstract void responseArrived(ZalmeRioMessage response);
	
	
	public ZalmeRioMessage getMessageRequest() {
		return getRequest();
	}
	
	public void responseMessageArrived(ZalmeRioMessage response) {
		responseArrived(response);
	}
	
	protected String checkError(ZalmeRioMessage response) {
		String error = response.getError();
		return (error == null)? null : error;
	}
	
	public void updateError(ZalmeRioMessage response) {
		this.error = response.getError();
		this.cause = response.getCause();		
	}
	
	public String getError() {
		return this.error;
	}
	
	public boolean hasError() {
		return (this.error == null)? false : true; 
	}
	
	public Throwable getCause() {
		return this.cause;
	}
	
	public Exception createException() {
		if (hasError()) {
			Throwable cause = getCause();
			return (cause != null) ? new Exception(getError(), cause) : new Exception(getError());
		}
		return null;
	}
}
