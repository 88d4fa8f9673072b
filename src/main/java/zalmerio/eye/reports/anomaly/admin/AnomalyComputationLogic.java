/*
 * Abstract base for one way of computing anomalies from statistics results; subclasses decide the
 * threshold test, how results are built, which alert fits, and how a query is run. The base class
 * keeps the id, name, description, minimum amount of statistics data, and the alert definitions
 * grouped by their group name. setConfiguration reads all of this from XML, creating each
 * definition from its own element through Configurator. getConfiguration writes it back, and the
 * subclass supplies the class key. getAnomalyAlert without a group uses the "default" group.
 */
package zalmerio.eye.reports.anomaly.admin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class AnomalyComputationLogic implements Serializable{
	
	public static final String ANOMALY_LOGIC_TAG = "AnomaliesComputationLogic"; 
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String MIN_STATISTICS_DATA_ATT = "minStatisticsData";
	public static final String DEFAULT_ALERT_KEY = "default";

	protected static final Logger log = Logger.getLogger(AnomalyComputationLogic.class);
	
	protected  String id;
	protected  String name;
	protected  String description;
	/**
	 * Stays -1 when the attribute is absent.
	 */
	protected long minStatisticsData = -1;
    /**
     * Maps each group name to a LinkedList of AnomalyAlertDefinition in the order they were added;
     * definitions without a group are never stored.
     */
    protected HashMap alertDefsListsMap;
    
    public AnomalyComputationLogic(){
    	alertDefsListsMap = new HashMap();
    }
    
    /**
     * Builds the anomaly result for one time unit compared with its base statistics.
     */
    public abstract AnomalyTimeUnitResult createResult(StatisticsTimeUnitResult tur,StatisticsTimeUnitResult base);
    	
    /**
     * Tells whether one time unit differs from its base enough to count.
     */
    public abstract boolean thresholdExceeded(StatisticsTimeUnitResult tur,StatisticsTimeUnitResult base);
    
    /**
     * Picks the alert for a time unit from the definitions of the given group.
     */
    public abstract AnomalyAlert getAnomalyAlert(StatisticsTimeUnitResult tur,StatisticsTimeUnitResult base,String group);
    
    public abstract AnomalyResults computeAnomaly(AnomalyQuery query);
    
	public abstract String getKey();
	
	/**
	 * getConfiguration calls this first, so the element carries the class key used to instantiate
	 * this logic again.
	 */
	protected abstract void updateElementWithClassKey(Element elem);

	
	/**
	 * Definitions are added to those already held, so calling this twice on one instance holds
	 * each definition twice.
	 */
	public  void setConfiguration(Element elem){		
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, null));
		setMinStatisticsData(XMLUtil.getAttribute(elem, MIN_STATISTICS_DATA_ATT, -1l));
		
		//anomaly alert definintions
		
		List alertDefinitions = XMLUtil.getChildsElementsByTagName(elem, AnomalyAlertDefinition.ANOMALY_ALERT_DEFINITION_TAG);
		
		if(alertDefinitions != null){
			for(int i = 0; i < alertDefinitions.size();i++){
				Element e = (Element)alertDefinitions.get(i);
				// Each child element names its own class, so subclasses of AnomalyAlertDefinition
				// can be configured; elements for which no instance is created are skipped.
				Object o = Configurator.createInstance(e);
				if(o != null){
					AnomalyAlertDefinition alertDef = (AnomalyAlertDefinition)o;
					// Configuration must come before adding, because addAnomalyAlertDefinition
					// files the definition by the group it reads from the element.
					alertDef.setConfiguration(e);
					addAnomalyAlertDefinition(alertDef);
				}
			}	
		}
	}

	
	public  Element getConfiguration(Document doc){
		Element elem = doc.createElement(ANOMALY_LOGIC_TAG);
		//used for instantiation of classes based on class key.
		this.updateElementWithClassKey(elem);
		
		if(id != null)
			elem.setAttribute(ID_ATT,id);
		if(name != null)
			elem.setAttribute(NAME_ATT,name);
		if(description != null)
			elem.setAttribute("description",description);
		elem.setAttribute(MIN_STATISTICS_DATA_ATT,String.valueOf(getMinStatisticsData()));
		
		// Groups come out in HashMap order, so their order is not kept across a save and reload;
		// within a group, list order is kept.
		if(alertDefsListsMap != null){
			for(Iterator it = alertDefsListsMap.values().iterator();it.hasNext();){
				List list = (List)it.next();
				for(int i = 0; i < list.size(); i++){
					AnomalyAlertDefinition alertDef = (AnomalyAlertDefinition)list.get(i);
					Element e = alertDef.getConfiguration(doc);
					if(e != null)
						elem.appendChild(e);
				}
			}
		}
		
		return elem;
	}
	
	/**
	 * Null definitions and definitions without a group are dropped silently.
	 */
	public void addAnomalyAlertDefinition(AnomalyAlertDefinition anomalyAlertDef){
		if(anomalyAlertDef == null || anomalyAlertDef.getGroup() == null)
			return;
		List list;
		String key = anomalyAlertDef.getGroup();
		list = (List)alertDefsListsMap.get(key);
		if(list == null){
			list = new LinkedList();
			alertDefsListsMap.put(key,list);
		}
		list.add(anomalyAlertDef);
	}
	
	public AnomalyAlertDefinition[] getDefaultAnomalyAlertDefinitionsList(){
		return getAnomalyAlertDefinitionsList(DEFAULT_ALERT_KEY);
	}
	
	/**
	 * Returns a new array each time, or null for an unknown or empty group, so callers must check
	 * for null.
	 */
	public AnomalyAlertDefinition[] getAnomalyAlertDefinitionsList(String group){
		List list = (List)alertDefsListsMap.get(group);
		if(list == null || list.isEmpty())
			return null;
		return (AnomalyAlertDefinition[])list.toArray(new AnomalyAlertDefinition[list.size()]);
	}
	
	public AnomalyAlert getAnomalyAlert(StatisticsTimeUnitResult tur,StatisticsTimeUnitResult base){
		return getAnomalyAlert(tur,base,DEFAULT_ALERT_KEY);
	}
	
    /**
     * If cloning succeeds, the copy shares alertDefsListsMap and its lists with this instance, so
     * adding a definition to one shows up in both. On failure, it logs the error and returns null.
     */
    public Object clone(){
        AnomalyComputationLogic logic = null;
        try{
        	logic = (AnomalyComputationLogic)super.clone();
        }catch (CloneNotSupportedException e) {
        	log.error("Failed to clone anomaly computation logic",e);
		}
        return logic;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getMinStatisticsData() {
		return minStatisticsData;
	}

	public void setMinStatisticsData(long minStatisticsData) {
		this.minStatisticsData = minStatisticsData;
	}

}
