/*
 * Unchecked exception thrown by the CEP UI updaters, with optional cause.
 */
package zalmerio.eye.search.ui.cep;

public class CEPException extends RuntimeException {

	public CEPException(String msg, Exception e) {
		super(msg, e);
	}

	public CEPException(String msg) {
		super(msg);
	}

}
