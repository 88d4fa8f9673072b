/*
 * Specialises the computation data result to wrap a UI data result, which stays null until
 * setUiDataResult is called.
 */
package zalmerio.eye.enhancements.bridge.computations;

import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class UIComputationsServiceDataResult extends ComputationsServiceDataResult{
	
	protected UIDataResult uiDataResult = null;
	
	public UIComputationsServiceDataResult() {
		super();
	}

	public UIDataResult getUiDataResult() {
		return uiDataResult;
	}

	public void setUiDataResult(UIDataResult uiDataResult) {
		this.uiDataResult = uiDataResult;
	}

	
}
