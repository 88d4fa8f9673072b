/*
 * Wraps a UIDataResult as an event object, with public accessors to read and replace the carried
 * result.
 */
package zalmerio.eye.site.widgets.data.handler;

import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class WidgetDataHanlderUIDataResultReadyEvent {
	protected UIDataResult result;
	
	public WidgetDataHanlderUIDataResultReadyEvent(UIDataResult result) {
		this.result = result;
	}

	public UIDataResult getResult() {
		return result;
	}

	public void setResult(UIDataResult result) {
		this.result = result;
	}
}
