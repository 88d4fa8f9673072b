/*
 * Base for widget actions. The executer creates a subclass by class key and calls setWidget and
 * setConfiguration before executeAction. Cancellation is cooperative: stop() only sets isCancel,
 * and subclasses must poll that flag.
 */
package zalmerio.eye.site.widgets.actions;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.ZalmeRioWidget;

public abstract class ZalmeRioWidgetAction {
	public static final String WIDGET_ACTION_ELE = "WidgetAction";
	
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected ZalmeRioWidget widget = null;
	
	protected boolean isCancel = false;
	
	public ZalmeRioWidgetAction()
	{
		
	}
	public void setConfiguration(Element elem)
	{
		
	}
	
	public Element getConfiguration(Document doc)
	{
		// Writes the runtime class name as classKey, the same attribute the executer reads to
		// recreate the action.
		Element elem = doc.createElement(WIDGET_ACTION_ELE);
		elem.setAttribute("classKey", this.getClass().getName());
		return elem;
		
	}
	
	abstract public WidgetActionResponse executeAction(WidgetActionRequest request, long timeout);
	abstract public WidgetActionResponse executeAction(WidgetActionRequest request);
	
	public ZalmeRioWidget getWidget() {
		return widget;
	}
	public void setWidget(ZalmeRioWidget widget) {
		this.widget = widget;
	}
	public boolean isCancel() {
		return isCancel;
	}
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
	public void stop()
	{
		isCancel = true;
	}

	
	
	

}
