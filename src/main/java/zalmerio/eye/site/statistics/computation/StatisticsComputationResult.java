/*
 * Holds the stored outcome of one statistics computation: its identity and time span, optional
 * overall computation results, and a map of per-dimension aggregate results keyed by id. save
 * writes the summary to totals.xml and then the over-time data of the computation results, while
 * writeAggDimsResultsToLog stores each dimension's time data under an agg subfolder. load reads
 * totals.xml back through setConfiguration first, because the later loading steps fill objects
 * that setConfiguration creates. merge combines two results into a copy by widening the time span
 * and merging the computation and dimension results.
 */
package zalmerio.eye.site.statistics.computation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationResultsBuilder;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggCaseResultBuilder;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggTimeCaseResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class StatisticsComputationResult implements Cloneable {

	public static final String STATISTICS_COMPUTATION_RESULTS_TAG = "StatisticsComputationResults";
	public static final String STATISTICS_DIR = "Statistics";
	public static final String AGG_DIMS_DIR = "agg";
	public static final String STATISTICS_TOTALS_FILE = "totals.xml";
	
	public final static String START_TIME_ATT = "startTime";
	public final static String END_TIME_ATT = "endTime";
	public final static String ID_ATT = "id";
	public final static String NAME_ATT = "name";
	public final static String TYPE_ATT = "type";
	public final static String STEPS_ATT = "steps";
	
	public final static String AGG_DIMS_TAG = "AggDims";

	/**
	 * Maps a dimension id to its AggDimsResult. addDimsResult, setConfiguration and
	 * mergeAggDimsResults all key it by the result's getId value, so a second result with the same
	 * id replaces the first.
	 */
	protected HashMap aggDimsResults;
	protected ComputationResults compResults;
	protected long startTime = 0;
	protected long endTime = 0;

	protected String id;
	protected String name = "";
	protected String type;
	protected long steps;
	
	/**
	 * Folder that relative dimension paths and the no-argument load methods resolve against; it is
	 * set only through setBaseFile.
	 */
	protected File baseFile;
	
	protected long executionTime;
	protected boolean usedForStatistics = false;
	protected boolean usedForAnomaly = false;

	/**
	 * While false, the next getAggDimsResults call rereads each dimension from its file; the
	 * constructor starts it as true.
	 */
	protected boolean dimsUpdated;

	

	protected static final Logger log = Logger.getLogger(StatisticsComputationResult.class);

	public StatisticsComputationResult() {
		aggDimsResults = new HashMap();
		dimsUpdated=true;
	}

	/**
	 * A null result is ignored, so the map never holds a null value from this path.
	 */
	public void addDimsResult(AggDimsResult result) {
		if (result == null) {
			return;
		}
		aggDimsResults.put(result.getId(), result);
	}

	/**
	 * Dimension time data is not written here; writeAggDimsResultsToLog stores it separately.
	 */
	public void save(File baseFile) {
		saveTotals(baseFile);
		writeCompResultsToLog(baseFile);
	}

	/**
	 * The document is built before the folder is created, so an error while building leaves no new
	 * folder. Every failure is logged with the result name and never thrown to the caller.
	 */
	protected void saveTotals(File baseFile) {
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			if (!baseFile.exists() && !baseFile.mkdirs()) {
				log.error("Failed to save statistics totals for " + getName());
				return;
			}
			XMLUtil.saveXml(doc, new File(baseFile, STATISTICS_TOTALS_FILE));
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		}

	}
	
	/**
	 * Reads agg/<dimId>.xml into a new result without touching the map. If the base folder is
	 * null, Java's File constructor treats the path as the relative "agg" folder. It returns null
	 * when the file is missing, has no root element, or fails to parse.
	 */
	public AggDimsResult getAggDimsResultFromXML(String dimId) {
		
		AggDimsResult result = new AggDimsResult();
		File aggDir = new File(getBaseFile(), AGG_DIMS_DIR);
		File f = new File(aggDir, dimId + ".xml");
		if (!f.exists()) {
			return null;
		}
		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			Element e = (doc == null) ? null : doc.getDocumentElement();
			if (e == null) {
				return null;
			}
			result.setConfiguration(e);
			return result;
		} catch (Exception e) {
			log.error("Failed to load file for result " + result.getId());
		}
		return null;
	}
	
	public AggDimsResult getAggDimsResult(String dimId) {
		return (AggDimsResult) aggDimsResults.get(dimId);
	}

	// reloads each dimension result from its own file once
	protected void updateDimsMap() {
		if(!dimsUpdated){
			Iterator it  = aggDimsResults.values().iterator();
			while (it.hasNext()) {
				AggDimsResult result = (AggDimsResult) it.next();
				// Entries with no stored path have no file to reload, so they keep their current
				// contents.
				if(result.getPath()==null){
					continue;
				}
				// A stored path counts as relative to the base folder when one is set, and is used
				// as given otherwise.
				File f = (getBaseFile() != null) ? new File(getBaseFile(), result.getPath())
						: new File(result.getPath());
				if(f.exists()){
					try {
						Document doc = XMLUtil.parseXML(f.getAbsolutePath());
						Element e = (doc == null) ? null : doc.getDocumentElement();
						if (e != null) {
							// The entry already in the map is updated in place, so callers holding
							// the same object see the reloaded data.
							result.setConfiguration(e);
						}
					} catch (Exception e) {
						log.error("Failed to load file for result " + result.getId());
					}
				}
			}
			dimsUpdated=true;
		}
	}
	
	/**
	 * Unlike updateDimsMap, this returns a newly built result from the file named by the map
	 * entry's path and leaves the map entry unchanged. It returns null when the id is unknown, the
	 * entry has no path, the file is missing or empty, or parsing fails.
	 */
	protected AggDimsResult getAggDimsResultFile(String id) {
		
		AggDimsResult r = (AggDimsResult) aggDimsResults.get(id);
		
		if(r == null || r.getPath() == null){
			return null;
		}
		File f = (getBaseFile() != null) ? new File(getBaseFile(), r.getPath())
				: new File(r.getPath());
		if(f.exists()){
			try {
				AggDimsResult result = new AggDimsResult();
				Document doc = XMLUtil.parseXML(f.getAbsolutePath());
				Element e = (doc == null) ? null : doc.getDocumentElement();
				if (e == null) {
					return null;
				}
				result.setConfiguration(e);
				return result;
			} catch (Exception e) {
				log.error("Failed to load file for result " + r.getId());
				return null;
			}
		}
		return null;
	}

	/**
	 * Both shorter overloads read from getBaseFile, so setBaseFile must be called first.
	 */
	public void load(boolean loadCompResults, boolean loadAggDims) {
		load(getBaseFile(), loadCompResults, loadAggDims);
	}
	
	public void load() {
		load(getBaseFile(),false, false);
	}

	/**
	 * The order matters: setConfiguration creates the computation results and the dimension
	 * entries that the two optional loads then fill. If totals.xml cannot be parsed,
	 * setConfiguration gets null and leaves the current state unchanged.
	 */
	public void load(File logBaseFile, boolean loadCompResults, boolean loadAggDims) {
		File file = new File(logBaseFile, STATISTICS_TOTALS_FILE);
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		Element elem = (doc == null) ? null : doc.getDocumentElement();
		setConfiguration(elem);
		if (loadCompResults) {
			loadComputationResults(logBaseFile);
		}
		if (loadAggDims) {
			loadAggDimsTimeResults(logBaseFile);
		}

	}

	

	

	/**
	 * Has nothing to fill unless totals.xml held a ComputationResults element. The builder is
	 * rooted at the existing object, so over-time data is added to it rather than to a new
	 * instance.
	 */
	protected void loadComputationResults(File logBaseFile) {
		if (compResults == null) {
			return;
		}
		ComputationResultsBuilder builder = new ComputationResultsBuilder();
		builder.setRoot(compResults);
		ComputationResults.loadOverTimeData(logBaseFile, null, builder, null, null);
	}

	protected void loadAggDimsTimeResults(File logBaseFile) {
		// Skips the load when the folder is null, missing, or has no parent folder.
		if (logBaseFile == null || logBaseFile.getParentFile() == null || !logBaseFile.exists()) {
			return;
		}
		if (aggDimsResults == null || aggDimsResults.isEmpty()) {
			return;
		}
		// One builder and one log browsing manager are reused for every dimension. Each pass
		// points the manager at <base>/agg/<dim>.log and sets that dimension's default frame key
		// before loading. The builder is disposed after each pass so the next pass starts clean.
		AggCaseResultBuilder builder = new AggCaseResultBuilder();
		builder.setAggCaseResultsMap(aggDimsResults);
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm;
		try {
			Iterator it = aggDimsResults.keySet().iterator();
			resultsLbm = mgmt.getLogBrowserManager("aggCaseTimeFrames");
			while (it.hasNext()) {
				String dim = (String) it.next();
				AggDimsResult aggDimsResult = (AggDimsResult) aggDimsResults.get(dim);
				builder.setDefaultFrameKey(aggDimsResult.getDefaultFrameKey());

				String logName = dim + ".log";

				LogAdminHelper.updateLogDirectory(resultsLbm, logBaseFile.getAbsolutePath() + "/" + AGG_DIMS_DIR,
						logName);

				builder.setLbm(resultsLbm);
				builder.loadTimeCaseResultsFromLbm();
				builder.dispose();
			}
		} catch (Exception e) {
			log.error("Failed to load agg dims results results log browsing manager from " + logBaseFile.getAbsolutePath(), e);
		}
	}
	
	/**
	 * Loads time frames for a single dimension through a builder that sees a one-entry map. It
	 * returns null when the base folder is missing, the map is empty, the id is unknown, the
	 * manager cannot be obtained, or the built result is not an AggDimsResult.
	 */
	public AggDimsResult loadAggDimTimeResults(String dim) {
		File baseFile = getBaseFile();
		if (baseFile == null  || !baseFile.exists()) {
			return null;
		}
		if (aggDimsResults == null || aggDimsResults.isEmpty()) {
			return null;
		}
		AggCaseResultBuilder builder = new AggCaseResultBuilder();
		HashMap dimResultMap = new HashMap();
		// An unknown id is stored here as a null value; the null check further down then returns
		// before any loading.
		dimResultMap.put(dim, aggDimsResults.get(dim));
		builder.setAggCaseResultsMap(dimResultMap);
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm = null;
		try {
			resultsLbm = mgmt.getLogBrowserManager("aggCaseTimeFrames");
		} catch (Exception e) {
			log.error("Failed to load agg dims results log browsing manager from " + baseFile.getAbsolutePath(), e);
			return null;
		}
	
		
		String logName = dim + ".log";
		
		LogAdminHelper.updateLogDirectory(resultsLbm, baseFile.getAbsolutePath() + "/" + AGG_DIMS_DIR,
				logName);

		builder.setLbm(resultsLbm);
		AggDimsResult aggDimsResult = (AggDimsResult) aggDimsResults.get(dim);
		if (aggDimsResult == null) {
			return null;
		}
		builder.setDefaultFrameKey(aggDimsResult.getDefaultFrameKey());
		builder.loadTimeCaseResultsFromLbm();
		AggCaseResult result =  builder.getAggCaseResultById(dim);
		builder.dispose();
		if(result instanceof AggDimsResult){
			return (AggDimsResult)result;
		}else {
			return null;
		}
	}

	

	

	/**
	 * Only the basic configuration of each dimension goes into the AggDims element. Frame data is
	 * kept in the separate log files under agg.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STATISTICS_COMPUTATION_RESULTS_TAG);
		elem.setAttribute(ID_ATT, getId());
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(TYPE_ATT, getType());
		// Numbers are written as decimal text, for example steps 12 becomes "12", and
		// setConfiguration reads them back as longs.
		elem.setAttribute(STEPS_ATT, String.valueOf(getSteps()));
		elem.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		if (compResults != null) {
			// The saved-data flag is cleared before the computation results produce their element
			// for totals.xml.
			compResults.setSavedData(false);
			Element totalsElement = compResults.getConfiguration(doc);
			if (totalsElement != null) {
				elem.appendChild(totalsElement);
			}
		}
		if (aggDimsResults != null) {
			Element dimsElement = doc.createElement(AGG_DIMS_TAG);
			Iterator it = aggDimsResults.values().iterator();
			AggDimsResult aggDimsResult = null;
			while (it.hasNext()) {
				aggDimsResult = (AggDimsResult) it.next();
				Element e = aggDimsResult.getBasicConfiguration(doc);
				dimsElement.appendChild(e);
			}
			elem.appendChild(dimsElement);
		}
		return elem;
	}

	protected void writeCompResultsToLog(File baseFile) {

		if (compResults != null) {
			compResults.saveOverTimeData(baseFile);
		}
	}

	/**
	 * Writes every dimension result, one after another, into a single aggCaseResult.log file
	 * directly in the base folder. Failures are logged rather than thrown.
	 */
	protected void writeAggDimsResultsToLog_(File baseFile) {
		if (!baseFile.exists() && !baseFile.mkdirs()) {
			log.error("Failed to save statistics totals for " + getName());
			return;
		}

		File resultFile = new File(baseFile, "aggCaseResult.log");

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resultFile);
			if (aggDimsResults != null) {
				Iterator it = aggDimsResults.values().iterator();
				AggDimsResult aggDimsResult = null;
				while (it.hasNext()) {
					aggDimsResult = (AggDimsResult) it.next();
					aggDimsResult.write(fos);
				}
			}
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}

	}

	/**
	 * Makes sure both the base folder and its agg subfolder exist before each dimension saves its
	 * over-time data there. If either folder cannot be created, it logs and saves nothing. A null
	 * map writes nothing and creates no folders.
	 */
	protected void writeAggDimsResultsToLog(File baseFile) {

		if (aggDimsResults != null) {
			if (!baseFile.exists() && !baseFile.mkdirs()) {
				log.error("Failed to save statistics dimension results for " + getName());
				return;
			}

			File aggsDir = new File(baseFile, AGG_DIMS_DIR);
			if (!aggsDir.exists() && !aggsDir.mkdirs()) {
				log.error("Failed to save statistics dimension results for " + getName());
				return;
			}

			Iterator it = aggDimsResults.values().iterator();
			AggDimsResult aggDimsResult = null;
			while (it.hasNext()) {
				aggDimsResult = (AggDimsResult) it.next();
				aggDimsResult.saveOverTimeData(aggsDir);
			}
			return;
		}
	}
	/**
	 * Collects the time frames of every dimension and sorts them together with the
	 * aggCaseTimeFrames comparator. It writes them into <base>/<id>/aggCaseTimeFrames.log. The
	 * side map remembers which dimension owns each frame, so every line is written with its parent
	 * dimension id even after sorting mixes the frames.
	 */
	protected void writeAggDimsTimeResultsToLog(File baseFile) {
		
		File resultDir = new File(baseFile, id);
		if (!resultDir.exists() && !resultDir.mkdirs()) {
			log.error("Failed to save statistics dimension results for " + getName());
			return;
		}

		File resultFile = new File(resultDir, "aggCaseTimeFrames.log");
		

		FileOutputStream fos = null;
		HashMap map  =  new HashMap();
		try {
			fos = new FileOutputStream(resultFile);
			if (aggDimsResults != null) {
				Iterator it = aggDimsResults.values().iterator();
				AggDimsResult aggDimsResult = null;
				List allFrames = new LinkedList();
				while (it.hasNext()) {
					aggDimsResult = (AggDimsResult) it.next();
					List framesList =  aggDimsResult.getFramesList();
					for(int i=0; i<framesList.size();i++){
						AggTimeCaseResult result = (AggTimeCaseResult)framesList.get(i);
						allFrames.add(result);
						map.put(result, aggDimsResult.getId());
					}
				}
				AggTimeCaseResult[] timeResults = (AggTimeCaseResult[])allFrames.toArray(new AggTimeCaseResult[allFrames.size()]);
				Arrays.sort(timeResults, AggTimeCaseResult.aggTimeCaseComp);
				for(int i=0;i<timeResults.length;i++){
					String parentId = (String)map.get(timeResults[i]);
					timeResults[i].write(fos, parentId);
				}
			}
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}
	}

	/**
	 * Missing attributes fall back to defaults: empty strings for id, name and type, and 0 for
	 * steps and both times. A null element returns before any field changes.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		setId(XMLUtil.getAttribute(elem, "id", ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setSteps(XMLUtil.getAttribute(elem, STEPS_ATT, 0L));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		// Dimension entries from an earlier load are dropped, so the map matches this element
		// exactly. Each CaseResult child receives only its basic configuration; frame data comes
		// later from loadAggDimsTimeResults.
		aggDimsResults.clear();
		Element dimsElement = XMLUtil.getElementByTagName(elem, AGG_DIMS_TAG);
		if (dimsElement != null) {
			List list = XMLUtil.getChildsElementsByTagName(dimsElement, "CaseResult");
			for (int i = 0; list != null && i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggDimsResult aggDimsResult = new AggDimsResult();
				aggDimsResult.setBasicConfiguration(e);
				aggDimsResults.put(aggDimsResult.getId(), aggDimsResult);
			}
		}
		Element totalsElement = XMLUtil.getElementByTagName(elem, "ComputationResults");
		if (totalsElement != null) {
			// The class to create is taken from the element itself. When the ComputationResults
			// element is absent, the previous compResults object is kept.
			this.compResults = (ComputationResults) Configurator.createInstance(totalsElement);
			if (compResults != null) {
				compResults.setConfiguration(totalsElement);
			}
		}
	}

	public String getTagName() {
		return STATISTICS_COMPUTATION_RESULTS_TAG;
	}

	/**
	 * Groups the entries of each given folder's agg subfolder by dimension id. The id is the entry
	 * name up to its last dot, so "cpu.log" gives "cpu" and "a.b.c" gives "a.b", while a name
	 * without a dot is used whole. Entries sharing an id from several folders end up in one list,
	 * in folder order. A folder with no readable agg subfolder is skipped.
	 */
	public static HashMap getDimDirs(File[] statisticsDirs) {
		HashMap map = new HashMap();
		for (int i = 0; i < statisticsDirs.length; i++) {
			File aggDir = new File(statisticsDirs[i], AGG_DIMS_DIR);
			File[] dimDirs = aggDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return dir.isDirectory();
				}

			});
			if (dimDirs == null) {
				continue;
			}
			for (int j = 0; j < dimDirs.length; j++) {
				String name = dimDirs[j].getName();
				int ind = name.lastIndexOf(".");
				String id;
				if (ind == -1) {
					id = name;
				} else {
					id = name.substring(0, ind);
				}
				List dimDirList = (List) map.get(id);
				if (dimDirList == null) {
					dimDirList = new LinkedList();
					map.put(id, dimDirList);
				}
				dimDirList.add(dimDirs[j]);
			}

		}
		return map;
	}

	

	/**
	 * Without computation results, this returns a default execution result built by the
	 * no-argument constructor.
	 */
	public ComputationExecutionResult createExecutionResult() {
		if (compResults == null) {
			return new ComputationExecutionResult();
		}
		return new ComputationExecutionResult(compResults.getId(), compResults.getName(), compResults.getType(),
				compResults.getExecStatus());
	}

	/**
	 * Works on a clone, so this object's own start time, end time, execution time and comp results
	 * field stay unchanged. For example, spans 100–200 and 50–300 merge to 50–300, and the larger
	 * execution time wins. When only the incoming side has computation results, the merged copy
	 * takes that same object.
	 */
	public StatisticsComputationResult merge(StatisticsComputationResult resultToMerge) {
		StatisticsComputationResult mergedResult = (StatisticsComputationResult) clone();
		if (resultToMerge == null) {
			return mergedResult;
		}
		if (resultToMerge.getStartTime() < mergedResult.getStartTime()) {
			mergedResult.setStartTime(resultToMerge.getStartTime());
		}
		if (resultToMerge.getEndTime() > mergedResult.getEndTime()) {
			mergedResult.setEndTime(resultToMerge.getEndTime());
		}
		if (resultToMerge.getExecutionTime() > mergedResult.getExecutionTime()) {
			mergedResult.setExecutionTime(resultToMerge.getExecutionTime());
		}
		ComputationResults compResultsToMerge = resultToMerge.getCompResults();
		ComputationResults mergedCompResult = mergedResult.getCompResults();
		if (mergedCompResult == null) {
			mergedCompResult = compResultsToMerge;
		} else if (compResultsToMerge != null) {
			mergedCompResult = mergedCompResult.mergeResults(new ComputationResults[] { compResultsToMerge });
		}
		mergedResult.setCompResults(mergedCompResult);

		// The clone shares this object's map, and mergeAggDimsResults merges matching entries into
		// those shared AggDimsResult objects. This object's dimension entries therefore hold the
		// merged data as well.
		HashMap mergedAggDimsResult = mergedResult.mergeAggDimsResults(resultToMerge);
		mergedResult.setAggDimsResults(mergedAggDimsResult);
		return mergedResult;
	}

	/**
	 * Builds a new map: each dimension of this object is merged with the incoming dimension of the
	 * same id, if there is one. Then every incoming dimension whose id is not yet present is added
	 * as the same object, without copying it.
	 */
	protected HashMap mergeAggDimsResults(StatisticsComputationResult resultToMerge) {
		HashMap mergedAggDimsResults = new HashMap();
		Iterator it = aggDimsResults.values().iterator();
		while (it.hasNext()) {
			AggDimsResult mergedAggDimsResult = (AggDimsResult) it.next();
			if (resultToMerge != null) {
				AggDimsResult aggDimsResultToMerge = resultToMerge.getAggDimsResult(mergedAggDimsResult
						.getId());
				if (aggDimsResultToMerge != null) {
					mergedAggDimsResult.mergeResults(aggDimsResultToMerge);
				}
			}
			mergedAggDimsResults.put(mergedAggDimsResult.getId(), mergedAggDimsResult);
		}
		if (resultToMerge != null) {
			// Reading the incoming map through getAggDimsResults can first trigger its one-time
			// reload from files.
			it = resultToMerge.getAggDimsResults().values().iterator();
			while (it.hasNext()) {
				AggDimsResult aggDimsResultToMerge = (AggDimsResult) it.next();
				if (!mergedAggDimsResults.containsKey(aggDimsResultToMerge.getId())) {
					mergedAggDimsResults.put(aggDimsResultToMerge.getId(), aggDimsResultToMerge);
				}
			}
		}
		return mergedAggDimsResults;
	}

	/**
	 * super.clone copies fields shallowly, so the copy shares the map, computation results and
	 * base folder with this object. If cloning fails, the error is logged and null is returned.
	 */
	public Object clone() {
		StatisticsComputationResult result = null;
		try {
			result = (StatisticsComputationResult) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone statistics computation result", e);
		}
		return result;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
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

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Unlike getAggDimsResult, this first runs the one-time reload in updateDimsMap when
	 * dimsUpdated is false.
	 */
	public HashMap getAggDimsResults() {
		updateDimsMap();
		return aggDimsResults;
	}

	/**
	 * The given map is used directly and replaces the current one, including its contents.
	 */
	public void setAggDimsResults(HashMap aggDimsResults) {
		this.aggDimsResults = aggDimsResults;
	}

	public ComputationResults getCompResults() {
		return compResults;
	}

	public void setCompResults(ComputationResults compResults) {
		this.compResults = compResults;
	}

	

	public File getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public boolean isUsedForAnomaly() {
		return usedForAnomaly;
	}

	public void setUsedForAnomaly(boolean usedForAnomaly) {
		this.usedForAnomaly = usedForAnomaly;
	}

	public boolean isUsedForStatistics() {
		return usedForStatistics;
	}

	public void setUsedForStatistics(boolean usedForStatistics) {
		this.usedForStatistics = usedForStatistics;
	}

	
}
