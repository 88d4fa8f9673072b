package zalmerio.eye.reports.anomaly.result;

import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.agg.result.AggTimeDimsResult;
import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

/**
 * This class represents an anomaly result of a single time unit <br>
 * @see AnomalyTimeFrameResult
 */
public class AnomalyTimeUnitResult implements Cloneable {
	


	/**
	 * Anomaly Time Unit Result Tag
	 */
	public static final String ANOMALY_TIME_UNIT_RESULT_TAG = "AnomalyTimeUnitResult";
	/**
	 * Id Attribute
	 */
	public static final String ID_ATT = "id";
	/**
	 * Name Attribute
	 */
	public static final String NAME_ATT = "name";
	/**
	 * Result key attribute
	 */
	public static final String RESULT_KEY_ATT = "resultKey";
	/**
	 * Type attribute
	 */
	public static final String TYPE_ATT = "type";
	/**
	 * Total attribute
	 */
	public static final String TOTAL_ATT = "total";
	/**
	 * Delta attribute
	 */
	public static final String DELTA_ATT = "delta";
	/**
	 * Percent attribute
	 */
	public static final String PERCENT_ATT = "percent";
	
	/**
	 * Start time attribute
	 */
	public static final String START_TIME_ATT = "startTime";
	
	/**
	 * End time attribute
	 */
	public static final String END_TIME_ATT = "endTime";
	
	/**
	 * Over attribute
	 */
	public static final String OVER_ATT = "over";
	
	
	public static final AnomalyTURComparator anomalyTURComp = new AnomalyTURComparator();
	
	public static final AnomalyTURComparatorByStartTime anomalyTURCompByStartTime = new AnomalyTURComparatorByStartTime();

	
	
	/**
	 * Result id
	 */
	protected String id;
	
	/**
	 * Result name
	 */
	protected String name;
	
	/**
	 * Result description
	 */
	protected String desc;
	
	/**
	 * Result key
	 */
	protected String resultKey;	
	
	/**
	 * Entry Type
	 */
	protected String type;	
	
	/**
	 * Number of Total logs for this time-unit
	 */
	protected double total;

	
	/**
	 * Percent of the entry to the total hits at the same time-frame.
	 */
	protected double percent;	
	
	/**
	 * Delta between current results and expected results according to base-line
	 */
	protected double delta;
	
	/**
	 * Result start time.
	 */
	protected long startTime;

	/**
	 * Result end time.
	 */
	protected long endTime;
	
	
	protected boolean over;
	
	protected String dim;
	
	protected String context;



	
	
	/**
	 * Default constructor 
	 */
	public AnomalyTimeUnitResult() {
	}

	
	/**
	 * Create an anomaly time-unit result from a statistic time-unit result
	 * @param result Statistic time-unit result to use for constructing the anomaly result
	 */
	public AnomalyTimeUnitResult(StatisticsTimeUnitResult result) {
		if (result != null) {
			setId(result.getId());
			setName(result.getName());
			setResultKey(result.getResultKey());
			setTotal(result.getMean());
		}
	}

	
	public Object clone() {
		
		try {
			return (AnomalyTimeUnitResult) super.clone();
		} catch (Exception ex) {
			
			return null;
			
		}

	}
	

	
	
	/**
	 * Merge this result with a base-result
	 * @param baseResult base result what will be used to merge with this result
	 */
	public AnomalyTimeUnitResult merge(AnomalyTimeUnitResult baseResult, AnomalyResultsLogic logic ) {
		
		
		// Without logic no merge takes place and the result is null, not this object.
		if (logic==null)
			return null;
		
		return logic.mergeResults(this,baseResult);		
	}
	
	/**
	 * Keeps the values of the entry with the highest percent. Total, delta and over are always
	 * taken together from that one entry, so they stay consistent. The time span is widened to
	 * cover every entry. For example, this at percent 5 over 10..20, and others at percent 8 over
	 * 15..30 and percent 3 over 5..12, give percent 8 with that entry's total, over 5..30.
	 */
	public void mergeResults(AnomalyTimeUnitResult[] results) {
		
		if (results!=null) {
			
			
			double total = getTotal();
			double percent = getPercent();
			double delta = getDelta();
			long startTime = getStartTime();
			long endTime = getEndTime();
			boolean over = isOver();
			
			for (int i=0; i<results.length; i++) {
				
				AnomalyTimeUnitResult r = results[i];
				
				if (r!=null) {
					
					// Strictly greater, so when percents tie the earlier value is kept, and this
					// object's own value wins over the others.
					if (r.getPercent() > percent) {
						percent = r.getPercent();
						total = r.getTotal();
						delta = r.getDelta();
						over = r.isOver();
					}
					
					if (r.getStartTime() < startTime)
						startTime = r.getStartTime();
					if (r.getEndTime() > endTime)
						endTime = r.getEndTime();


				}
				
				
			}
			
			setTotal(total);
			setPercent(percent);
			setDelta(delta);
			setStartTime(startTime);
			setEndTime(endTime);
			setOver(over);
			
		}
	}
	
	

