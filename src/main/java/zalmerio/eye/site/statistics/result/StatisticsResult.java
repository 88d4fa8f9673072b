/*
 * Holds the results of one statistics query. These are the time unit results keyed by result key,
 * a list of execution records, and the first and last data timestamps. setConfiguration reads all
 * of this from an XML element, and getConfiguration writes it back; before writing, it sorts the
 * time unit results by key and compacts the execution records. merge folds another result's
 * records and time unit results into a shallow clone that holds fresh copies of the map and list,
 * and writeToFile dumps the sorted time unit results as text.
 */
package zalmerio.eye.site.statistics.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.StatisticsQuery;
import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**Statistics results, this class holds the statistic results of
 * a specific statistics query. It consists of a map of 
 * time unit results (which hold the result information of
 * each time unit) and the history of executions of the query.
 */
public class StatisticsResult implements Cloneable {
	/**
	 * Used in this class only by clone, to report a failed copy.
	 */
	protected static final Logger log = Logger.getLogger(StatisticsResult.class);
	
	/**
	 * Element and attribute names shared by setConfiguration and getBasicConfiguration; renaming
	 * any of them stops previously written XML from being read back.
	 */
	public static final String STATISTICS_RESULT_TAG = "StatisticsResult";
	public static final String TIME_UNIT_RESULTS_TAG = "TimeUnitResults";
	public static final String EXECUTION_INFOS_TAG = "ExecutionInfos";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TIME_FRAME_TYPE_ATT = "timeFrameType";
	public static final String FIRST_DATA_ATT = "firstData";
	public static final String LAST_DATA_ATT = "lastData";
	
	/**Query id of the statistics query*/
	protected String id;
	
	/**The name of the query*/
	protected String name;
	
	/** The type of the time frame for this statistics */
	protected String timeFrameType;
	
	/** The time unit results for this statistical result, 
	 *	keyed by the result key of each time unit result
	 */
	protected HashMap timeUnitResults = new HashMap();

	/**The history of executions that was done for this statistical query*/
	protected List executionInfos = new LinkedList();
	
	/**Time stamp of the first data in the statistics query*/
	protected long firstData;
	
	/**Time stamp of the last data in the statistics query*/
	protected long lastData;
	
	protected StatisticsResults parent;
	
	public void addStatisticsTimeUnitResult(StatisticsTimeUnitResult result) {
		// A result whose key is already present replaces the old entry, so adding two results with
		// equal keys keeps only the last.
		timeUnitResults.put(result.getResultKey(), result);
	}
	
	/**Gets the specific result for that time frame key*/
	public StatisticsTimeUnitResult getResultByKey(String key) {
		return (StatisticsTimeUnitResult)timeUnitResults.get(key);
	}
	
	/**Gets the specific result for that time frame */
	public StatisticsTimeUnitResult getResultByResult(StatisticsTimeUnitResult result) {
		// A null argument returns null; otherwise the result itself does the lookup and receives
		// the whole map.
		if (result == null) {
			return null;
		}
		return result.getBaseResult(timeUnitResults);
	}
	
	/**Return if this object have time unit results. */
	public boolean hasTimeUnitResults() {
		return timeUnitResults.size() > 0;
	}
	
