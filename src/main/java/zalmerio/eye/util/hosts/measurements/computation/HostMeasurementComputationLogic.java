/*
 * Turns a stream of host measurements into per-alert lists of problem and totals records, one
 * record per time bucket of the query's step. Alert definitions, read from XML, are grouped into
 * DurationWrapper sets by duration. computeAlerts feeds each measurement into a window keyed by
 * measurement id, group type and duration. When a window has enough data it yields a
 * HostMeasurementInfo, and updateAlert stamps it with the last matching definition in sorted
 * order. Within each bucket the riskiest problem is kept and written out when the bucket changes,
 * while windows with duration -1 are reset at that point.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsLogReader;

public class HostMeasurementComputationLogic implements Cloneable, Serializable
{
	private static final long serialVersionUID = 3570272176263467277L;
	public static final String MEASUREMENT_PROBLEMS_ID = "problems";
	public static final String MEASUREMENT_TOTALS_ID = "totals";
	public static final String MEASUREMENT_TOTALS_NAME = "totals";
	public static final String HOST_MEASUREMENT_COMPUTATION_LOGIC_TAG ="HostMeasurementComputationLogic";
    public static final String MEASUREMENT_TYPE_ATT = "measurementType";
    public static final String USE_MEASUREMENT_DEVICE_ID_ATT = "useMeasurementDeviceId";
    /**
     * alertLevels, alertLevelsTexts and the arrays in alertsTexts and alertsRisks line up by
     * index: index 0 is high and index 1 is medium.
     */
    public static final String[] alertLevels = {"high","medium"};
    public static final String[] alertLevelsTexts = {"High","Medium"};
	/**
	 * Keyed by measurement type, each value is a String array of high and medium texts; for
	 * example "cpu" maps to "High CPU" at index 0.
	 */
	public static final HashMap alertsTexts = new HashMap();
	public static final HashMap alertsRisks = new HashMap();
	
	static
	{
		alertsTexts.put("cpu", new String[]{"High CPU","Medium CPU"});
		alertsTexts.put("memory", new String[]{"High Memory","Medium Memory"});
		alertsTexts.put("diskSpace", new String[]{"High Disk Space","Medium Disk Space"});
		// For each type the high level weighs 8 and the medium level 5, matching the index order
		// of alertLevels.
		alertsRisks.put("cpu", new double[]{8,5});
		alertsRisks.put("memory", new double[]{8,5});
		alertsRisks.put("diskSpace", new double[]{8,5});
	}
	
	protected String measurementType;
    /**
     * Holds HostMeasurementAlertDefinition objects in insertion order. setConfiguration and
     * createHostMeasurementAlertDefinitionForTotals append to it, and the lookup, sorting and
     * grouping methods read it. clone gives each copy its own list.
     */
    protected List alertDefsLists = new LinkedList();
	protected boolean useMeasurementDeviceId = true;
	
    protected static final Logger log = Logger.getLogger(HostMeasurementComputationLogic.class);	
	
    public HostMeasurementComputationLogic()
    {
    }
    
    /**
     * Reads measurements until the reader returns null and returns a map from alert id to a
     * LinkedList of HostMeasurementInfo records in the order they were written. Only buckets
     * starting at or after the query start time are written, so earlier measurements only prime
     * the windows. With no measurements the map is empty.
     */
    public HashMap computeAlerts(HostMeasurementsLogReader hostMeasurementsLogReader, HostMeasurementComputationQuery query)
    {
        long step = query.getSteps();
        long startTime = query.getStartTime();
        HostMeasurement measurement = null;
        HostMeasurementComputationInfo computationInfo = null;
        // -1 marks that no bucket has been seen yet; startTimeByStep keeps the bucket of the
        // latest measurement for the final flush.
        long startTimeByStep = -1;
        long lastStartTimeByStep = -1;
        HostMeasurementsMultiComputationInfo multiAlertInfo = null;
		HashMap multiAlertInfosMap = new HashMap();
		HashMap alertsMap = new HashMap();
		HostMeasurementInfo tmpAlert = null;
		// currProblem is the riskiest problem found for the current measurement; lastProblem is
		// the one kept for the bucket being accumulated.
		HostMeasurementInfo lastProblem = null;
		HostMeasurementInfo currProblem = null;
		// currTotals is the latest totals record; lastTotals is the one before it, which at a
		// bucket change is the previous bucket's final totals.
		HostMeasurementInfo lastTotals = null;
		HostMeasurementInfo currTotals = null;
		
		// Built on every call. The first call also appends a totals definition to alertDefsLists,
		// and later calls reuse it.
		DurationWrapper[] durationWrappers = getDurationWrappersFromAlertDefinitions();
		
		while((measurement = hostMeasurementsLogReader.next()) != null)
		{
            startTimeByStep = DateUtil.getStartTimeByStep(measurement.getTimestamp(), step);
            computationInfo = createHostMeasurementComputationInfo(measurement, startTimeByStep);
			
			currProblem = null;
			
			for(int i = 0; i < durationWrappers.length; i ++)
			{
				// For example, id "host1" with the problems group of duration 300 gives the key
				// "host1_problems_300", and its totals window is "host1_totals_-1".
				String alertInfoId = computationInfo.getId();
				long duration = durationWrappers[i].duration;
				HashSet alertDefs = durationWrappers[i].alertDefs;
				String type = durationWrappers[i].type;
				// One window per measurement id and per duration group. Problems keep a group per
				// distinct duration, while totals share a single group with duration -1.
				String key = alertInfoId + "_" + type + "_" + duration;
				
				multiAlertInfo = (HostMeasurementsMultiComputationInfo)multiAlertInfosMap.get(key);
				
				if(multiAlertInfo == null)
				{
					multiAlertInfo = new HostMeasurementsMultiComputationInfo(getMeasurementType(), alertInfoId, duration);
					multiAlertInfosMap.put(key, multiAlertInfo);
				}
				
				multiAlertInfo.addComputationInfo(computationInfo);
				
				// Until the window reports enough data, this group gives no record for the
				// measurement.
				if(multiAlertInfo.hasEnoughData())
				{
					tmpAlert = multiAlertInfo.createAlert();
					updateAlert(tmpAlert, alertDefs);
					
					if(type.equals(MEASUREMENT_PROBLEMS_ID))
					{
						// Across duration groups the higher risk weight wins; on equal weight the
						// group processed first is kept.
						if(currProblem == null)
							currProblem = tmpAlert;
						else if(currProblem.getRiskWeight() < tmpAlert.getRiskWeight())
							currProblem = tmpAlert;
					}
					else if(type.equals(MEASUREMENT_TOTALS_ID))
					{
						// Shifting here means that when a measurement opens a new bucket,
						// lastTotals ends up with the totals computed before it, so that is the
						// one written for the old bucket.
						lastTotals = currTotals;
						currTotals = tmpAlert;
					}
				}
			}
			
			// The first measurement only opens a bucket; nothing is written yet.
			if(lastStartTimeByStep == -1)
			{
				lastStartTimeByStep = startTimeByStep;
				lastProblem = currProblem;
			}
			else if(lastStartTimeByStep == startTimeByStep)
			{
				if(currProblem != null)
				{
					// Within a bucket, a later problem replaces the kept one if its risk is higher,
					// or if its risk is equal and its value is higher.
					if(lastProblem == null || 
							currProblem.getRiskWeight() > lastProblem.getRiskWeight() ||
							(currProblem.getRiskWeight() == lastProblem.getRiskWeight() &&
							currProblem.getValue() > lastProblem.getValue()))
					{
						lastProblem = currProblem;
					}
				}
			}
			else
			{
				// A new bucket has begun, so the old bucket is written out, but only if it starts
				// at or after the query start time.
				if(lastStartTimeByStep >= startTime)
				{
					if(lastProblem != null)
					{
						// Problems whose risk weight is 0 or below, such as those matched to the
						// totals definition, are not written.
						if(lastProblem.getRiskWeight() > 0)
						{
							lastProblem.setStartTime(lastStartTimeByStep);
							lastProblem.setEndTime(lastStartTimeByStep + step);
	
							List alertsList = (LinkedList)alertsMap.get(lastProblem.getAlertId());
							
							if(alertsList == null)
							{
								alertsList = new LinkedList();
								alertsMap.put(lastProblem.getAlertId(), alertsList);
							}
							
							alertsList.add(lastProblem);
						}
					}
					
					if(lastTotals != null)
					{
						// The record covers one step; for example, bucket 120000 with step 60000
						// gives start 120000 and end 180000.
						lastTotals.setStartTime(lastStartTimeByStep);
						lastTotals.setEndTime(lastStartTimeByStep + step);

						List alertsList = (LinkedList)alertsMap.get(lastTotals.getAlertId());
						
						if(alertsList == null)
						{
							alertsList = new LinkedList();
							alertsMap.put(lastTotals.getAlertId(), alertsList);
						}
						
						alertsList.add(lastTotals);
					}
				}
	
				// Must run after the old bucket's totals were taken, because it clears the totals
				// windows and seeds them with only the current measurement.
				updateMultiAlertInfos(multiAlertInfosMap, computationInfo);
				
				// The currProblem found for the new bucket's first measurement is carried into
				// lastProblem.
				lastProblem = currProblem;
				// Cleared so that a one-measurement bucket cannot write the previous bucket's
				// totals again.
				lastTotals = null;
				lastStartTimeByStep = startTimeByStep;
			}
		}

		// The final bucket is flushed from the problem kept for the last tracked bucket, if it
		// starts at or after the query start time.
		if(lastStartTimeByStep >= startTime)
		{
			// The last bucket never sees a bucket change, so it is flushed here, stamped with the
			// last measurement's bucket, startTimeByStep.
			currProblem = lastProblem;
			if(currProblem != null && currProblem.getRiskWeight() > 0)
			{
				currProblem.setStartTime(startTimeByStep);
				currProblem.setEndTime(startTimeByStep + step);
				
				List alertsList = (LinkedList)alertsMap.get(currProblem.getAlertId());
				
				if(alertsList == null)
				{
					alertsList = new LinkedList();
					alertsMap.put(currProblem.getAlertId(), alertsList);
				}
				
				alertsList.add(currProblem);
			}
		}

		// Unlike problems, the final totals are written without the start time check.
		if(currTotals != null)
		{
			currTotals.setStartTime(startTimeByStep);
			currTotals.setEndTime(startTimeByStep + step);

			List alertsList = (LinkedList)alertsMap.get(currTotals.getAlertId());
			
			if(alertsList == null)
			{
				alertsList = new LinkedList();
				alertsMap.put(currTotals.getAlertId(), alertsList);
			}
			
			alertsList.add(currTotals);
		}
		
		return alertsMap;
         
    }
    
    /**
     * Resets only the totals windows (duration -1) and seeds each with the given measurement;
     * problem windows keep their history across buckets.
     */
    protected void updateMultiAlertInfos(HashMap multiAlertInfosMap, HostMeasurementComputationInfo computationInfo)
    {
		HostMeasurementsMultiComputationInfo tmpMultiAlertInfo = null;
		
        for(Iterator it = multiAlertInfosMap.values().iterator(); it.hasNext();)
        {
			tmpMultiAlertInfo = ((HostMeasurementsMultiComputationInfo)it.next());
        	if(tmpMultiAlertInfo.getDuration() == -1)
        	{
        		tmpMultiAlertInfo.reset();
        		tmpMultiAlertInfo.addComputationInfo(computationInfo);
        	}
        }
    }
        
    
    /**
     * Groups the ids of alert definitions that share one type and duration. computeAlerts keeps a
     * window per group and only matches the group's ids against that window's record.
     */
    public static class DurationWrapper
    {
    	String type;
    	long duration;
    	HashSet alertDefs = new HashSet();
    	
		public DurationWrapper(String type, long duration)
		{
			this.type = type;
			this.duration = duration;
		}
		
		protected void addHostMeasurementAlertDefinition(String alertDef)
    	{
			alertDefs.add(alertDef);
    	}

		public String getType()
		{
			return type;
		}
		public void setType(String type)
		{
			this.type = type;
		}
		public long getDuration()
		{
			return duration;
		}
		public void setDuration(long duration)
		{
			this.duration = duration;
		}
		public HashSet getAlertDefs()
		{
			return alertDefs;
		}
		public void setAlertDefs(HashSet alertDefs)
		{
			this.alertDefs = alertDefs;
		}
    }
	
    /**
     * Picks the definition for the record's value from the given id set and copies its id, risk
     * weight and text onto the record; if none matches, the record is left unchanged.
     */
    public void updateAlert(HostMeasurementInfo alert, HashSet alertDefs)
    {
    	HostMeasurementAlertDefinition alertDef = getAlertDefinitionByValue(alert.getValue(), alertDefs);
		
        if(alertDef != null)
        {
            alert.setAlertId(alertDef.getId());
            alert.setRiskWeight(alertDef.getRiskWeight());
            alert.setAlertText(alertDef.getAlertText());
        }
	}
    
    /**
     * Returns null when HostMeasurementComputationInfo has no class for the measurement's type;
     * otherwise the instance is filled from the measurement and its bucket start.
     */
    public HostMeasurementComputationInfo createHostMeasurementComputationInfo(HostMeasurement measurement, long startTimeByStep)
    {
    	HostMeasurementComputationInfo hostMeasurementComputationInfo = HostMeasurementComputationInfo.getHostMeasurementComputationInfo(measurement.getType());
        
    	if(hostMeasurementComputationInfo != null)
    		hostMeasurementComputationInfo.updateFromHostMeasurement(measurement, startTimeByStep);
    	
    	return hostMeasurementComputationInfo;
	}

    /**
     * Reads the measurement type, the device id flag (default true) and each
     * HostMeasurementAlertDefinition child element, appending these to the definitions already
     * held.
     */
    public void setConfiguration(Element elem)
    {
        setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));

        setUseMeasurementDeviceId(XMLUtil.getAttribute(elem, USE_MEASUREMENT_DEVICE_ID_ATT, true));
        
        HostMeasurementAlertDefinition alertDef = null;
        List alertDefinitions = XMLUtil.getChildsElementsByTagName(elem, "HostMeasurementAlertDefinition");

        // alert definitions list
        if(alertDefinitions != null)
        {
        	Element e = null;
        	Object o = null;
        	
            for(int i = 0; i < alertDefinitions.size(); i ++)
            {
            	e = (Element)alertDefinitions.get(i);
            	alertDef = null;
            	
            	// An element with classKey is built by Configurator, and a null instance is
            	// skipped; other elements use the base definition class.
            	if(e.hasAttribute("classKey"))
            	{
                	o = Configurator.createInstance(e);
                	
                	if(o != null)
                		alertDef = (HostMeasurementAlertDefinition) o;
            	}
            	else
            	{
            		alertDef = new HostMeasurementAlertDefinition();
            	}
                
            	if(alertDef != null)
            	{
            		alertDef.setConfiguration(e);
                    addHostMeasurementAlertDefinition(alertDef);
            	}
            }
        }
    }

    /**
     * Writes the same attributes and child elements that setConfiguration reads, including any
     * totals definition added by computeAlerts.
     */
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(HOST_MEASUREMENT_COMPUTATION_LOGIC_TAG);
        
        if(getMeasurementType() != null)
        	elem.setAttribute(MEASUREMENT_TYPE_ATT, getMeasurementType());
        
        elem.setAttribute(USE_MEASUREMENT_DEVICE_ID_ATT, String.valueOf(isUseMeasurementDeviceId()));

        if(alertDefsLists != null)
        {
        	HostMeasurementAlertDefinition alertDef = null;
        	Element e = null;
        	
            for(int i = 0; i < alertDefsLists.size(); i ++)
            {
            	alertDef = (HostMeasurementAlertDefinition)alertDefsLists.get(i);
            	e = alertDef.getConfiguration(doc);
            	
            	if(e != null)
            		elem.appendChild(e);
            }
        }
                
        return elem;
    }
	
    public void addHostMeasurementAlertDefinition(HostMeasurementAlertDefinition alertDef)
    {
        if(alertDef != null)
        {
            alertDefsLists.add(alertDef);
        }
    }
    
    /**
     * Returns a new array in insertion order, so changing the array does not change the list.
     */
    public HostMeasurementAlertDefinition[] getAlertDefsList()
    {
    	return (HostMeasurementAlertDefinition[])alertDefsLists.toArray(new HostMeasurementAlertDefinition[alertDefsLists.size()]);
    }
    
    /**
     * Scans the sorted definitions from the end and returns the first whose id is in
     * alertDefsToInclude (any id when that set is null) and whose range holds the value. A NaN
     * value skips the range test, so it matches the last included definition.
     */
    public HostMeasurementAlertDefinition getAlertDefinitionByValue(double value, HashSet alertDefsToInclude)
    {
    	HostMeasurementAlertDefinition[] alertDefs = getSortedAlertDefsList();
    	
    	for(int i = alertDefs.length - 1; i >= 0; i --)
    	{
    		if((alertDefsToInclude == null || alertDefsToInclude.contains(alertDefs[i].getId())) &&
    				(Double.isNaN(value) || alertDefs[i].inRange(value)))
    		{
    			return alertDefs[i];
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Sorts a fresh copy on every call with alertDefComp; the stored list keeps its insertion
     * order.
     */
    public HostMeasurementAlertDefinition[] getSortedAlertDefsList()
    {
    	HostMeasurementAlertDefinition[] alertDefs = (HostMeasurementAlertDefinition[])alertDefsLists.toArray(new HostMeasurementAlertDefinition[alertDefsLists.size()]);
    	Arrays.sort(alertDefs, HostMeasurementAlertDefinition.alertDefComp);
    	
    	return alertDefs;
    }
    
    /**
     * Returns the first definition with this id in insertion order, or null; id must not be null
     * because equals is called on it.
     */
    public HostMeasurementAlertDefinition getAlertDefinition(String id)
    {
        HostMeasurementAlertDefinition measurementAlertDefinition = null;

        for(int i = 0; i < alertDefsLists.size(); i ++)
        {
            measurementAlertDefinition = (HostMeasurementAlertDefinition)alertDefsLists.get(i);

            if(id.equals(measurementAlertDefinition.getId()))
                break;

            measurementAlertDefinition = null;
        }

        return measurementAlertDefinition;
    }
    
    /**
     * Returns -1 when there are no definitions; otherwise the largest duration, for example 600
     * for durations 300 and 600.
     */
    public long getMaxDurationFromAlertDefinitions()
    {
    	HostMeasurementAlertDefinition[] alertDefs = getAlertDefsList();
    	long duration = -1;
    	
    	for(int i = 0; i < alertDefs.length; i ++)
    	{
    		if(alertDefs[i].getDuration() > duration)
    			duration = alertDefs[i].getDuration();
    	}
    	
    	return duration;
    }

    /**
     * Builds one problems wrapper per distinct duration, plus one totals wrapper with duration -1.
     * Every call builds new wrappers, but the totals definition is added to alertDefsLists only
     * once.
     */
    public DurationWrapper[] getDurationWrappersFromAlertDefinitions()
    {
    	HashMap map = new HashMap();
    	Object key = null;
    	DurationWrapper wrapper = null;
    	
    	HostMeasurementAlertDefinition[] alertDefs = getAlertDefsList();
    	
    	for(int i = 0; i < alertDefs.length; i ++)
    	{
    		// For example, definitions "a" and "b" with duration 300 share the key "problems_300",
    		// and that wrapper holds {"a","b"}.
    		key = MEASUREMENT_PROBLEMS_ID + "_" + new Long(alertDefs[i].getDuration());
    				
        	wrapper = (DurationWrapper)map.get(key);
    		
    		if(wrapper == null)
    		{
                wrapper = new DurationWrapper(MEASUREMENT_PROBLEMS_ID, alertDefs[i].getDuration());
                map.put(key, wrapper);
    		}
    		
    		wrapper.addHostMeasurementAlertDefinition(alertDefs[i].getId());
    	}
    	
    	
    	// The totals key has no duration, so exactly one totals wrapper exists.
    	key = MEASUREMENT_TOTALS_ID;
    	wrapper = (DurationWrapper)map.get(key);
		
		if(wrapper == null)
		{
            wrapper = new DurationWrapper(MEASUREMENT_TOTALS_ID, -1);
            map.put(key, wrapper);
		}
		
		wrapper.addHostMeasurementAlertDefinition(createHostMeasurementAlertDefinitionForTotals().getId());
		
		
    	// HashMap value order is not specified, so the order in which computeAlerts visits the
    	// groups, and so which group wins a risk tie, is not fixed.
    	return (DurationWrapper[]) map.values().toArray(new DurationWrapper[map.size()]);
    }
    
    /**
     * Side effect: adds the totals definition to this logic's list unless one with its id is
     * already there, so it is also written out by getConfiguration.
     */
    protected HostMeasurementAlertDefinition createHostMeasurementAlertDefinitionForTotals()
    {
    	// Reuses a definition with id "totals" if one is present, which keeps repeated calls from
    	// adding copies.
    	HostMeasurementAlertDefinition alertDef = getAlertDefinition(MEASUREMENT_TOTALS_ID);
    	if(alertDef != null)
    		return alertDef;
    	
    	alertDef = new HostMeasurementAlertDefinition();
    	alertDef.setId(MEASUREMENT_TOTALS_ID);
    	alertDef.setAlertText(MEASUREMENT_TOTALS_NAME);
    	alertDef.setMeasurementType(getMeasurementType());
    	// Risk weight 0 keeps records matched to this definition out of the problem lists, which
    	// require a weight above 0.
    	alertDef.setRiskWeight(0);
    	
    	addHostMeasurementAlertDefinition(alertDef);

    	return alertDef;
    }
    
    /**
     * Copies the fields, then gives the copy a new list holding a clone of each definition, so
     * definitions added to either object do not reach the other. Returns null after logging if
     * cloning fails.
     */
    @Override
    public Object clone()
    {
    	HostMeasurementComputationLogic logic = null;
        
        try
        {
        	logic = (HostMeasurementComputationLogic) super.clone();
            List alertDefsList = new LinkedList();
            logic.alertDefsLists = alertDefsList;

            HostMeasurementAlertDefinition[] alertDefs = getAlertDefsList();
        	
        	for(int i = 0; i < alertDefs.length; i ++)
        		logic.addHostMeasurementAlertDefinition((HostMeasurementAlertDefinition)alertDefs[i].clone());

        }
        catch(CloneNotSupportedException e)
        {
            log.error("Failed to clone HostMeasurementComputationLogic", e);
        }

        return logic;
    }
    
	public String getMeasurementType()
	{
		return measurementType;
	}

	public void setMeasurementType(String measurementType)
	{
		this.measurementType = measurementType;
	}

	public boolean isUseMeasurementDeviceId()
	{
		return useMeasurementDeviceId;
	}

	public void setUseMeasurementDeviceId(boolean useMeasurementDeviceId)
	{
		this.useMeasurementDeviceId = useMeasurementDeviceId;
	}

	/**
	 * Delegates to Object.equals, so two instances are equal only when they are the same object.
	 */
	@Override
	public boolean equals(Object o)
	{
	    return super.equals(o);
	}
}
