/*
 * Holds the settings of one system health monitor and reads them from, and writes them back to, an
 * XML element. setConfiguration lets the superclass read the shared unit settings first, then
 * reads the period, first-time delay and monitor class attributes. Each time attribute is kept
 * twice: as the raw text and as a long that DateUtil.getDescriptiveTimeInterval parses from it,
 * with -1 meaning unset. On the way back out, the period and delay are written as basic settings,
 * and the monitor class as a custom setting only when it is set.
 */
package zalmerio.eye.system.monitor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.system.health.SystemHealthUnitConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthMonitorConfiguration extends SystemHealthUnitConfiguration {

	public final static String SYSTEM_HEALTH_MONITOR_TAG = "SystemHealthMonitor";
	public final static String PERIOD_ATT = "period";
	public final static String FIRST_TIME_DELAY_ATT = "firstTimeDelay";
	public final static String MONITOR_CLASS_ATT = "monitorClass";
	
	/**
	 * Raw period text as it appears in the XML; the parsed value in period is always set through
	 * setPeriodStr so the two stay in step.
	 */
	protected String periodStr = "";
	protected long period = -1;
	
	protected String firstTimeDelayStr = "";
	protected long firstTimeDelay = -1;
	
	protected String monitorClass = null;
	
	@Override
	protected String getUnitTag() {	
		return SYSTEM_HEALTH_MONITOR_TAG;
	}
	

	public void setConfiguration(Element elem, boolean isUser) {
		super.setConfiguration(elem, isUser);
		// The default is null, so an element without a period attribute stores a null string and a
		// period of -1.
		setPeriodStr(XMLUtil.getAttribute(elem, PERIOD_ATT, null));
		setFirstTimeDelayStr(XMLUtil.getAttribute(elem, FIRST_TIME_DELAY_ATT, ""));
		// The current class is the default, so a later user-level element that omits the attribute
		// keeps the class loaded earlier.
		setMonitorClass(XMLUtil.getAttribute(elem, MONITOR_CLASS_ATT, getMonitorClass()));
	}
	

	@Override
	protected void updateCustomConfiguration(Document doc, Element elem) {
		super.updateCustomConfiguration(doc, elem);
		// An unset class is left out of the element rather than written as an empty attribute.
		if( getMonitorClass() != null ) {
			elem.setAttribute(MONITOR_CLASS_ATT, getMonitorClass());
		}
	}
	
	@Override
	protected void updateBasicConfiguration(Document doc, Element elem) {
		super.updateBasicConfiguration(doc, elem);
		elem.setAttribute(PERIOD_ATT, getPeriodStr());
		elem.setAttribute(FIRST_TIME_DELAY_ATT, getFirstTimeDelayStr());
	}
	

	public long getPeriod() {
		return period;
	}

	public String getPeriodStr() {
		return periodStr;
	}

	/**
	 * Null or empty text resets period to -1; any other text is parsed at once, so getPeriod
	 * reflects the latest string.
	 */
	public void setPeriodStr(String periodStr) {
		this.periodStr = periodStr;
		if( periodStr != null && periodStr.length() > 0 ) {
			period = DateUtil.getDescriptiveTimeInterval(periodStr);
		} else {
			period = -1;
		}
	}

	public String getMonitorClass() {
		return monitorClass;
	}

	public void setMonitorClass(String monitorClass) {
		this.monitorClass = monitorClass;
	}


	public long getFirstTimeDelay() {
		return firstTimeDelay;
	}


	public String getFirstTimeDelayStr() {
		return firstTimeDelayStr;
	}


	/**
	 * Same rule as setPeriodStr: null or empty gives -1, otherwise the parsed interval.
	 */
	public void setFirstTimeDelayStr(String firstTimeDelayStr) {
		this.firstTimeDelayStr = firstTimeDelayStr;
		if( firstTimeDelayStr != null && firstTimeDelayStr.length() > 0 ) {
			firstTimeDelay = DateUtil.getDescriptiveTimeInterval(firstTimeDelayStr);
		} else {
			firstTimeDelay = -1;
		}
	}
	

}
