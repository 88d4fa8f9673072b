/*
 * Checked exception signalling a widget data handling failure, created with or without a message.
 */
package zalmerio.eye.site.widgets.data.handler;

public class WidgetDataHandlerException extends Exception {

	private static final long serialVersionUID = -5715652171572277869L;

	public WidgetDataHandlerException() {
		
	}
	
	public WidgetDataHandlerException(String message) {
		super(message);
	}

}
