package zalmerio.eye.reports.anomaly.result;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.site.statistics.result.StatisticsTimeFrameResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * This class represents a time-frame result of the anomaly detector.  <br>
 * The time-frame holds a list of the time-unit results. <br> 
 * @see AnomalyTimeUnitResult  
 */
public class AnomalyTimeFrameResult implements Cloneable {
	/**
	 * Anomaly Time Frame Result Tag
	 */
	public static final String ANOMALY_TIME_FRAME_RESULT_TAG = "AnomalyTimeFrameResult";
	/**
	 * Time Frame Type Attribute
	 */
	public static final String TIME_FRAME_TYPE_ATT = "timeFrameType";
	
	/**
	 * Time Unit Results Tag
	 */
	public static final String TIME_UNIT_RESULTS_TAG = "TimeUnitResults";
		
	/**
	 * Id Attribute
	 */
	public static final String ID_ATT = "id";
	/**
	 * Name Attribute
	 */
	public static final String NAME_ATT = "name";
	/**
	 * Result Key Attribute
	 */
	public static final String RESULT_KEY_ATT = "resultKey";
	/**
	 * Start Time Attribute
	 */
	public static final String START_TIME_ATT = "startTime";
	/**
	 * End Time Attribute
	 */
	public static final String END_TIME_ATT = "endTime";
	
	/**
	 * "Id" of the result
	 */
	protected String id;
	/**
	 * Result name
	 */
	protected String name;
	/**
	 * Result key
	 */
	protected String resultKey;
	/**
	 * Time-Frame Type.<br>
	 * For example: Hour 
	 */
	protected String timeFrameType;
	/**
	 * Anomaly time-unit results mapped by their result key
	 */
	protected HashMap timeUnitResults =  new HashMap();

	/**
	 * Start time of the time-frame measured in milliseconds. (From 1-jan-1970)
	 */
	protected long startTime;
	/**
	 * End time of the time-frame measured in milliseconds. (From 1-jan-1970)
	 */
	protected long endTime;
	
	/**
	 * default constructor
	 */
	public AnomalyTimeFrameResult() {
		
	}
	
	/**
	 * Create an anomaly time-frame results from a statistic time-frame result
	 * @param tfr Statistic time-frame result to use for initiating the anomaly time-frame result
	 */
	public AnomalyTimeFrameResult(StatisticsTimeFrameResult tfr) {
		// A null source leaves every field at its default, and the time-unit map stays empty.
		if (tfr!=null) {
			setId(tfr.getId());
			setName(tfr.getName());
			setResultKey(tfr.getResultKey());
			setTimeFrameType(tfr.getTimeFrameType());
			setStartTime(tfr.getStartTime());
			setEndTime(tfr.getEndTime());
		}
	}

