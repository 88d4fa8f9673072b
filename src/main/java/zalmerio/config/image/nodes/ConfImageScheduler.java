/*
 * Holds an optional scheduled operation and moves it to and from an XML element, adding an
 * overrideScheduler flag. The operation parses and builds the element itself, and this class only
 * reads and writes the flag. setScheduler must therefore be called before setConfiguration.
 */
package zalmerio.config.image.nodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;

public class ConfImageScheduler 
{
	public static final String SCHEDULE_TAG = "ScheduleOp";
	public static final String OVERRIDE_SCHEDULER_ATT = "overrideScheduler";
	
	protected XpoScheduledOperation scheduler = null;
	protected boolean isOverride = false;

	public ConfImageScheduler()
	{
		
	}
	
	public void setConfiguration(Element elem)
	{
		// Either null leaves the flag unchanged. An absent attribute reads as false.
		if(elem == null) return;
		
		if(scheduler == null) return;
		
		scheduler.setConfiguration(elem);
		
		isOverride = XMLUtil.getAttribute(elem, OVERRIDE_SCHEDULER_ATT, false);
	}
	
	public Element getConfiguration(Document doc)
	{	
		// Returns null when no scheduler is set, so a caller appending the result must check it
		// first.
		if(scheduler == null) return null;

		Element elem = doc.createElement(SCHEDULE_TAG);
		
		elem = scheduler.getConfiguration(doc);
		
		elem.setAttribute(OVERRIDE_SCHEDULER_ATT, String.valueOf(isOverride()));
		
		return elem;
	}
	
	public boolean isOverride() {
		return isOverride;
	}

	public void setOverride(boolean isOverride) {
		this.isOverride = isOverride;
	}
	
	public XpoScheduledOperation getScheduler() {
		return scheduler;
	}

	public void setScheduler(XpoScheduledOperation scheduler) {
		this.scheduler = scheduler;
	}
	
	
}
