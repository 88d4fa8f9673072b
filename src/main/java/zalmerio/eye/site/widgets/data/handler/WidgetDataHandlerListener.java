/*
 * Receives events when a handler's UI data result or its response is ready.
 */
package zalmerio.eye.site.widgets.data.handler;

public interface WidgetDataHandlerListener {
	
	void responseReady(WidgetDataHanlderResponseReadyEvent event);

	void uiDataResultReady(WidgetDataHanlderUIDataResultReadyEvent event);
	
}
