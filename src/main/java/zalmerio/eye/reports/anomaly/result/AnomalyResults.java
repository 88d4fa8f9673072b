/*
 * Collects the anomaly results for one id: member AnomalyResult objects keyed by time-frame type,
 * and dimension results keyed by dimension id, all saved under a base directory. save writes
 * totals.xml plus one dims/<id>.xml file per dimension. load and setConfiguration read the totals
 * back but give each dimension only its attributes, and leave dimsUpdated false until
 * loadAggDimsResults fills the dimensions from their files. mergeResults combines these results
 * with a base set and reads the base's dimension data from disk when it is not in memory.
 * createAnomalyUIResult flattens members and dimensions into a MultiAnomalyUIResult, which
 * getConfiguration saves through write.
 */
package zalmerio.eye.reports.anomaly.result;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.anomaly.admin.AnomalyResultsBasicInfo;
import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.reports.anomaly.impl.MaxDeviationResultsLogic;
import zalmerio.eye.reports.anomaly.ui.AnomalyUIResult;
import zalmerio.eye.reports.anomaly.ui.MultiAnomalyUIResult;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AnomalyResults implements Cloneable {

	/**
	 * File name saveTotals writes under, inside the base directory or the fallback statistics
	 * directory for the id.
	 */
	public static final String LOG_ANOMALY_FILE_NAME = "totals.xml";
	
	public static final String ANOMALY_RESULTS_TAG = "AnomalyResults";
	public static final String RESULTS_TAG = "Results";
	public static final String ANOMALY_DIMS_TAG = "AnomalyDims";
	
	public static final String DIMS_DIR = "dims";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	
	/**
	 * Shared by all instances and used only by updateDimTimeUnitResults. The logic parameter of
	 * mergeResults shadows this field, so merges use the caller's logic instead, which is null
	 * from the one-argument overload.
	 */
	protected static AnomalyResultsLogic logic = new MaxDeviationResultsLogic();
	
	protected static Logger log = Logger.getLogger(AnomalyResults.class);
	
	/**
	 * 1*60*60*1000 = 3,600,000 ms. createAnomalyUIResult sets it as the UI result's step; the
	 * field is public and not final, so changing it affects every later UI result.
	 */
	public static long DEFAULT_STEP = 1*60*60*1000; //one hour
	
	protected String id;
	protected String type;
	protected String name;
	
	/**
	 * Member results are keyed by String.valueOf of their time-frame type, so a null type is
	 * stored under the key "null".
	 */
	protected HashMap members = new HashMap();
	protected HashMap dimsAnomalyResults = new HashMap();
	
	/**
	 * True while the dimension objects hold their full data in memory. setConfiguration sets it to
	 * false because it loads only the dimensions' attributes, and loadAggDimsResults sets it back
	 * to true after reading their files. mergeResults checks it on the base to decide whether to
	 * read dimension data from memory or from disk.
	 */
	protected boolean dimsUpdated = true;
	
	/**
	 * Directory that holds totals.xml and the dims folder. When it is null, saving and
	 * getDimAnomalyResultsFromFile fall back to the statistics data directory plus the id, but
	 * loadAggDimsResults does nothing.
	 */
	protected File baseFile;
	
	/**
	 * Both are zero until set. createAnomalyUIResult copies them into the UI result, where zero
	 * counts as unset and is then widened by the time units.
	 */
	protected long startTime = 0;
	protected long  endTime = 0;
	
	protected AnomalyUIResult anomalyUIResult;
	
	public AnomalyResults() {
		
	}
	
	public AnomalyResults(AnomalyResultsBasicInfo info) {
		if(info != null) {
			this.setId(info.getId());
			this.setName(info.getName());
			this.setType(info.getType());
		}
	}
	
	public void addAnomalyResult(AnomalyResult result) {
		// A second result with the same time-frame type replaces the first. Setting the parent
		// also repoints a result that belongs to another AnomalyResults; mergeResults relies on
		// this for members that are missing from the base.
		members.put(String.valueOf(result.getTimeFrameType()),result);
		result.setParent(this);
		
	}
	
	public AnomalyResult getResultByKey(String key) {
		return (AnomalyResult)members.get(key);
	}
	
	public AnomalyResult[] getMemberResults() {
		return (AnomalyResult[])members.values().toArray(new AnomalyResult[members.size()]);
	}
	
	public void addDimAnomalyResults(AnomalyDimResults dimAnomalyResults) {
		this.dimsAnomalyResults.put(dimAnomalyResults.getId(), dimAnomalyResults);
	}
	
	public AnomalyDimResults getDimAnomalyResults(String id) {
		return (AnomalyDimResults)dimsAnomalyResults.get(id);
	}
	
	public AnomalyResults mergeResults(AnomalyResults baseResults) {
		return mergeResults(baseResults,null);
	}
	
	public AnomalyResults mergeResults(AnomalyResults baseResults, AnomalyResultsLogic logic) {
		// The clone takes its own copies of the base's members and dimension maps, so the merged
		// results leave the base's maps untouched.
		AnomalyResults anomalyResults = (AnomalyResults)baseResults.clone();
		anomalyResults.members = new HashMap(baseResults.members);
		anomalyResults.dimsAnomalyResults = new HashMap(baseResults.dimsAnomalyResults);
		
		Iterator it = members.keySet().iterator();
		AnomalyResult statR = null;
		AnomalyResult baseR = null;
		String key = null;
		
		// Members present only in the base stay from the copied map, members present in both are
		// replaced by a new merged AnomalyResult, and members present only here are added as they
		// are.
		while(it.hasNext()) {
			key =(String)it.next();
			statR = this.getResultByKey(key);
			baseR = baseResults.getResultByKey(key);
			if(baseR != null ) {
				statR = statR.merge(baseR,logic);
			}
			
			anomalyResults.addAnomalyResult(statR);
		}
		
		String id = null;
		AnomalyDimResults dimsResults = null;
		it = this.dimsAnomalyResults.keySet().iterator();
		AnomalyDimResults baseDimsResults = null;
		while( it.hasNext() ) {
			id = (String)it.next();
			dimsResults = this.getDimAnomalyResults(id);
			// A base loaded through setConfiguration holds only the attributes of its dimensions,
			// so their data is read from the base's dims directory instead.
			if( baseResults.dimsUpdated ) {
				baseDimsResults = baseResults.getDimAnomalyResults(id);
			}else {
				baseDimsResults = baseResults.getDimAnomalyResultsFromFile(id);
			}
			
			if( baseDimsResults != null ){
				// Dimensions missing from the base are added unmerged, and dimensions present only
				// in the base stay from the copied map.
				dimsResults = (AnomalyDimResults)dimsResults.mergeResults(baseDimsResults);
			}
			anomalyResults.addDimAnomalyResults(dimsResults);
		}
		
		return anomalyResults;
	}
	
	public AnomalyDimResults getDimAnomalyResultsFromFile(String id) {
		
		File baseDir = getBaseFile() != null ? getBaseFile() : new File(StatisticsManager.getStatisticsDataDir(),getId());
		File dimsDir = new File(baseDir,DIMS_DIR);
		AnomalyDimResults dimResults = new AnomalyDimResults();
		dimResults.loadFromFile(dimsDir,id);
		return dimResults;
	}
	
	/**
	 * Reads only id, name and type; setConfiguration also uses it for each dimension element.
	 */
	public void setBasicConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT,null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT,null));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT,null));
	}
	
	public void setConfiguration(Element elem) {
		setBasicConfiguration(elem);
		Element resultsElement = XMLUtil.getFirstElementByTagName(elem,RESULTS_TAG);
		// Each AnomalyResult child of the Results element becomes whatever instance
		// Configurator.createInstance returns for it, and children for which it returns null are
		// skipped. Members are added without clearing the map first, unlike dimsAnomalyResults
		// below.
		List list = XMLUtil.getChildsElementsByTagName(resultsElement, AnomalyResult.ANOMALY_RESULT_TAG);
		for( int i=0; i < list.size(); i++ ) {
			Element e = (Element)list.get(i);
			AnomalyResult anomalyResult = (AnomalyResult)Configurator.createInstance(e);
			if( anomalyResult != null ) {
				anomalyResult.setConfiguration(e);
				addAnomalyResult(anomalyResult);
			}
		}
		
		// The dimension entries are replaced entirely, and each gets only its attributes here; its
		// time data stays on disk until loadAggDimsResults runs.
		dimsAnomalyResults.clear();
		Element dimsElement = XMLUtil.getElementByTagName(elem, ANOMALY_DIMS_TAG);
		if( dimsElement != null ){
			list = XMLUtil.getChildsElementsByTagName(dimsElement, ANOMALY_RESULTS_TAG);
			for( int i=0; list != null && i < list.size(); i++ ) {
				Element e = (Element)list.get(i);
				AnomalyDimResults anomalyResults = (AnomalyDimResults)Configurator.createInstance(e);
				anomalyResults.setBasicConfiguration(e);
				addDimAnomalyResults(anomalyResults);
			}
		}
		
		// Marks the dimensions as attribute-only, so a later mergeResults against this object
		// reads their data from disk.
		dimsUpdated = false;
	}
	
	public Element getBasicConfiguration(Document doc) {
		Element elem = doc.createElement(getTagName());
		updateElementWithClassKey(elem);
		
		if( id != null )
			elem.setAttribute(ID_ATT,id);
		
		if( name != null )
			elem.setAttribute(NAME_ATT,name);
		
		if( type != null )
			elem.setAttribute(TYPE_ATT,type);
		
		return elem;
	}
	
	public Element getConfiguration(Document doc) {
		// The returned element carries only the id, name and type attributes, with no member or
		// dimension children. The call also saves the UI result to the base file through write, so
		// saveTotals triggers that save.
		Element elem = getBasicConfiguration(doc);
		write();
		
		return elem;
		
	}
	
	protected File createResultFile() {
		return new File(this.getBaseFile(),"computationResults.gz");	
	}
	
	protected void write() {
		
		// Nothing is saved until createAnomalyUIResult or setAnomalyUIResult has supplied a UI
		// result.
		if( this.getAnomalyUIResult() != null )
			getAnomalyUIResult().save(getBaseFile());
	}
	
	public Object clone() {
		
		try {
			// This is a shallow copy that shares the members and dimension maps with the original,
			// which is why mergeResults replaces both maps right after cloning. On failure the
			// error is logged and null is returned.
			AnomalyResults result = (AnomalyResults)super.clone();
			return result;
		}catch(Exception e) {
			log.error("Failed to clone statistics computation results",e);
		}
		
		return null;
		
	}
	
	public void save() {
		// Writes the totals first, then one file per dimension; each step logs its own failures
		// and does not stop the other.
		saveTotals();
		saveAggDimsResults();
	}
	
	public void saveTotals() {
		try {
			Document doc = XMLUtil.buildXml();
			
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			
			// The directory, including any missing parents, is created before totals.xml is
			// written into it.
			File f = getBaseFile() != null ? getBaseFile() : new File(StatisticsManager.getStatisticsDataDir(),getId());
			if(! f.exists() ) {
				f.mkdirs();
			}
			
			XMLUtil.saveXml(doc,new File(f,LOG_ANOMALY_FILE_NAME));
		}catch(Exception e) {
			log.error("Failed to save statistics for " + id,e);
		}
		
	}
	
	protected void saveAggDimsResults() {
		
		File baseDir = getBaseFile() != null ? getBaseFile() : new File(StatisticsManager.getStatisticsDataDir(),getId());
		
		File dimsDir = new File(baseDir,DIMS_DIR);
		if( ! dimsDir.exists() )
			dimsDir.mkdirs();
		
		Iterator it = dimsAnomalyResults.values().iterator();
		AnomalyDimResults anomalyDimResults = null;
		while( it.hasNext() ) {
				
			// A failure on one dimension is logged, and the loop moves on to the next one.
			try {
		 		anomalyDimResults = (AnomalyDimResults)it.next();
					
				Document doc = XMLUtil.buildXml();
					
				Element elem = anomalyDimResults.getConfiguration(doc);
				doc.appendChild(elem);
					
				String fileName = anomalyDimResults.getId() + ".xml";
					
				XMLUtil.saveXml(doc,new File(dimsDir,fileName));
					
			}catch(Exception e) {
				log.error("Failed to save statistics totals for " + this.getName());
			}
		}
	}
	
	public void load(File file) {
		
		// A missing file, or one that parseXML returns null for, leaves this object unchanged
		// without any error.
		if( ! file.exists() )
			return;
		
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		if( doc == null )
			return;
		
		Element elem = doc.getDocumentElement();
		setConfiguration(elem);
		
	}
	
	public void loadAggDimsResults() {
		File baseDir = getBaseFile();
		
		// Unlike saving, there is no fallback directory here: without a base file the dimensions
		// stay attribute-only and dimsUpdated stays false.
		if( baseDir == null )
			return;
		
		File dimsDir = new File(baseDir,DIMS_DIR);
		// Loads only the dimensions already listed, normally by setConfiguration; a dimension file
		// with no matching entry is not read.
		Iterator it = this.dimsAnomalyResults.values().iterator();
		AnomalyDimResults anomalyDimResults = null;
		while( it.hasNext() ) {
			anomalyDimResults = (AnomalyDimResults)it.next();
			File f = new File(dimsDir,anomalyDimResults.getId() + ".xml");
			anomalyDimResults.load(f);
		}
		
		this.dimsUpdated = true;
	}
	
	/**
	 * Builds one multi UI result carrying this object's id, type, name, times and the one-hour
	 * step. Every member's time units are added to it, followed by one column per pair of
	 * dimension and member time-frame type. The result replaces the current UI result, and write
	 * saves it later.
	 */
	public void createAnomalyUIResult() {
		MultiAnomalyUIResult uiResult = new MultiAnomalyUIResult();
		uiResult.setId(this.getId());
		uiResult.setType(this.getType());
		uiResult.setName(this.getName());
		uiResult.setStartTime(this.getStartTime());
		uiResult.setEndTime(this.getEndTime());
		
		uiResult.setSteps(DEFAULT_STEP);
		
		AnomalyResult[] results = this.getMemberResults();
		for( int i=0; i < results.length; i++ ) {
			updateAnomalyUIResult(uiResult,results[i]);
		}
		
		String[] timeFrameTypes = null;
		
		// Dimension results are looked up by the member time-frame keys, so a dimension result
		// whose type has no matching member is left out.
		timeFrameTypes = (String[])this.members.keySet().toArray(new String[this.members.size()]);
		
		if( this.dimsAnomalyResults != null ) {
			Iterator it = this.dimsAnomalyResults.keySet().iterator();
			String dimKey = null;
			AnomalyDimResults dimResults = null;
			AnomalyDimResult dimResult = null;
			AnomalyUIResult dimUiResult = null;
					
			while( it.hasNext() ) {
				dimKey = (String)it.next();
					
				dimResults = (AnomalyDimResults)this.dimsAnomalyResults.get(dimKey) ;
				if( dimResults == null )
					continue;
									
				for( int j =0; j < timeFrameTypes.length; j++ ) {
					dimResult = (AnomalyDimResult)dimResults.getResultByKey(timeFrameTypes[j]);
					// A new column is made for each time-frame type, so 2 dimensions and 3 member
					// types add 6 columns. When the dimension has no result for a type, the column
					// is still added, but with no time units.
					dimUiResult = this.createColumnResult(dimResults);
					updateAnomalyUIResultFromDimResult(dimUiResult,dimResult);
					if( dimUiResult != null )
							uiResult.addMemberResult(dimUiResult);
				}
			}
		}
		this.setAnomalyUIResult(uiResult);
	}
	
	/**
	 * Copies every time unit of every time frame into the UI result. Each unit's result key, id,
	 * name and type are rewritten in place, so the member result's own objects change.
	 */
	protected void updateAnomalyUIResult(AnomalyUIResult uiResult, AnomalyResult result) {
		if( result == null ) 
			return;
		
		HashMap timeFrames = result.getTimeFrameResults();
		if( timeFrames == null )
			return;
		
		Iterator it = timeFrames.keySet().iterator();
		String tfKey = null;
		AnomalyTimeFrameResult timeFrameResult = null;
		while( it.hasNext() ) {
			tfKey = (String)it.next();
			
			timeFrameResult = (AnomalyTimeFrameResult)timeFrames.get(tfKey);
			
			HashMap anomalyTimeUnitResults = timeFrameResult.getTimeUnitResults();
			if( anomalyTimeUnitResults == null || anomalyTimeUnitResults.size() == 0  )
				continue;
			
			Iterator turIt = anomalyTimeUnitResults.keySet().iterator();
			String turKey = null;
			String key = null;
			AnomalyTimeUnitResult atur = null;
			while( turIt.hasNext() ) {
				turKey = (String)turIt.next();
				// The key joins the frame key and the unit key with "*;*": frame "A" and unit "B"
				// give "A*;*B".
				key = tfKey + "*;*" + turKey;
				
				atur = (AnomalyTimeUnitResult)anomalyTimeUnitResults.get(turKey);
				atur.setResultKey(key);
				
				atur.setId(uiResult.getId());
				atur.setName(uiResult.getName());
				atur.setType(uiResult.getType());
				
				// Zero means unset, so the first unit sets the bounds and later units only widen
				// them: starts of 100 and then 50 give 50, while ends of 200 and then 150 keep
				// 200.
				if( uiResult.getStartTime() == 0 || atur.getStartTime() < uiResult.getStartTime() )
					uiResult.setStartTime(atur.getStartTime());
				
				if( uiResult.getEndTime() == 0 || atur.getEndTime() > uiResult.getEndTime() )
					uiResult.setEndTime(atur.getEndTime());
				
				uiResult.addTimeUnitResult(atur);
			}

		}
	}
	
	/**
	 * Returns null only for null input. Each column uses the dimension id as both its id and its
	 * dim, has the type "Column", and takes this object's start and end times.
	 */
	protected AnomalyUIResult createColumnResult(AnomalyDimResults  results ) {
		if( results == null )
			return null;
		
		AnomalyUIResult uiResult = new AnomalyUIResult();
		uiResult.setId(results.getId());
		uiResult.setType("Column");
		uiResult.setName(results.getName());
		uiResult.setStartTime(this.getStartTime());
		uiResult.setEndTime(this.getEndTime());
		uiResult.setDim(results.getId());
		
		return uiResult;
	}
	
	protected void updateAnomalyUIResultFromDimResult(AnomalyUIResult uiResult, AnomalyDimResult result) {
		if( result == null ) 
			return;
		
		HashMap timeFrames = result.getTimeFrameResults();
		if( timeFrames == null )
			return;
		
		Iterator it = timeFrames.keySet().iterator();
		String tfKey = null;
		AnomalyTimeFrameResult timeFrameResult = null;
		while( it.hasNext() ) {
			tfKey = (String)it.next();
			
			timeFrameResult = (AnomalyTimeFrameResult)timeFrames.get(tfKey);
			
			HashMap anomalyTimeUnitResults = timeFrameResult.getTimeUnitResults();
			if( anomalyTimeUnitResults == null || anomalyTimeUnitResults.size() == 0  )
				continue;
			
			Iterator turIt = anomalyTimeUnitResults.keySet().iterator();
			String turKey = null;
			String key = null;
			AnomalyDimTimeUnitResult adtur = null;
			AnomalyTimeUnitResult[] turArr = null;
			AnomalyTimeUnitResult atur = null;
			while( turIt.hasNext() ) {
				turKey = (String)turIt.next();
				key = tfKey + "*;*" + turKey;
				
				adtur = (AnomalyDimTimeUnitResult)anomalyTimeUnitResults.get(turKey);
				
				// Each dimension time unit is expanded into several time-unit results built from
				// its contexts for this dimension result's id. Each of them gets the same joined
				// key and the column's id, name and type.
				turArr = adtur.createTimeUnitResultsFromContexts(result.getId() );
				
				for( int i=0; i < turArr.length; i++ ) {
					atur = turArr[i];
					atur.setResultKey(key);
					
					atur.setId(uiResult.getId());
					atur.setName(uiResult.getName());
					atur.setType(uiResult.getType());
					
					if( uiResult.getStartTime() == 0 || atur.getStartTime() < uiResult.getStartTime() )
						uiResult.setStartTime(atur.getStartTime());
					
					if( uiResult.getEndTime() == 0 || atur.getEndTime() > uiResult.getEndTime() )
						uiResult.setEndTime(atur.getEndTime());
					
					uiResult.addTimeUnitResult(atur);
					// Unlike member units, dimension units also feed the column's maximum values.
					uiResult.updateUiResultMaxValues(atur);
				}
				
			}

		}
	}
	
	/**
	 * Keeps only units that overlap [startTime, endTime], ends included: for 100–200, a unit
	 * spanning 150–250 is kept, while one spanning 201–300 or 0–99 is dropped, as are null
	 * entries. Each kept unit's key is rewritten by updateKeyByTokens using the single token
	 * "DOW:", and that key is stored back on the unit, so the input objects change. Units that end
	 * up with the same key are combined by the static logic, with the current unit passed first
	 * and the accumulated one second.
	 */
	protected static HashMap updateDimTimeUnitResults( HashMap anomalyTimeUnitResults, long startTime, long endTime) {
		
		HashMap result = new HashMap();
		
		HashSet dowKeys = new HashSet();
		dowKeys.add("DOW:");
		
		Iterator turIt = anomalyTimeUnitResults.keySet().iterator();
		String turKey = null;
		
		String dowKey = null;
		AnomalyDimTimeUnitResult adtur = null;
		AnomalyDimTimeUnitResult tmp = null;
		
		while( turIt.hasNext() ) {
			turKey = (String)turIt.next();
			
			adtur = (AnomalyDimTimeUnitResult)anomalyTimeUnitResults.get(turKey);
			
			if( adtur == null || adtur.getStartTime() > endTime  || adtur.getEndTime() < startTime )
				continue;
			
			dowKey = StatisticsTimeUnitResult.updateKeyByTokens(turKey,dowKeys);
			adtur.setResultKey(dowKey);
			
			tmp = (AnomalyDimTimeUnitResult)result.get(dowKey);
			if( tmp != null ) {
				adtur = (AnomalyDimTimeUnitResult)logic.mergeResults(adtur, tmp);
			}
			
			result.put(dowKey, adtur);
		}
		
		return result;
	}
	
	public ExecutionResult createExecutionResult() {
		// The fourth argument is passed as null.
		return new ExecutionResult(this.getId(),this.getName(),this.getType(),null);
	}
	
	/**
	 * Called from getBasicConfiguration for every element; being protected, it lets a subclass
	 * record its own class name, just as getTagName lets it change the element name.
	 */
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey", "zalmerio.eye.reports.anomaly.result.AnomalyResults");
	}
	
	protected String getTagName() {
		return ANOMALY_RESULTS_TAG;
	}
	public File getBaseFile() {
		return baseFile;
	}
	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
	}

	public HashMap getDimsAnomalyResults() {
		return dimsAnomalyResults;
	}

	public void setDimsAnomalyResults(HashMap dimsAnomalyResults) {
		this.dimsAnomalyResults = dimsAnomalyResults;
	}

	public boolean isDimsUpdated() {
		return dimsUpdated;
	}

	public void setDimsUpdated(boolean dimsUpdated) {
		this.dimsUpdated = dimsUpdated;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public HashMap getMembers() {
		return members;
	}

	public void setMembers(HashMap members) {
		this.members = members;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public AnomalyUIResult getAnomalyUIResult() {
		return anomalyUIResult;
	}

	public void setAnomalyUIResult(AnomalyUIResult anomalyUIResult) {
		this.anomalyUIResult = anomalyUIResult;
	}
	
}
