/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package zalmerio.eye.plugin;

public class PluginInitializeFailedException extends Exception {
	private static final long serialVersionUID = -3022437563919177054L;

	public PluginInitializeFailedException(String message) {
		super(message);
	}
	
	public PluginInitializeFailedException(String message, Throwable cause) { 
		super(message, cause);
	}

}
