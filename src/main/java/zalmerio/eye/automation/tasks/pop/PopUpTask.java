/*
 * Opens a configured URL in a browser when executed and logs the event to the events logger. The
 * URL is read from and written to the popUrl attribute of the task's XML configuration.
 */
package zalmerio.eye.automation.tasks.pop;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.exe.browser.BrowserControl;

public class PopUpTask extends XpoTask{

	Logger log = Logger.getLogger(XpoTask.class);
	static Logger evtlog = Logger.getLogger("events");

	public final String ATT_POP_URL = "popUrl";

	public final static String TYPE_POP = "pop";
	public final static String URL_FOR_POP = "";

	/**
	 * Starts empty; setConfiguration replaces it with the popUrl attribute, which DOM returns as
	 * an empty string when absent.
	 */
	protected String popUrl = URL_FOR_POP;

	public PopUpTask(){
		super();
	}


	public void execute(){
		if(isDisabled())
			return;
		// Disabled tasks return before this, so nothing is opened or logged for them.
		BrowserControl.displayURL(popUrl);
		evtlog.info("[" + TYPE_POP + "] Opened pop with URL: " + getPopUrl());
	}


	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		setPopUrl(elem.getAttribute(ATT_POP_URL));
	}


	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.pop.PopUpTask");
		elem.setAttribute(ATT_POP_URL, getPopUrl());
		return elem;
	}


	/**
	 * Returns the constant whatever setType stored, so the pop-up filter accepts every instance of
	 * this class.
	 */
	public String getType(){
		return TYPE_POP;
	}


	public String getPopUrl(){
		return popUrl;
	}


	public void setPopUrl(String popUrl){
		this.popUrl = popUrl;
	}


}