	/**
	 * Create a new result and initialize the main varaibles
	 * @param id id of the new result
	 * @param name name of the new result
	 * @param resultKey resultKey of the new result
	 * @param timeFrameType time-frame type
	 * @param startTime start time (milli-second)
	 * @param endTime end time (milli-second)
	 */
	public AnomalyTimeFrameResult(String id, String name, String resultKey, String timeFrameType, long startTime, long endTime) {
		super();
		this.id = id;
		this.name = name;
		this.resultKey = resultKey;
		this.timeFrameType = timeFrameType;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public void addAnomalyTimeUnitResult(AnomalyTimeUnitResult result) {
		
		// Entries are keyed by the unit's result key, so a later unit with the same key replaces
		// the earlier one. A null result throws here.
		timeUnitResults.put(result.getResultKey(),result);
	
	}
	
	public AnomalyTimeUnitResult getResultByKey(String key) {
		
		return (AnomalyTimeUnitResult) timeUnitResults.get(key);
		
	}
	

	
	/**
	 * Merge this anomaly results with a base result
	 * @param baseTimeFrameResult base results
	 */
	public AnomalyTimeFrameResult merge(AnomalyTimeFrameResult baseTimeFrameResult) {
		
		// With no logic, every key that also appears in the base ends up mapped to null.
		return merge(baseTimeFrameResult, null);
	}

	/**
	 * Merge this anomaly results with a base result
	 * @param baseTimeFrameResult base results
	 * @param logic analysis logic
	 */
	public AnomalyTimeFrameResult merge(AnomalyTimeFrameResult baseTimeFrameResult, AnomalyResultsLogic logic) {
		
		// clone() is shallow, so the copy takes its own copy of the timeUnitResults map and the
		// merged units leave this object's map untouched.
		AnomalyTimeFrameResult anomalyTimeFrameResult = (AnomalyTimeFrameResult) this.clone();
		anomalyTimeFrameResult.timeUnitResults = new HashMap(timeUnitResults);
		
		
		// Only keys present in this frame are visited. Base entries with no matching key are
		// dropped.
		Iterator it = timeUnitResults.keySet().iterator();
		
		while (it.hasNext()) {
			
			String key = (String) it.next();
			
			AnomalyTimeUnitResult atur = getResultByKey(key);
			AnomalyTimeUnitResult base = baseTimeFrameResult.getResultByKey(key);
			
			// When a base entry exists and logic is null, atur.merge returns null, so the key is
			// stored with a null value. getConfiguration skips such null entries later.
			if (base!=null)
				atur = atur.merge(base, logic);
			
			anomalyTimeFrameResult.addAnomalyTimeUnitResult(atur);
		}	
		
		
		
		return anomalyTimeFrameResult;
		
	}
	
	
	/**
	 * Load data from a configuration element
	 * @param elem Entry config.
	 */ 
	public void setConfiguration(Element  elem) {
	
		
		setId(XMLUtil.getAttribute(elem,ID_ATT,null));
		setName(XMLUtil.getAttribute(elem,NAME_ATT,null));
		setTimeFrameType(XMLUtil.getAttribute(elem,TIME_FRAME_TYPE_ATT,null));
		setResultKey(XMLUtil.getAttribute(elem,RESULT_KEY_ATT,null));
		// Missing or unreadable times fall back to zero.
		setStartTime(XMLUtil.getAttribute(elem,START_TIME_ATT,(long) 0));
		setEndTime(XMLUtil.getAttribute(elem,END_TIME_ATT,(long) 0));
		
		
		// A missing TimeUnitResults child is passed straight on to the child lookup. Any unit
		// elements found are loaded in document order.
		Element timeUnitsElement = XMLUtil.getFirstElementByTagName(elem,TIME_UNIT_RESULTS_TAG);
		
		List list = XMLUtil.getChildsElementsByTagName(timeUnitsElement,AnomalyTimeUnitResult.ANOMALY_TIME_UNIT_RESULT_TAG);
		
		for (int i=0; i<list.size(); i++) {
			
			Element e = (Element) list.get(i);
			// The concrete class is chosen from the element itself, which is why units written by
			// getConfiguration carry a classKey attribute.
			AnomalyTimeUnitResult tur = (AnomalyTimeUnitResult) Configurator.createInstance(e);
			tur.setConfiguration(e);
			
			addAnomalyTimeUnitResult(tur);			
			
		}
		
	}


	
	/**
	 * Get configuration element
	 * @param doc XML DOM Document
	 */
	public Element getBasicConfiguration(Document doc) {
		
		
		// getTagName lets a subclass write itself under a different element name.
		Element elem = doc.createElement(getTagName());
		
		if (id!=null)
			elem.setAttribute(ID_ATT,id);
		
		if (name!=null)
			elem.setAttribute(NAME_ATT,name);
			
		
		if (timeFrameType!=null)
			elem.setAttribute(TIME_FRAME_TYPE_ATT,timeFrameType);

		if (resultKey!=null)
			elem.setAttribute(RESULT_KEY_ATT,resultKey);
		
		// The times are always written, even when they are still zero.
		elem.setAttribute(START_TIME_ATT,String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME_ATT,String.valueOf(getEndTime()));
		
		
		return elem;

		
	}
	
    
	  

	/**
	 * Get configuration element
	 * @param doc DOM Document
	 */
	public Element getConfiguration(Document doc) {
		
		// An empty frame produces no element at all, so callers must handle a null return.
		if (timeUnitResults==null || timeUnitResults.size()==0)
			return null;
		
		Element elem = getBasicConfiguration(doc);
		

		Element timeUnitsElement = doc.createElement(TIME_UNIT_RESULTS_TAG);
		
		List list = new LinkedList(timeUnitResults.values());
		// Units are written in the order of their result keys rather than in hash order, so the
		// output is stable between saves.
		Collections.sort(list,AnomalyTimeUnitResult.anomalyTURComp);
		
		for (int i=0; i<list.size(); i++) {
			
			AnomalyTimeUnitResult tur = (AnomalyTimeUnitResult) list.get(i);
			
			if (tur==null)
				continue;
			
			Element e = tur.getConfiguration(doc);
			
			if (e!=null)
				timeUnitsElement.appendChild(e);
			
		}
		
		elem.appendChild(timeUnitsElement);

		return elem;
		
	}   

	public Object clone() {
		AnomalyTimeFrameResult result = null;
		try {
			// Cloneable is implemented, so this call is not expected to fail. If it does, null is
			// returned and merge would then throw on its copy.
			result =  (AnomalyTimeFrameResult) super.clone();
		} catch (Exception ex) {}
		
		return result;
	}

	
	
	protected String getTagName()
	{
		return ANOMALY_TIME_FRAME_RESULT_TAG;
	}
	
	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the timeFrameType.
	 */
	public String getTimeFrameType() {
		return timeFrameType;
	}
	/**
	 * @param timeFrameType The timeFrameType to set.
	 */
	public void setTimeFrameType(String timeFrameType) {
		this.timeFrameType = timeFrameType;
	}
	/**
	 * @return Returns the resultKey.
	 */
	public String getResultKey() {
		return resultKey;
	}
	/**
	 * @param resultKey The resultKey to set.
	 */
	public void setResultKey(String resultKey) {
		this.resultKey = resultKey;
	}

	/**
	 * @return Returns the timeUnitResults.
	 */
	public HashMap getTimeUnitResults() {
		return timeUnitResults;
	}

	/**
	 * @param timeUnitResults The timeUnitResults to set.
	 */
	public void setTimeUnitResults(HashMap timeUnitResults) {
		this.timeUnitResults = timeUnitResults;
	}
	
	
	
	/**
	 * @return the endtime
	 */
	public long getEndTime() {
		return endTime;
	}
	
	/**
	 * @param endTime The end time to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * @return the start time
	 */
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * @param startTime start time to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	


}
