/*
 * Abstract base for the line readers, holding the LinearLineBytesReader whose pointer all reading
 * and navigation move, together with display and limit settings taken from Configuration.
 * initParameters turns a parameter string into Properties and passes them to the updateParameters
 * hook, which subclasses override to set their own fields. The end-of-line tests here choose
 * EBCDIC or LF terminators according to the request.
 */
package zalmerio.eye.data.inputs.io.line;

import java.io.IOException;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.data.inputs.io.LinearLineBytesReader;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This is the base class for all the line reader classes.
 * 
 * 
 */
public abstract class LinearFileLineReader {
	/**
	 * Static, so it is read once when the class loads; readers report lines longer than this as
	 * errors.
	 */
	public static final long MAX_LINE_CHARS = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsLong(
					"dataSource.inputs.io.FileReader.maxLineChars", 1000000);
	/**
	 * The per-instance replacement written for zero bytes; the default, 32, is a space.
	 */
	protected char NULL_DISPLAY_CHAR = (char) Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"dataSource.inputs.io.FileReader.nullDisplayChar", 32);
	/**
	 * The replacement for control bytes; readers apply it only when the value is positive.
	 */
	protected char CONTROL_DISPLAY_CHAR = (char) Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"dataSource.inputs.io.FileReader.controlDisplayChar", -1);
	/**
	 * When true, bytes 28 to 31 are also replaced by CONTROL_DISPLAY_CHAR.
	 */
	protected boolean IGNORE_SEPARATOR_CHARS = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean(
					"dataSource.inputs.io.FileReader.ignoreSeparatorChars",
					true);
	protected boolean forceLineChars = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean(
					"dataSource.inputs.io.FileReader.forceNewLine", false);
	/**
	 * Must be set before any read or navigation call, since every subclass method uses it.
	 */
	protected LinearLineBytesReader bytesReader = null;

	public LinearLineBytesReader getBytesReader() {
		return bytesReader;
	}

	public void setBytesReader(LinearLineBytesReader bytesReader) {
		this.bytesReader = bytesReader;
	}

	/**
	 * A null or empty string, or one that yields no Properties, leaves the current settings
	 * unchanged.
	 */
	public void initParameters(String parameters) {
		if (parameters != null && parameters.length() > 0) {
			Properties prop = ZalmerioUtil.getPropertiesFromString(parameters);
			if (prop != null) {
				updateParameters(prop);
			}
		}
	}

	protected void updateParameters(Properties parameters) {

	}

	public abstract void readLine(LinearLineReaderRequest request,
			LinearLineReaderResponse response) throws IOException;

	public abstract void prevLine(LinearLineReaderRequest request,
			LinearLineReaderResponse response) throws IOException;

	public abstract boolean goNextLine(LinearLineReaderRequest request)
			throws IOException;

	public abstract boolean goPrevLine(LinearLineReaderRequest request)
			throws IOException;

	public abstract long getBeginOfLine(LinearLineReaderRequest request,
			long pointer) throws IOException;

	protected boolean isEndOfEBCDICLine(LinearLineReaderRequest request, byte b) {
		// The bytes 0x15 and 0x25 are the EBCDIC newline and line feed; the request's endOfLine is
		// an extra terminator only when it is not negative.
		return (b == 0x15 || b == 0x25
				|| (request.getEndOfLine() >= 0 && b == request.getEndOfLine()));
	}

	protected boolean isEndOfLine(LinearLineReaderRequest request, byte b) {
		if (request.isEBCDIC()) {
			return isEndOfEBCDICLine(request, b);
		}
		// Outside EBCDIC only LF ends a line, so a preceding CR stays in the data.
		return (b == '\n');
	}

	public boolean isForceLineChars() {
		return forceLineChars;
	}

	public void setForceLineChars(boolean forceLineChars) {
		this.forceLineChars = forceLineChars;
	}
}
