package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.simple.JSONObject;

import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.middleware.bl.manager.addata.executers.AddDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.scandirectory.params.ScanDirectoryParams;

/**
 * Base class for all add directory operations.
 * 
 *
 */
public abstract class AddScanDirectoryBEExecuter extends AddDataBEExecuter {

	/**
	 * Every scan-directory executer uses this key, so they all share one cached model.
	 */
	public static final String SCAN_DIRECTORY_CACHE_KEY = "addScanDirectoryData";

	/**
	 * The update params, if exists. This params were passed from the ui side and
	 * should be applied to the backend model
	 */
	protected ScanDirectoryParams updateParams = null;

	/**
	 * Uses the shared key, so a model created by one executer is seen by the next request.
	 */
	public AddScanDirectoryBEExecuter() {
		setCacheKey(SCAN_DIRECTORY_CACHE_KEY);
	}

	/**
	 * Initiates the scan directory model based on the user's input and sends it to
	 * the inner method
	 */
	@Override
	protected Object executeProcess() throws Exception {
		// The cached model may be null on the first call; later executers reuse the stored one.
		ScanDirectoryModel scanModel = (ScanDirectoryModel) model;
		if (scanModel == null) {
			scanModel = createScnDirectoryModel();
			this.model = scanModel;
			// store the newly created model in the cache
			storeModel();
		}
		// Update params from the UI are applied to the runner before the inner step runs, so that
		// step sees the latest settings.
		if (getUpdateParams() != null && scanModel.getScanRunner() != null) {
			getUpdateParams().updateConfiguration(scanModel.getScanRunner());
		}
		Object result;
		if (isSynchronized()) {
			// Locks on the shared model so that steps which change it do not run at the same time;
			// status and stop subclasses skip the lock.
			synchronized (scanModel) {
				result = executeProcess(scanModel);
			}
		} else {
			result = executeProcess(scanModel);
		}
		return result;
	}

	/**
	 * If True, the command will be executed in a synchronized block
	 *
	 * @return true, if is synchronized
	 */
	protected boolean isSynchronized() {
		return true;
	}

	/**
	 * The inner execution method.
	 *
	 * @param directoryLogModel the directory log model
	 * @return the object
	 * @throws Exception the exception
	 */
	protected abstract Object executeProcess(ScanDirectoryModel directoryLogModel) throws Exception;

	/**
	 * Creates the scan directory model.
	 *
	 * @return the scan directory model
	 * @throws Exception
	 */
	protected ScanDirectoryModel createScnDirectoryModel() throws Exception {
		// Runner must exist before the params, since the params are built for that runner.
		ScanDirectoryModel model = new ScanDirectoryModel();
		UIScanDirectoryRunner runner = createScanRunner(model);
		model.setScanRunner(runner);
		model.setScanDirectoryParams(createScanDirectoryParams(getSourceType(), runner));
		return model;
	}

	/**
	 * Creates the scan runner.
	 *
	 * @param model the model
	 * @return the UI scan directory runner
	 * @throws Exception
	 */
	protected UIScanDirectoryRunner createScanRunner(ScanDirectoryModel model) throws Exception {
		// Each runner starts with an empty ScanConfiguration and the current user's context.
		UIScanDirectoryRunner runner = new UIScanDirectoryRunner();
		ScanConfiguration config = new ScanConfiguration();
		runner.setScanConf(config);
		runner.setUserContext(getUserContext());
		return runner;
	}

	/**
	 * Creates the scan directory params.
	 *
	 * @param sourceType the source type
	 * @param runner     the runner
	 * @return the scan directory params
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected ScanDirectoryParams createScanDirectoryParams(String sourceType, UIScanDirectoryRunner runner)
			throws Exception {
		try {
			ObjectMapper mapper = new ObjectMapper();
			JSONObject json = new JSONObject();
			ScanDirectoryParams result = null;
			// With a source type, Jackson builds the params from JSON holding only logSourceType,
			// so that field is set during deserialization; otherwise plain defaults are used.
			if (sourceType != null && sourceType.length() > 0) {
				json.put("logSourceType", sourceType);
				String jsonStr = json.toJSONString();

				result = mapper.readValue(jsonStr, ScanDirectoryParams.class);
			} else {
				result = new ScanDirectoryParams();
			}
			// Defaults are applied in both paths.
			result.initDefaults();
			return result;
		} catch (Exception e) {
			// Any failure, including JSON mapping, becomes an "Invalid source type" error, with
			// the cause only in the log.
			log.error("Failed to create defaults scan directory params for sourceType " + sourceType, e);
			throw new Exception("Invalid source type " + sourceType);
		}
	}

	/**
	 * Gets the update params.
	 *
	 * @return the update params
	 */
	public ScanDirectoryParams getUpdateParams() {
		return updateParams;
	}

	/**
	 * Sets the update params.
	 *
	 * @param updateParams the new update params
	 */
	public void setUpdateParams(ScanDirectoryParams updateParams) {
		this.updateParams = updateParams;
	}

}
