/*
 * Mutable holder for login details: a flag that starts as true and an untyped content object that
 * starts as null.
 */
package zalmerio.eye.jaas.callback;

public class LoginInfoRequest {
	
	protected boolean login=true;
	protected Object loginContent=null;
	
	public boolean isLogin() {
		return login;
	}
	
	public void setLogin(boolean login) {
		this.login = login;
	}
	
	public Object getLoginContent() {
		return loginContent;
	}
	
	public void setLoginContent(Object loginContent) {
		this.loginContent = loginContent;
	}
	
	
	
	

}
