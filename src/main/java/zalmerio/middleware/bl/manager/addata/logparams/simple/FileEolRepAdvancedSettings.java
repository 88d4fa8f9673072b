/*
 * An advanced settings section under the key "fileEolRep" that chooses how lines are split:
 * dynamic length, fixed length, suffix text, prefix text, or auto when none is set. updateBuilder
 * turns the chosen field into a line reader config made of a reader class name and a "key=value"
 * parameter string. updateFromBuilder parses such a config back into the matching field. At most
 * one option is emitted, chosen by a fixed priority over the fields.
 */
package zalmerio.middleware.bl.manager.addata.logparams.simple;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.middleware.bl.manager.addata.logparams.advanced.AbstractLogAdvancedSection;
import zalmerio.middleware.bl.manager.addata.pojo.enums.LineReaderOptions;

public class FileEolRepAdvancedSettings extends AbstractLogAdvancedSection{
	private static final long serialVersionUID = 5643970578723689119L;
	
	public static final String ADVANCED_SETTINGS_KEY = "fileEolRep";
	
	/**
	 * Stored and serialized, but plays no part in choosing the reader; auto follows from all four
	 * option fields being null.
	 */
	@SuppressWarnings("unused")
	protected boolean auto;
	protected Integer dynamicLength;
	protected Integer fixedLength;
	protected String lineSuffix;
	protected String linePrefix;
	
	@JsonIgnore
	protected static HashMap<LineReaderOptions, String> linerReaderOptionsMap = new HashMap<>();
	
