/*
 * Keeps one shared configuration for statistics computation, loaded from statComputeConfig.xml
 * under the root path. Every getInstance call checks the file and reloads it whenever its
 * modification time changes. A load reads the minimum time frame and rebuilds the list of
 * computation logics by instantiating each StatisticsComputationLogic child element through
 * Configurator. It also replaces the weight factor function when one is configured.
 * getStatisticsComputationLogics hands callers a fresh array of clones sorted by step count.
 */
package zalmerio.eye.site.statistics.admin;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class StatisticsConfiguration {
	
	public static final String STATISTICS_COMPUTATION_CONFIG_TAG = "StatisticsComputationConfig";
	public static final String STATISTICS_COMPUTE_CONFIG_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/statComputeConfig.xml";
	
	public static final String STATISTICS_COMPUTATION_LOGICS_TAG = "ComputationLogics";
		
	public static final String MIN_TIME_FRAME_ATT = "minTimeFrame";

	
	/**
	 * Created at class load with nothing loaded; lastFileUpdate starts at 0, so the first
	 * getInstance that finds the file performs the first load.
	 */
	private static StatisticsConfiguration current = new StatisticsConfiguration();

	public static StatisticsConfiguration getInstance() {
		current.update();
		
		return current;
	}
	
	private StatisticsConfiguration() {
	}
	
	// Reloads the configuration only when the file changed since the last load
	protected synchronized void update() {
		File f = new File(STATISTICS_COMPUTE_CONFIG_FILE_PATH);
		if (!f.exists()) {
			return;
		}
		long lastModified = f.lastModified();
		// The test is for equality rather than newer-than, so swapping in an older file also
		// triggers a reload.
		if (lastFileUpdate == lastModified) {
			return;
		}
		// The timestamp is recorded before loading, so a file that fails to parse is not retried
		// until its timestamp changes again.
		lastFileUpdate = lastModified;
		init();
	}
	
	protected void init() {
		loadConfiguration();
	}
	
	public void loadConfiguration() {
		File f = new File(STATISTICS_COMPUTE_CONFIG_FILE_PATH);
		if (!f.exists()) {
			return;
		}
		
		try {
			Document doc = XMLUtil.parseXML(STATISTICS_COMPUTE_CONFIG_FILE_PATH);
			// A null document or a missing root element leaves the current settings untouched.
			Element e = (doc == null) ? null : doc.getDocumentElement();
			if (e != null) {
				setConfiguration(e);
			}
		} catch (Exception e) {
			log.error("Failed to load configuration", e);
		}
	}
	
	public void setConfiguration(Element elem) {
		// Falls back to DEF_MIN_TIME_FRAME, 1000*60*60 = 3,600,000 ms, one hour.
		setMinTimeFrameForExecution(XMLUtil.getAttribute(elem, MIN_TIME_FRAME_ATT, DEF_MIN_TIME_FRAME));
		// Cleared first so a reload replaces the logics instead of adding to them; if loading then
		// throws, the list holds only the logics added before the failure.
		statisticsComputationLogics.clear();
		Element logicsElem = XMLUtil.getElementByTagName(elem, STATISTICS_COMPUTATION_LOGICS_TAG);
		if (logicsElem != null) {

			Object obj = null;
			StatisticsComputationLogic logic = null;
			List list = XMLUtil.getChildsElementsByTagName(logicsElem, "StatisticsComputationLogic");
			
			int i = 0;
			for (i = 0; (list != null) && (i < list.size()); i++) {
				Element e = (Element) list.get(i);
				// A null instance is skipped; an instance of another type fails the cast, and when
				// called from loadConfiguration that exception is logged by its catch.
				obj = Configurator.createInstance(e);
				if (obj != null) {
					logic = (StatisticsComputationLogic) obj;
					logic.setConfiguration(e);
					statisticsComputationLogics.add(logic);
				}
			}
		}
		
		Element wfElem = XMLUtil.getElementByTagName(elem, "WeightFactorFunction");
		// Without this element, func keeps whatever the previous load set.
		if (wfElem != null) {
			func = (WeightFactorFunction) Configurator.createInstance(wfElem);
			if (func != null) {
				func.setConfiguration(wfElem);
			}
		}
		
	}
	
	public StatisticsComputationLogic[] getStatisticsComputationLogics() {
		if (statisticsComputationLogics != null) {
			// Arrays.sort on objects is stable, so logics with equal steps keep their list order:
			// steps 60, 10, 10 sort to 10, 10, 60 with the two 10s unswapped.
			StatisticsComputationLogic[] logics = (StatisticsComputationLogic[]) statisticsComputationLogics.toArray(new StatisticsComputationLogic[statisticsComputationLogics.size()]);
			for (int i = 0; i < logics.length; i++) {
				logics[i] = (StatisticsComputationLogic) logics[i].clone();
			}
			Arrays.sort(logics, comp);
			return logics;
		}
		return new StatisticsComputationLogic[0];
	}

	public void setStatisticsComputationLogics(List statisticsResultDimensions) {
		this.statisticsComputationLogics = statisticsResultDimensions;
	}

	protected List statisticsComputationLogics = new LinkedList();

	public long getMinTimeFrameForExecution() {
		return minTimeFrameForExecution;
	}
	
	public void setMinTimeFrameForExecution(long minTimeFrameForExecution) {
		this.minTimeFrameForExecution = minTimeFrameForExecution;
	}

	protected static final StatisticsComputationLogicComparator comp = new StatisticsComputationLogicComparator();
	protected static final Logger log = Logger.getLogger(StatisticsConfiguration.class);
	protected static final long DEF_MIN_TIME_FRAME = 1000 * 60 * 60;
	
	protected long lastFileUpdate;
	protected long minTimeFrameForExecution;
	
	public StatisticsComputationLogic getStatisticsComputationLogic(String timeFrameKey) {
		if (statisticsComputationLogics != null) {
			for (int i = 0; i < statisticsComputationLogics.size(); i++) {
				return (StatisticsComputationLogic) statisticsComputationLogics.get(i);
			}
		}
		return null;
	}

	protected WeightFactorFunction func;

	protected static class StatisticsComputationLogicComparator implements Comparator, Serializable {
		private static final long serialVersionUID = -2819015465843963774L;

		@Override
		public int compare(Object obj1, Object obj2) {
			if (obj1 == obj2) return 0;
			if (obj1 == null) return -1;
			if (obj2 == null) return 1;
			
			StatisticsComputationLogic l1 = (StatisticsComputationLogic) obj1;
			StatisticsComputationLogic l2 = (StatisticsComputationLogic) obj2;
			
			long steps1 = l1.getSteps();
			long steps2 = l2.getSteps();
			
			if (steps1 == steps2) {
				return 0;
			} else if (steps1 < steps2) {
				return -1;
			}
			return 1;
		}
	}
}
