package zalmerio.eye.data.log.info;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.LogComputationHelper;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.MultiDataCommit;
import zalmerio.eye.data.store.analytics.ComputationResultsFileDataCommit;
import zalmerio.eye.data.store.analytics.ComputationResultsFileReader;
import zalmerio.eye.data.store.analytics.ComputationResultsPersistencyFactory;
import zalmerio.eye.data.store.analytics.MultiLogComputationResultsPersistency;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.util.StringUtil;

/**
 * This is the log analytics information
 *
 */
public class LogAnalyticsInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = -8976357708953284000L;

	/**
	 * This is the log indexer id
	 */
	protected String lbmId;

	/**
	 * This is the last execution time
	 */
	protected long lastExecutionTime;

	/**
	 * This is the last analytics max ref
	 */
	protected String analyticsMaxRefKey;

	/**
	 * These are the last results
	 */
	protected ComputationResults lastResults;

	/**
	 * These are the current hourly results
	 */
	protected MultiLogComputationResultsPersistency currentHourlyResults;

	// logger
	protected static final org.apache.log4j.Logger log = Logger.getLogger(LogAnalyticsInfo.class);

	/**
	 * Constructor
	 *
	 * @param lbmId This is the log id
	 */
	public LogAnalyticsInfo(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * This methods initiates the object
	 */
	public synchronized void init() {
		// The factory is looked up by a fixed type name and cast, so a registry entry of another
		// class fails here with a ClassCastException; its object type is set to "Log" before the
		// reader is built from it.
		ComputationResultsPersistencyFactory factory = (ComputationResultsPersistencyFactory) FilePersistencyFactory.getFilePersistencyFactory(
				"COMPUTATION_RESULTS_FILE_PERSISTENCY_FACTORY_TYPE");
		factory.setObjectType("Log");

		// get base folder of computation results of this log
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		// The query names this log by its lbmId under the "Log" object type, so the base folder is
		// the one holding this log's own computation results.
		ComputationExecutionQuery execQuery = new ComputationExecutionQuery(1, "Log", lbmId, null);
		File baseDir = compExecMgr.getBaseDir(execQuery);

		ComputationResultsFileReader reader = new ComputationResultsFileReader(baseDir, factory);
		// When the reader fails to init, analyticsMaxRefKey keeps whatever value it already had,
		// which is null on a new object.
		if (reader.init()) {
			DataCommit dataCommit = reader.getDataCommit();

			// get the default computation results
			if (dataCommit instanceof MultiDataCommit) {
				// Only the "default" entry of a multi commit is used; if it is missing or of
				// another type, the max ref key is left unchanged.
				dataCommit = ((MultiDataCommit) dataCommit).getDataCommit("default");
				if (dataCommit instanceof ComputationResultsFileDataCommit) {
					ComputationResultsFileDataCommit compResultsCommit = (ComputationResultsFileDataCommit) dataCommit;
					String sourceDataRef = compResultsCommit.getSourceDataRefKey();
					setAnalyticsMaxRefKey(sourceDataRef);
				}
			} else {
				// A single (non-multi) commit falls back to the last ref computation recorded for
				// this log, and an empty result is ignored so an existing key is not overwritten
				// with a blank one.
				String sourceDataRef = LogComputationHelper.readLastRefComputation(lbmId);
				if (StringUtil.isNotEmpty(sourceDataRef))
					setAnalyticsMaxRefKey(sourceDataRef);
			}
		}
	}

	/**
	 * Clones this
	 *
	 * @return a shallow clone, or null if cloning failed
	 */
	public Object clone() {
		LogAnalyticsInfo result = null;

		try {
			// The clone is shallow: lastResults and currentHourlyResults are shared with the
			// original, so changing them through one copy is seen by the other.
			result = (LogAnalyticsInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone log analytics info of " + lbmId, e);
		}

		return result;
	}

	/**
	 * @return the lbmId
	 */
	public String getLbmId() {
		return lbmId;
	}

	/**
	 * @param lbmId the lbmId to set
	 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * @return the last execution time of this log
	 */
	public long getLastExecutionTime() {
		return lastExecutionTime;
	}

	/**
	 * @param lastExecutionTime the last execution time of this log
	 */
	public void setLastExecutionTime(long lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}

	/**
	 * @return the analyticsMaxRefKey
	 */
	public String getAnalyticsMaxRefKey() {
		return analyticsMaxRefKey;
	}

	/**
	 * @param analyticsMaxRefKey the analyticsMaxRefKey to set
	 */
	public void setAnalyticsMaxRefKey(String analyticsMaxRefKey) {
		this.analyticsMaxRefKey = analyticsMaxRefKey;
	}

	/**
	 * @return the lastResults
	 */
	public ComputationResults getLastResults() {
		return lastResults;
	}

	/**
	 * @param lastResults the lastResults to set
	 */
	public void setLastResults(ComputationResults lastResults) {
		this.lastResults = lastResults;
	}

	/**
	 * @return the currentHourlyResults
	 */
	public MultiLogComputationResultsPersistency getCurrentHourlyResults() {
		return currentHourlyResults;
	}

	/**
	 * @param currentHourlyResults the currentHourlyResults to set
	 */
	public void setCurrentHourlyResults(MultiLogComputationResultsPersistency currentHourlyResults) {
		this.currentHourlyResults = currentHourlyResults;
	}

}
