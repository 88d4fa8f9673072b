/*
 * Extends VerifierResult with a log data reference and a record count; the count stays -1 until
 * setNumberOfRecords is called.
 */
package zalmerio.eye.verifiers;

public class LogVerifierResult extends VerifierResult {

	
	protected String logDataRef = null;

	protected int numberOfRecords = -1;

	public LogVerifierResult() {
		super();
	}

	public LogVerifierResult(int status, Verifier source) {
		super(status, source);
	}

	public String getLogDataRef() {
		return logDataRef;
	}

	public void setLogDataRef(String logDataRef) {
		this.logDataRef = logDataRef;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

}