	/**
	 * Missing id, name and time frame type stay null, and missing first or last data become -1.
	 * The map is not cleared first, so read entries overwrite existing ones only where keys match.
	 */
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem,ID_ATT,null));
		setName(XMLUtil.getAttribute(elem,NAME_ATT,null));
		setTimeFrameType(XMLUtil.getAttribute(elem,TIME_FRAME_TYPE_ATT,null));
		setFirstData(XMLUtil.getAttribute(elem,FIRST_DATA_ATT,-1l));
		setLastData(XMLUtil.getAttribute(elem,LAST_DATA_ATT,-1l));
		Element timeUnitsElement = XMLUtil.getFirstElementByTagName(elem,TIME_UNIT_RESULTS_TAG);
		
		List list = XMLUtil.getChildsElementsByTagName(timeUnitsElement,"TimeUnitResult");
		for(int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			
			StatisticsTimeUnitResult tur = null;
			// An element with a classKey is instantiated through Configurator and is skipped if
			// the object is not a StatisticsTimeUnitResult; an element without one becomes a plain
			// StatisticsTimeUnitResult.
			if (e.hasAttribute("classKey")) {
				Object obj = Configurator.createInstance(e);
				if (obj instanceof StatisticsTimeUnitResult) {
					tur = (StatisticsTimeUnitResult)obj;	
				}
			} else {
				tur = new StatisticsTimeUnitResult();
			}
			if (tur != null) {
				tur.setConfiguration(e);
				addStatisticsTimeUnitResult(tur);
			}
		}
		
		// The ExecutionInfos section is optional. Records are added as read and are only compacted
		// later, by getConfiguration or merge.
		Element executionsElement = XMLUtil.getFirstElementByTagName(elem,EXECUTION_INFOS_TAG);
		if (executionsElement != null) {
			list = XMLUtil.getChildsElementsByTagName(executionsElement,"ExecutionInfo");
			for(int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				StatisticsExecutionInfo executionInfo = new StatisticsExecutionInfo();
				executionInfo.setConfiguration(e);
				addStatisticsExecutionInfo(executionInfo);
			}
		}
	}
	
	/**
	 * Writes the scalar attributes and classKey only. Null strings are omitted, but first and last
	 * data are always written, so a -1 default survives a round trip.
	 */
	public Element getBasicConfiguration(Document doc) {
		Element elem = doc.createElement(getTagName());
		// Records which class wrote the element; subclasses can change it through the protected
		// updateElementWithClassKey and getTagName.
		updateElementWithClassKey(elem);
		if (id != null) {
			elem.setAttribute(ID_ATT,id);
		}
		if (name != null) {
			elem.setAttribute(NAME_ATT,name);
		}
		if (timeFrameType != null) {
			elem.setAttribute(TIME_FRAME_TYPE_ATT,timeFrameType);
		}
		elem.setAttribute(FIRST_DATA_ATT,String.valueOf(firstData));
		elem.setAttribute(LAST_DATA_ATT,String.valueOf(lastData));
		
		return elem;
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = getBasicConfiguration(doc);
		
		Element timeUnitsElement = doc.createElement(TIME_UNIT_RESULTS_TAG);
		
		List list = new LinkedList(timeUnitResults.values()); 
		// Sorting by keyComp makes the output order independent of HashMap iteration order.
		Collections.sort(list,StatisticsTimeUnitResult.keyComp);

		for(int i = 0; i < list.size(); i++) {
			StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)list.get(i);
			if (tur != null) {
				Element e = tur.getConfiguration(doc);
				if (e != null) {
					timeUnitsElement.appendChild(e);
				}
			}
		}
		elem.appendChild(timeUnitsElement);
		
		// Serializing has a side effect: the execution list is compacted and the field is replaced
		// before it is written.
		updateExecutionInfos();
		if (executionInfos != null && executionInfos.size() > 0) {
			Element executionInfosElement = doc.createElement(EXECUTION_INFOS_TAG);
			for(int i = 0; i < executionInfos.size(); i++) {
				StatisticsExecutionInfo executionInfo = (StatisticsExecutionInfo)executionInfos.get(i);
				Element e = executionInfo.getConfiguration(doc);
				if (e != null) {
					executionInfosElement.appendChild(e);
				}
			}
			elem.appendChild(executionInfosElement);
			
		}
		return elem;		
	}
	
	protected String getTagName() {
		return STATISTICS_RESULT_TAG;
	}
	
	/**
	 * Any exception while opening or writing is swallowed, so the caller gets no indication and
	 * the file may be partly written.
	 */
	public void writeToFile(File file){
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(file));
			
			List list = new LinkedList(timeUnitResults.values()); 
			Collections.sort(list,StatisticsTimeUnitResult.keyComp);
	
			for(int i = 0; i < list.size(); i++) {
				StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)list.get(i);
				if (tur != null) {
					tur.writeToFile(pw);
				}
			}
			
		} catch (Exception e) {
			//do nothing -> if there is an exception continue
		} finally {
			if (pw != null) {
				try {
					pw.close();
				} catch(Exception e) {}
			}
		}
	}

	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey",StatisticsResult.class.getName());
	}
	
	/**Merge a specific statistics result to this one and return a new statistics result
	 * that all data is merged with this object data */
	public StatisticsResult merge(StatisticsResult resultToMerge) {
		//copy data and then merge it to this one
		StatisticsResult statResult = (StatisticsResult)clone();
		statResult.setTimeUnitResults(new HashMap(timeUnitResults));
		statResult.setExecutionInfos(new LinkedList(executionInfos));
		
		//add execution info to that
		statResult.getExecutionInfos().addAll(resultToMerge.getExecutionInfos());
		// Compacting after combining lets overlapping records from both sides merge into one.
		statResult.updateExecutionInfos();
		
		List keysList = new LinkedList(resultToMerge.getTimeUnitResults().keySet());
		// Incoming keys are processed in TimeFrameKeyCompartor order, not hash order.
		Collections.sort(keysList,new TimeFrameKeyCompartor());
		
		for(int i = 0; i < keysList.size(); i++) {
			String key = (String)keysList.get(i);
			
			StatisticsTimeUnitResult turToMerge = resultToMerge.getResultByKey(key);
			// If a matching result exists, addTimeUnitResult combines the two, and its return
			// value replaces the map entry. Otherwise the incoming result is added as is, after a
			// MultiStatisticsTimeUnitResult is first replaced by its updated result.
			StatisticsTimeUnitResult tur = statResult.getResultByResult(turToMerge);
			if (tur != null) {
				tur = tur.addTimeUnitResult(turToMerge,null);
			} else {
				tur = turToMerge;
				if (tur instanceof MultiStatisticsTimeUnitResult) 
					tur = ((MultiStatisticsTimeUnitResult)tur).getUpdatedResult();
			}
			statResult.addStatisticsTimeUnitResult(tur);			
		}
		
		// Widens the span. For example, 100..500 merged with 50..400 gives 50..500; an incoming -1
		// default also wins the minimum, giving -1..500.
		if (resultToMerge.getFirstData() < statResult.getFirstData()) {
			statResult.setFirstData(resultToMerge.getFirstData());
		}
		if (resultToMerge.getLastData() > statResult.getLastData()) {
			statResult.setLastData(resultToMerge.getLastData());
		}
		
		return statResult;
	}
	
	@Override
	public Object clone() {
		StatisticsResult result = null;
		try {
			result = (StatisticsResult)super.clone();
			
		} catch (Exception e) {
			log.error("Failed to clone StatisticsResult",e);
		}
		
		return result;
	}
	
	public StatisticsTimeUnitResult[] getTimeUnitResults(StatisticsQuery query) {
		if (query == null) {
			return null;
		}
		
		return null;	
	}
	
	protected void updateExecutionInfos() {
		// The walk below compares each record only with the last kept one, so it relies on
		// execInfoComp placing overlapping records next to each other.
		Collections.sort(executionInfos,StatisticsExecutionInfo.execInfoComp);
		
		StatisticsExecutionInfo prev = null;
		List list = new LinkedList();
		
		for(int i = 0; i < executionInfos.size(); i++) {
			StatisticsExecutionInfo info = (StatisticsExecutionInfo)executionInfos.get(i);
			
			long start = info.getStartTime();
			long end = info.getEndTime();
			long executionTime = info.getExecutionTime();
			boolean statisticsRan = info.isStatisticsRan();
			boolean anomaliesRan = info.isAnomaliesRan();
			
			if (prev == null) {
				list.add(info); //first time
				prev = info;
			} else if (prev.getStartTime() != start &&
					   prev.getEndTime() < start) { //no merge, new object
				list.add(info);
				prev = info;
						
			} else {
				// prev takes this record's end even when that end is earlier. The record's run
				// flags replace prev's when its execution time is at least prev's.
				prev.setEndTime(end);
				if (executionTime >= prev.getExecutionTime()) {
					prev.setStatisticsRan(statisticsRan);
					prev.setAnomaliesRan(anomaliesRan);
				}
				// Since prev's end was just set to end, this holds exactly when the starts are
				// equal; the flags are then ORed so neither run is lost.
				if (prev.getStartTime() == start && prev.getEndTime() == end) {
					prev.setStatisticsRan(prev.isStatisticsRan() || statisticsRan);
					prev.setAnomaliesRan(prev.isAnomaliesRan() || anomaliesRan);
				}
				prev.setExecutionTime(executionTime);
			}
		}
		
		// The kept objects are the originals, modified in place; lists obtained earlier through
		// getExecutionInfos no longer match this field.
		executionInfos = list; 
	}
	
	/**Get the execution infos of the following start and end times*/
	public StatisticsExecutionInfo[] getExecutionInfosByTime(long startTime, long endTime) {
		ArrayList list = new ArrayList();
		if (executionInfos != null && executionInfos.size() > 0) {
			//find the executions in the time span
			StatisticsExecutionInfo info = null;
			for(int i = 0; i < executionInfos.size(); i++) {
				info = (StatisticsExecutionInfo)executionInfos.get(i);
				
				if (info.getStartTime() >= startTime) {
					//add it
					if (endTime > 0) {
						if (info.getStartTime() < endTime) {
							list.add(info);
						}
					} else {
						list.add(info);
					}
				} else if (info.getEndTime() > startTime) {
					list.add(info);
				}
				
			}
		}
		Collections.sort(list,StatisticsExecutionInfo.execInfoComp);
		return (StatisticsExecutionInfo[])list.toArray(new StatisticsExecutionInfo[list.size()]); 
	}
	
	/**Replaces each time unit result with its updated result*/
	public void update() {
		// Builds a new map rather than writing into the one being iterated; the field is then
		// replaced, so references to the old map go stale.
		HashMap turs = new HashMap();
		Iterator it = timeUnitResults.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next(); 
			
			String key = (String)entry.getKey();
			StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)entry.getValue();
		
			tur = tur.getUpdatedResult();
			
			turs.put(key,tur);
		}
		
		setTimeUnitResults(turs);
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
	
	public String getTimeFrameType() {
		return timeFrameType;
	}
	
	public void setTimeFrameType(String timeFrameType) {
		this.timeFrameType = timeFrameType;
	}
	
	/**
	 * Returns the live map, not a copy; changes made through it alter this result.
	 */
	public HashMap getTimeUnitResults() {
		return timeUnitResults;
	}
	
	/**
	 * Installs the given map without copying; merge relies on this to give its clone a separate
	 * copy.
	 */
	public void setTimeUnitResults(HashMap timeUnitResults) {
		this.timeUnitResults = timeUnitResults;
	}
	
	public StatisticsResults getParent() {
		return parent;
	}
	
	public void setParent(StatisticsResults parent) {
		this.parent = parent;
	}
	
	public void addStatisticsExecutionInfos(List list) {
		// Appends without compaction; overlapping records remain until updateExecutionInfos runs.
		executionInfos.addAll(list);
	}
	
	public void addStatisticsExecutionInfo(StatisticsExecutionInfo info) {
		executionInfos.add(info);
	}
	public List getExecutionInfos() {
		return executionInfos;
	}
	
	public StatisticsExecutionInfo[] getExecutionInfosArr() {
		return (StatisticsExecutionInfo[])executionInfos.toArray(new StatisticsExecutionInfo[executionInfos.size()]);
	};
	
	public void setExecutionInfos(List executionInfos) {
		this.executionInfos = executionInfos;
	}
	
	public long getFirstData() {
		return firstData;
	}
	
	public void setFirstData(long firstData) {
		this.firstData = firstData;
	}
	
	public long getLastData() {
		return lastData;
	}
	
	public void setLastData(long lastData) {
		this.lastData = lastData;
	}
}
