/*
 * Holds the anomaly results for one time-frame type as a map of time-frame results, each stored
 * under its own result key, and converts them to and from DOM XML. getConfiguration writes the id,
 * name and type attributes and then appends one child per time-frame result in ascending
 * start-time order. setConfiguration reads the same attributes and rebuilds the children from
 * AnomalyTimeFrameResult elements. merge combines this result with a base result key by key.
 * parent points back to the AnomalyResults that last added this result.
 */
package zalmerio.eye.reports.anomaly.result;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.util.XMLUtil;

public class AnomalyResult implements Cloneable {

	public static final String ANOMALY_RESULT_TAG = "AnomalyResult";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	
	public static final String TIME_FRAME_TYPE_ATT = "timeFrameType";
	
	protected String id;
	protected String name;
	protected String timeFrameType;
	
	/**
	 * Raw map of AnomalyTimeFrameResult values keyed by getResultKey; getTimeFrameResults hands
	 * out this live map, not a copy.
	 */
	protected HashMap timeFrameResults = new HashMap();
	protected AnomalyResults parent;
	
	protected final AnomalyTimeFramesComparator timeFramesComp = new AnomalyTimeFramesComparator();
	
	public void addAnomalyTimeFrameResult(AnomalyTimeFrameResult result) {
		// A later result with the same key replaces the earlier one.
		timeFrameResults.put(result.getResultKey(),result);
	}
	
	public AnomalyTimeFrameResult getTimeFrameResultByKey(String key) {
		return (AnomalyTimeFrameResult)timeFrameResults.get(key);
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = getBasicConfiguration(doc);
		// HashMap values come out in no fixed order, so they are copied and sorted before writing:
		// start times 300, 100, 200 are written as 100, 200, 300.
		List timeFrameResultsList = new LinkedList(timeFrameResults.values());
		Collections.sort(timeFrameResultsList, timeFramesComp);
		for( int i=0; i < timeFrameResults.size(); i++ ) {
			AnomalyTimeFrameResult result = (AnomalyTimeFrameResult)timeFrameResultsList.get(i);
			Element e = result.getConfiguration(doc);
			// A time-frame result that returns a null element is skipped, and the rest are still
			// appended.
			if( e != null )
				elem.appendChild(e);
		}
		return elem;
	}
	
	public Element getBasicConfiguration(Document doc) {
		Element elem = doc.createElement(getTagName());
		updateElementWithClassKey(elem);
		
		// A null attribute is left out rather than written empty, and setConfiguration reads a
		// missing attribute back as null.
		if( id != null )
			elem.setAttribute(ID_ATT,id);
		
		if( name != null )
			elem.setAttribute(NAME_ATT,name);
		
		if( timeFrameType != null )
			elem.setAttribute(TIME_FRAME_TYPE_ATT,timeFrameType);
		
		return elem;
	}

	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey", "zalmerio.eye.reports.anomaly.result.AnomalyResult");
	}
	
	/**
	 * Entries are added to the existing map, which is not cleared first, so calling this twice
	 * keeps earlier entries and replaces only those with matching keys.
	 */
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT,null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT,null));
		setTimeFrameType(XMLUtil.getAttribute(elem, TIME_FRAME_TYPE_ATT,null));
		List list = XMLUtil.getChildsElementsByTagName(elem, "AnomalyTimeFrameResult");
		for( int i=0; list != null && i < list.size(); i++ ) {
			Element e = (Element)list.get(i);
			AnomalyTimeFrameResult result = new AnomalyTimeFrameResult();
			result.setConfiguration(e);
			addAnomalyTimeFrameResult(result);
		}
	}
	
	public AnomalyResult merge(AnomalyResult baseResult) {
		// Passes null as the logic to each time-frame merge.
		return merge(baseResult,null);
	}
	
	/**
	 * Starts from a shallow clone of the base with its own copy of the base's time frame map, so
	 * additions here leave the base's map untouched. Keys found only in this result are added
	 * unchanged; keys found in both are merged with the given logic.
	 */
	public AnomalyResult merge(AnomalyResult baseResult, AnomalyResultsLogic logic) {
		AnomalyResult anomalyResult =(AnomalyResult)baseResult.clone();
		anomalyResult.timeFrameResults = new HashMap(baseResult.timeFrameResults);
		Iterator it = timeFrameResults.keySet().iterator();
		String key = null;
		AnomalyTimeFrameResult atfr = null;
		AnomalyTimeFrameResult base = null;
		while(it.hasNext() ) {
			// Keys present only in the base stay as they are in the copied map; keys present in
			// both are replaced by the merged result; keys present only here are added unchanged.
			key = (String)it.next();
			atfr = this.getTimeFrameResultByKey(key);
			base = baseResult.getTimeFrameResultByKey(key);
			if(base != null ) {
				atfr = atfr.merge(base,logic);
			}
			anomalyResult.addAnomalyTimeFrameResult(atfr);
		}
		
		return anomalyResult;
	}
	
	public Object clone() {
		AnomalyResult result = null;
		try {
			// This is a shallow copy: the clone shares the time-frame map and parent with this
			// object, which is why merge swaps in a fresh map right after cloning. If cloning
			// throws, null is returned.
			result = (AnomalyResult)super.clone();
		
		}catch(Exception e) {}
		return result;
	}
	
	protected String getTagName() {
		return ANOMALY_RESULT_TAG;
	}
	
	/**
	 * Used by getConfiguration. Results with equal start times compare as 0, and since
	 * Collections.sort is stable they keep the order in which the map yielded them.
	 */
	class AnomalyTimeFramesComparator implements Comparator {

	    /**
	     * Orders time frame results by ascending start time; nulls come first.
	     */
	    public int compare( Object o1, Object o2) {

	        if (o1 == null && o2 == null)
	            return 0;

	        if (o1 == null)
	            return -1;

	        if (o2 == null)
	            return 1;

	        AnomalyTimeFrameResult tfr1 =  (AnomalyTimeFrameResult) o1;
	        AnomalyTimeFrameResult  tfr2 = (AnomalyTimeFrameResult) o2;

	        // The start times are compared with < and > rather than subtracted, because the
	        // difference of two longs may not fit in the int result.
	        if( tfr1.getStartTime() < tfr2.getStartTime()) return ( -1);

	        if( tfr1.getStartTime() > tfr2.getStartTime()) return (1);

	        return 0;
	    }
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public AnomalyResults getParent() {
		return parent;
	}

	public void setParent(AnomalyResults parent) {
		this.parent = parent;
	}

	public HashMap getTimeFrameResults() {
		return timeFrameResults;
	}

	public void setTimeFrameResults(HashMap timeFrameResults) {
		this.timeFrameResults = timeFrameResults;
	}

	public String getTimeFrameType() {
		return timeFrameType;
	}

	public void setTimeFrameType(String timeFrameType) {
		this.timeFrameType = timeFrameType;
	}
	
}
