/*
 * An HTTP listener account that behaves like its parent and changes only its type key and display
 * label. Filters use that key to tell SAP listener accounts apart.
 */
package zalmerio.eye.media.sap;

import zalmerio.eye.media.httplistener.HttpListenerAccount;

public class SapListenerAccount extends HttpListenerAccount {
	private static final long serialVersionUID = 3612886302170261959L;
	/**
	 * The key that SapListenerAccountFilter compares against getType to select these accounts.
	 */
	public static final String TYPE_SAP_LISTENER = "sapListener";

	public SapListenerAccount() {
		super();
	}



	public String getType() {
		return TYPE_SAP_LISTENER;
	}

	public String getTypeForDisplay() {
		return "SAP Listener";
	}

}
