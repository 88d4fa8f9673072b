/*
 * Reads from an XML element the measurement types to run, each with a measure flag and an optional
 * cron trigger. It keeps one HostMeasurementExecutionInfo per type, keyed by the type name.
 * setConfiguration walks the Measurement children and calls addMeasurement for each one that has a
 * type attribute. getAllMeasurements then lists the stored type names, optionally only those whose
 * measure flag is set.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class HostMeasurementsExecutionInfo implements Cloneable {

	public static final String CPU_MEASUREMENT_TYPE = "cpu";
	public static final String MEMORY_MEASUREMENT_TYPE = "memory";
	public static final String DISK_SPACE_MEASUREMENT_TYPE = "diskSpace";
	
	public static final String HOST_MEASUREMENT_INFO_TAG = "HostMeasurementsInfo";
	public static final String MEASUREMENT_TAG = "Measurement";
	public static final String TYPE_ATT = "type";
	public static final String MEASURE_ATT = "measure";
	
	
	public static final Logger log = Logger.getLogger(HostMeasurementsExecutionInfo.class);
	
	/**
	 * Keyed by type, so a type repeated in the XML replaces the earlier entry.
	 */
	protected HashMap hostMeasurementsExecutionInfos = new HashMap();
	
	public HostMeasurementsExecutionInfo() {
	
	}

	
	public void setConfiguration(Element elem) {
		
		List measurements = XMLUtil.getChildsElementsByTagName(elem,MEASUREMENT_TAG);
		
		// With no Measurement children, the entries already stored are left as they are.
		if (measurements == null || measurements.size() <= 0) 
			return;
		
		Element e = null;
		String type = null;
		boolean measure = false;
		XpoCronTrigger trigger = null;
		
		for (int i = 0; i < measurements.size(); i++) {
			
			e = (Element)measurements.get(i);
			
			type = XMLUtil.getAttribute(e, TYPE_ATT,null);
			if (type == null)
				continue;
			
			// measure defaults to false when the attribute is absent.
			measure = XMLUtil.getAttribute(e, MEASURE_ATT, false);
			Element triggerElem = XMLUtil.getFirstElementByTagName(e, "Trigger");
			
			if (triggerElem != null)
				trigger = createTrigger(triggerElem);
			
			addMeasurement(type, measure, trigger);
		}
	}
	

	protected XpoCronTrigger createTrigger(Element triggerElem) {

		XpoCronTrigger trigger = null;
		
		if (triggerElem != null) {
			
			// The element goes both to Configurator.createInstance and to setConfiguration of the
			// result. A created object that is not an XpoCronTrigger makes this cast throw
			// ClassCastException.
			trigger = (XpoCronTrigger)Configurator.createInstance(triggerElem);
			
			if (trigger != null) {
				trigger.setConfiguration(triggerElem);
			}
		}
		return trigger;
	}
	
	
	protected void addMeasurement(String type, boolean measure, XpoCronTrigger trigger) {
		
		if (type == null)
			return;
		
		HostMeasurementExecutionInfo info = 
			new HostMeasurementExecutionInfo(type, measure, trigger);
		
		this.hostMeasurementsExecutionInfos.put(type, info);
	}
	
	public String[] getAllActiveMeasurements() {
		return getAllMeasurements(true);
	}
	
	public String[] getAllMeasurements(boolean onlyActive) {
		
		List list = new LinkedList();
		Iterator it = this.hostMeasurementsExecutionInfos.entrySet().iterator();
		
		while (it.hasNext()) {
			
			Map.Entry entry = (Map.Entry)it.next();
			String type = (String)entry.getKey();
			HostMeasurementExecutionInfo info = (HostMeasurementExecutionInfo)entry.getValue();
			
			// Inactive entries are skipped only when onlyActive is true. The order of the names
			// follows HashMap iteration.
			if (onlyActive && info.isMeasure() == false)
				continue;
			
			list.add(type);
		}
		return (String[])list.toArray(new String[list.size()]);
	}

	
	public boolean hasMeasurements() {
		
		String[] allMeasurements = getAllMeasurements(false);
		// getAllMeasurements never returns null, so this is true once at least one type is stored,
		// whether active or not.
		return (allMeasurements != null && allMeasurements.length > 0);
	}
	
	
	@Override
	public Object clone() {
		
		HostMeasurementsExecutionInfo info = null;
		
		try {
			// Object.clone is shallow: the copy shares the same hostMeasurementsExecutionInfos
			// map, so an entry added through either object is seen by both. The catch returns
			// null, which the Cloneable declaration makes unexpected.
			info = (HostMeasurementsExecutionInfo)super.clone();
		}
		catch(CloneNotSupportedException e) {
			log.error("Failed to clone HostMeasurementsInfo",e);
		}
		return info;
	}
}
