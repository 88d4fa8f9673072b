/*
 * Request body holding a single activation token string, with a plain getter and setter.
 */
package zalmerio.middleware.bl.general;

public class ActivationRequest {

	private String activationToken;

	public String getActivationToken() {
		return activationToken;
	}

	public void setActivationToken(String activationToken) {
		this.activationToken = activationToken;
	}
	
	
}
