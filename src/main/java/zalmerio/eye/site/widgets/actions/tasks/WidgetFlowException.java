/*
 * Checked exception a flow task throws to abort the whole flow; WidgetFlowAction catches it and
 * reports its message as the response error.
 */
package zalmerio.eye.site.widgets.actions.tasks;

public class WidgetFlowException extends Exception {

	private static final long serialVersionUID = -5378420671460864990L;

	public WidgetFlowException() {
	}

	public WidgetFlowException(String message) {
		super(message);
	}

	public WidgetFlowException(Throwable cause) {
		super(cause);
	}

	public WidgetFlowException(String message, Throwable cause) {
		super(message, cause);
	}

	

}
