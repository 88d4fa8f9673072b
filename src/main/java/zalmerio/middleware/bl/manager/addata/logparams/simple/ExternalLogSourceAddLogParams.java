/*
 * Declares only constants: the key "externalLog" and a serialization id, with no state or
 * behavior.
 */
package zalmerio.middleware.bl.manager.addata.logparams.simple;

public class ExternalLogSourceAddLogParams {
	private static final long serialVersionUID = -7894876962832645454L;

	public static final String DEFAULTS_KEY = "externalLog";

}
