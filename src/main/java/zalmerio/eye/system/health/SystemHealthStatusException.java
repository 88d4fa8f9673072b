/*
 * Checked exception for system health problems, thrown for example by SystemHealthStatus when
 * configuration has failed; each constructor only hands its message and cause to Exception.
 */
package zalmerio.eye.system.health;

public class SystemHealthStatusException extends Exception{

	private static final long serialVersionUID = -4777393348630760245L;
	
	public SystemHealthStatusException(){
		super();
	}
	

	public SystemHealthStatusException(String message){
		super(message);
	}
	

	public SystemHealthStatusException(Throwable cause){
		super(cause);
	}
	

	public SystemHealthStatusException(String message, Throwable cause){
		super(message, cause);
	}
	
	
	

}