	static {
		linerReaderOptionsMap.put(LineReaderOptions.AUTO, "auto");
		linerReaderOptionsMap.put(LineReaderOptions.DEFAULT_LINEAR_FILE_LINE_READER, 
				"zalmerio.eye.data.inputs.io.line.DefaultLinearFileLineReader");
		linerReaderOptionsMap.put(LineReaderOptions.DYNAMIC_LINE_READER, 
				"zalmerio.eye.data.inputs.io.line.DynamicLineReader");
		linerReaderOptionsMap.put(LineReaderOptions.FIXED_LINE_LENGTH, 
				"zalmerio.eye.data.inputs.io.line.FixLineReader");
		linerReaderOptionsMap.put(LineReaderOptions.LINE_FIXED_PREFIX, 
				"zalmerio.eye.data.inputs.io.line.PrefixLineReader");
		linerReaderOptionsMap.put(LineReaderOptions.LINE_FIXED_SUFFIX, 
				"zalmerio.eye.data.inputs.io.line.SuffixLineReader");
	}

	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) {
		// Passes null when the option is auto, and lets IllegalArgumentException about a missing
		// required value reach the caller.
		builder.setLineReaderConfig(createLinearLineReaderConfig());
	}

	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		LinearLineReaderConfig linearLineReaderConfig = builder.getLineReaderConfig();
		if(linearLineReaderConfig != null) {
			// Only the field matching the reader class is set and the others keep earlier values;
			// a class matching none of the four changes nothing. A missing charsLength makes
			// parseInt throw NumberFormatException.
			String classKey = linearLineReaderConfig.getLineReaderClass();
			if(classKey != null) {
				Properties params = new Properties();
				// Parsed with java.util.Properties syntax, which matches the "key=value" strings
				// createLinearLineReaderConfig writes.
				params.load(new StringReader(linearLineReaderConfig.getLineReaderParameters()));
				if(classKey.endsWith("DynamicLineReader")) {
					dynamicLength = Integer.parseInt((String)params.get("charsLength"));
				} else if(classKey.endsWith("FixLineReader")) {
					fixedLength = Integer.parseInt((String)params.get("charsLength"));
				} else if(classKey.endsWith("SuffixLineReader")) {
					lineSuffix = (String)params.get("stopText");
				} else if(classKey.endsWith("PrefixLineReader")) {
					linePrefix = (String)params.get("stopText");
				} //else marked as auto
			}
		}
	}
	
	/*
	 * Returns null when the line reader is left on auto.
	 */
	protected LinearLineReaderConfig createLinearLineReaderConfig() {
		LinearLineReaderConfig result = new LinearLineReaderConfig();
		// The option is the first non-null field in priority order; a name that is missing, blank
		// or the "auto" marker yields null.
		String classKey = linerReaderOptionsMap.get(getLinerReaderOptionKey());
		classKey = classKey == null ? null : classKey.trim();
		if(classKey == null || classKey.length() == 0 || classKey.equals("auto")) {
			return null;
		}
		result.setLineReaderClass(classKey);
		String params = null; 
		if(classKey.endsWith("DynamicLineReader")) {
			// Zero or a negative length counts as unspecified. For example, dynamicLength 80 gives
			// "charsLength=80", while 0 throws.
			int charsLength = dynamicLength == null ? 0 : dynamicLength;
			if(charsLength <= 0) {
				throw new IllegalArgumentException("Dynamic Line Length was not specified under End of Line Representation.");
			}
			params = "charsLength=" + charsLength;
		} else if(classKey.endsWith("FixLineReader")) {
			int charsLength = fixedLength == null ? 0 : fixedLength;
			if(charsLength <= 0) {
				throw new IllegalArgumentException("Fixed Line Length was not specified under End of Line Representation.");
			}
			params = "charsLength=" + charsLength;
		} else if(classKey.endsWith("SuffixLineReader")) {
			String stopText = lineSuffix;
			if(stopText == null || stopText.length() == 0) {
				throw new IllegalArgumentException("Line Fixed Suffix was not specified under End of Line Representation.");
			}
			// The stop text is appended unescaped and read back through Properties.load, which
			// treats backslashes as escapes.
			params = "stopText=" + stopText;
		} else if(classKey.endsWith("PrefixLineReader")) {
			String stopText = linePrefix;
			if(stopText == null || stopText.length() == 0) {
				throw new IllegalArgumentException("Line Fixed Prefix was not specified under End of Line Representation.");
			}
			params = "stopText=" + stopText;
		} else {
			// Reached only for a class name outside the four readers, and then no config is
			// produced.
			result = null;
		}
		if(result != null) {	
			result.setLineReaderParameters(params);
		}
		return result;
	}
	
	private LineReaderOptions getLinerReaderOptionKey() {
		// The priority is dynamic length, fixed length, suffix, then prefix, so if both
		// dynamicLength and lineSuffix are set only the dynamic reader is used. An empty suffix
		// still selects the suffix reader, which then throws.
		if(dynamicLength != null) {
			return LineReaderOptions.DYNAMIC_LINE_READER;
		} else if(fixedLength != null) {
			return LineReaderOptions.FIXED_LINE_LENGTH;
		} else if(lineSuffix != null) {
			return LineReaderOptions.LINE_FIXED_SUFFIX;
		} else if(linePrefix != null) {
			return LineReaderOptions.LINE_FIXED_PREFIX;
		}
		return LineReaderOptions.AUTO;
	}

	@Override
	public String getKey() {
		return ADVANCED_SETTINGS_KEY;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public Integer getDynamicLength() {
		return dynamicLength;
	}

	public void setDynamicLength(Integer dynamicLength) {
		this.dynamicLength = dynamicLength;
	}

	public Integer getFixedLength() {
		return fixedLength;
	}

	public void setFixedLength(Integer fixedLength) {
		this.fixedLength = fixedLength;
	}

	public String getLineSuffix() {
		return lineSuffix;
	}

	public void setLineSuffix(String lineSuffix) {
		this.lineSuffix = lineSuffix;
	}

	public String getLinePrefix() {
		return linePrefix;
	}

	public void setLinePrefix(String linePrefix) {
		this.linePrefix = linePrefix;
	}
}
