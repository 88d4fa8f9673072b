package zalmerio.eye.data.inputs.io.line;

/**
 * What a line reader returns for one call: the line read (or the error text when error is set),
 * and the line number it reached, -1 when unknown. One response is reused between calls, so reset
 * clears it.
 */
public class LinearLineReaderResponse {
	protected String result = null;
	protected boolean error = false;
	protected int lineNumber = -1;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public void reset() {
		result = null;
		error = false;
		lineNumber = -1;
	}
}
