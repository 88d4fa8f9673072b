/*
 * Carries the options for one read or navigation call, and readers may change it. A null enc means
 * the platform default charset, and endOfLine -1 adds no extra EBCDIC terminator. A
 * currentLineNumber of -1 stops readers from setting line numbers.
 */
package zalmerio.eye.data.inputs.io.line;

public class LinearLineReaderRequest {
	protected String enc;
	/**
	 * The extra EBCDIC line terminator byte; -1 turns it off.
	 */
	protected byte endOfLine = -1;
	protected boolean isUTF16LE = false;
	protected boolean isEBCDIC = false;
	/**
	 * When true, readers use readByte0 instead of readByte and do not update the line number.
	 */
	protected boolean forwardReadingOnly = false;
	protected boolean keepTerminatingChars = false;
	protected boolean updateLines = false;
	/**
	 * The value -1 means unknown; readLine sets a number only when it is zero or more, and
	 * prevLine only when it is above zero.
	 */
	protected int currentLineNumber = -1;

	public String getEnc() {
		return enc;
	}

	public void setEnc(String enc) {
		this.enc = enc;
	}

	public byte getEndOfLine() {
		return endOfLine;
	}

	public void setEndOfLine(byte endOfLine) {
		this.endOfLine = endOfLine;
	}

	public boolean isUTF16LE() {
		return isUTF16LE;
	}

	public void setUTF16LE(boolean isUTF16LE) {
		this.isUTF16LE = isUTF16LE;
	}

	public boolean isEBCDIC() {
		return isEBCDIC;
	}

	public void setEBCDIC(boolean isEBCDIC) {
		this.isEBCDIC = isEBCDIC;
	}

	public boolean isForwardReadingOnly() {
		return forwardReadingOnly;
	}

	public void setForwardReadingOnly(boolean forwardReadingOnly) {
		this.forwardReadingOnly = forwardReadingOnly;
	}

	public boolean isKeepTerminatingChars() {
		return keepTerminatingChars;
	}

	public void setKeepTerminatingChars(boolean keepTerminatingChars) {
		this.keepTerminatingChars = keepTerminatingChars;
	}

	public boolean isUpdateLines() {
		return updateLines;
	}

	public void setUpdateLines(boolean updateLines) {
		this.updateLines = updateLines;
	}

	public int getCurrentLineNumber() {
		return currentLineNumber;
	}

	public void setCurrentLineNumber(int currentLineNumber) {
		this.currentLineNumber = currentLineNumber;
	}
}