	/**
	 * Get configuration element
	 * @param doc XML DOM Document
	 * @return DOM configuration Element of the result so it could be saved or loaded using
	 * @see setConfiguration(Element entry) 
	 */
	public Element getConfiguration(Document doc) {


		Element elem = doc.createElement(getTagName());
		// The classKey attribute lets the loader create the right subclass; subclasses override
		// this to name themselves.
		updateElementWithClassKey(elem);
		
		if (resultKey!=null)
			elem.setAttribute(RESULT_KEY_ATT,resultKey);
	
		
		// A null id, name or type is not written, so after a save and reload it comes back
		// as its load default.
		if (id!=null)
			elem.setAttribute(ID_ATT,id);
		if (name!=null)
			elem.setAttribute(NAME_ATT,name);
		if (type!=null)
			elem.setAttribute(TYPE_ATT,type);
		elem.setAttribute(TOTAL_ATT,String.valueOf(getTotal()));
		elem.setAttribute(DELTA_ATT,String.valueOf(getDelta()));
		elem.setAttribute(PERCENT_ATT,String.valueOf(getPercent()));
		elem.setAttribute(START_TIME_ATT,String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME_ATT,String.valueOf(getEndTime()));
		elem.setAttribute(OVER_ATT,String.valueOf(isOver()));
		
		
		return elem;


	}


	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey","zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult");
	}
	
	/**
	 * Load data from a configuration element
	 * @param elem Entry config.
	 */ 
	public void setConfiguration(Element elem) {

		
		setResultKey(XMLUtil.getAttribute(elem,RESULT_KEY_ATT,null));
		setId(XMLUtil.getAttribute(elem,ID_ATT,null));
		setName(XMLUtil.getAttribute(elem,NAME_ATT,null));
		setType(XMLUtil.getAttribute(elem,TYPE_ATT,null));		
		setTotal(XMLUtil.getAttribute(elem,TOTAL_ATT,(double)0));
		// Delta and percent default to -1 when missing, so they can be told apart from a real
		// zero. A missing over attribute defaults to true.
		setDelta(XMLUtil.getAttribute(elem,DELTA_ATT,(double)-1));
		setPercent(XMLUtil.getAttribute(elem,PERCENT_ATT,(double)-1));
		setStartTime(XMLUtil.getAttribute(elem,START_TIME_ATT,(long)0));
		setEndTime(XMLUtil.getAttribute(elem,END_TIME_ATT,(long)0));
		setOver(XMLUtil.getAttribute(elem,OVER_ATT,true));


	}

	
	public String getTagName()
	{
		return ANOMALY_TIME_UNIT_RESULT_TAG;
	}
	
	
	 /**
	  * Orders units by result key through TimeFrameKeyCompartor. A null unit sorts before any
	  * non-null one.
	  */
	 private static class AnomalyTURComparator implements Comparator {

			public int compare(Object o1, Object o2) {
				
				if (o1==null && o2 ==null)
					return 0;
				
				if (o1==null)
					return -1;
				
				if (o2==null)
					return 1;
				
				AnomalyTimeUnitResult tur1 = (AnomalyTimeUnitResult) o1;
				AnomalyTimeUnitResult tur2 = (AnomalyTimeUnitResult) o2;
				
				String key1 = tur1.getResultKey();
				String key2 = tur2.getResultKey();
				
				TimeFrameKeyCompartor comp = new TimeFrameKeyCompartor();
				
				return comp.compare(key1,key2);
				
			}
	    	
	    }
	 
	 private static class AnomalyTURComparatorByStartTime implements Comparator {

			public int compare(Object o1, Object o2) {
				
				if (o1==null && o2 ==null)
					return 0;
				
				if (o1==null)
					return -1;
				
				if (o2==null)
					return 1;
				
				AnomalyTimeUnitResult tur1 = (AnomalyTimeUnitResult) o1;
				AnomalyTimeUnitResult tur2 = (AnomalyTimeUnitResult) o2;
				
				// The difference is reduced to a sign rather than cast to int, which keeps times
				// that differ by more than the int range ordered correctly.
				long diff = tur1.getStartTime() - tur2.getStartTime() ;
				
				return diff > 0 ? 1 : (diff < 0) ? -1 : 0;
				

				
			}
	    	
	    }
	
	

	
	
	
	/**
     * @return Returns the desc.
     */
    public String getDesc() {
        return desc;
    }
    /**
     * @param desc The desc to set.
     */
    public void setDesc(String desc) {
        this.desc = desc;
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
	 * Get hits of this result 
	 * @return hits
	 */
	public double getTotal() {
		return total;
	}
	/**
	 * Set hits number of this result 
	 * @param total hits
	 */
	public void setTotal(double total) {
		this.total = total;
	}
	/**
	 * @return Returns the type.
	 */
	
	public String getType() {
		return type;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	
	/**
	 * Get entry percent out of the total logs 
	 * @return percent
	 */
	public double getPercent() {
		return percent;
	}
	/**
	 * Set entry percent out of the total logs 
	 * @param percent
	 */
	public void setPercent(double percent) {
		this.percent = percent;
	}
	
	
	/**
	 * Get delta between the results and the expected results according to base-line
	 * @return delta
	 */
	
	public double getDelta() {
		return delta;
	}
	
	/**
	 * Set delta between the results and the expected results according to base-line
	 * @param delta delta
	 */
	public void setDelta(double delta) {
		this.delta = delta;
	}
	
	/**
	 * @return Returns the end time.
	 */
	public long getEndTime() {
		return endTime;
	}
	/**
	 * @param endTime The end time to set.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * @return Returns the start time.
	 */
	public long getStartTime() {
		return startTime;
	}
	/**
	 * @param startTime The start time to set.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public boolean isOver() {
		return over;
	}
	public void setOver(boolean over) {
		this.over = over;
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return context;
	}
	/**
	 * @param context the context to set
	 */
	public void setContext(String context) {
		this.context = context;
	}
	/**
	 * @return the dim
	 */
	public String getDim() {
		return dim;
	}
	/**
	 * @param dim the dim to set
	 */
	public void setDim(String dim) {
		this.dim = dim;
	}
	
	
	/**
	 * Writes one line of fields separated by "*;*". The field order is the record layout and must
	 * not change on its own. Null dim, context and parent values are written as "-", while a null
	 * type, id or name is written as the text "null". The doc argument is not used.
	 */
	public void write(OutputStream os, Document doc,  String parentId, String parentType, boolean isOverTimeResult) throws Exception {
		
		String sep = "*;*";

		StringBuffer sb = new StringBuffer ();
		
		sb.append(getClassKey() + sep);
		sb.append(getType() + sep);
		sb.append(getId() + sep);
		sb.append(getName() + sep);
		sb.append((parentType!=null ? parentType : "-") + sep);
		sb.append((parentId!=null ? parentId : "-") + sep);
		sb.append("0" + sep);
		
		sb.append(getStartTime() + sep);
		sb.append(getEndTime() + sep);
		sb.append(getTotal() + sep);
		sb.append(getPercent() + sep);
		sb.append(getDelta() + sep);
		sb.append((getDim()!=null ? getDim() : "-") + sep );
		sb.append((getContext()!=null ? getContext() : "-") + sep );
		sb.append( isOverTimeResult + sep);
		
		// The time the line is written, which is not the same as the unit's start or end time.
		sb.append( System.currentTimeMillis() + sep );
		sb.append ( "-");
		
		sb.append( "\n");
		
		// getBytes uses the platform default charset, so the bytes produced for non-ASCII names
		// depend on the host.
		os.write(sb.toString().getBytes());
		
		
	}
	

    
    /**
     * Maps the short class keys written by write() to class names. Key "1" must stay equal to
     * ANOMALY_TIME_UNIT_RESULT_CLASS_KEY.
     */
    public static HashMap classKeys = new HashMap();
    static {
        classKeys.put("1",AnomalyTimeUnitResult.class.getName());
        classKeys.put("2",AggTimeDimsResult.class.getName());
    }
    

    public static final String ANOMALY_TIME_UNIT_RESULT_CLASS_KEY = "1";
        
	
	
	protected String getInstanceKey() {
	    return this.getClass().getName();
	}
    
	/**
	 * Subclasses override this to write a different key, which must have a matching entry in
	 * classKeys.
	 */
	public String getClassKey() {
		return ANOMALY_TIME_UNIT_RESULT_CLASS_KEY;
	}

	 /**
	  * Returns null for a key that is not in the map.
	  */
	 public static String getClassStringFromKey(String key) {
		 return (String) classKeys.get(key);
	 }

}
