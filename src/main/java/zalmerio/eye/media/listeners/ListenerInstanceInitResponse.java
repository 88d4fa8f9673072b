/*
 * Carries the outcome of a listener initialization as a success flag and an optional error
 * message.
 */
package zalmerio.eye.media.listeners;

public class ListenerInstanceInitResponse {

	protected boolean initSuccessfull = true;
	protected String errorMessage = null;
	
	/**
	 * Defaults to success with no error message.
	 */
	public ListenerInstanceInitResponse(){		
	}
	
	public ListenerInstanceInitResponse(boolean initSuccessfull, String errorMessage){
		this.initSuccessfull = initSuccessfull;
		this.errorMessage = errorMessage;
	}

	public boolean isInitSuccessfull() {
		return initSuccessfull;
	}
	public void setInitSuccessfull(boolean initSuccessfull) {
		this.initSuccessfull = initSuccessfull;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
}
