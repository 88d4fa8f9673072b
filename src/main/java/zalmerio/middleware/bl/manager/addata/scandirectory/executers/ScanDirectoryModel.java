package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import zalmerio.middleware.bl.manager.addata.scandirectory.params.ScanDirectoryParams;

/**
 * The Class ScanDirectoryModel.
 *
 */
public class ScanDirectoryModel {

	/** The scan directory params. */
	protected ScanDirectoryParams scanDirectoryParams = null;

	protected UIScanDirectoryRunner scanRunner = null;

	/**
	 * Gets the scan directory params.
	 *
	 * @return the scan directory params
	 */
	public ScanDirectoryParams getScanDirectoryParams() {
		return scanDirectoryParams;
	}

	/**
	 * Sets the scan directory params.
	 *
	 * @param scanDirectoryParams the new scan directory params
	 */
	public void setScanDirectoryParams(ScanDirectoryParams scanDirectoryParams) {
		this.scanDirectoryParams = scanDirectoryParams;
	}

	/**
	 * Gets the scan runner.
	 *
	 * @return the scan runner
	 */
	public UIScanDirectoryRunner getScanRunner() {
		return scanRunner;
	}

	/**
	 * Sets the scan runner.
	 *
	 * @param scanRunner the new scan runner
	 */
	public void setScanRunner(UIScanDirectoryRunner scanRunner) {
		this.scanRunner = scanRunner;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		// Disposal also runs on garbage collection, so dispose may be called twice; the runner
		// must tolerate repeated dispose calls.
		super.finalize();
		dispose();
	}

	/**
	 * Reads the field once into a local so a concurrent setter cannot null it between the check
	 * and the call.
	 */
	public void dispose() {
		UIScanDirectoryRunner runner = scanRunner;
		if (runner != null) {
			runner.dispose();
		}
	}

}
