/*
 * Finds the newest `exNNNNNN.log` file in the directory named by the inherited `file`, reads its
 * last `#Fields:` line, and translates the W3C field names into this tool's pattern tokens. The
 * result is stored in an `IISInfo`, passed to `updateRepositoryInfo`, and added to `list`. When
 * the fields hold no combined date-time field, a `#Date:` header pattern checked over up to 1000
 * records is also set, because only that header can supply the date for each line.
 */
package zalmerio.wizardsExt.microsoft.iis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.util.ZalmerioUtil;

public class IISLogConfigurator extends WizardConfigurator {

	protected static Logger logger = Logger.getLogger(zalmerio.wizardsExt.microsoft.iis.IISLogConfigurator.class);

	/**
	 * Matches the names accepted by the regex in `getLastFile`.
	 */
	public static final String FILE_NAME_FORMAT = "ex{date,yyMMdd}.log";
	public static final String FIELDS_LINE_PREFIX = "#Fields:";
	protected static final String ACCESS_LOG_REP_INFO_ID = "iis_access";
	protected static final String HEADER_PATTERN = "#Date: {date:Date,yyyy-MM-dd HH:mm:ss}";
	protected static final int HEADER_REC_NUM = 1000;

	protected String strLogName = null;
	protected String strLogDir = null;
	protected String strPatternName = null;
	protected ArrayList ApacheLogsInfoList;

	/**
	 * Tried first. Only a combined `date time` pair counts as a full timestamp.
	 */
	static Properties dateTimePatternMap = new Properties();
	static {
		dateTimePatternMap.put("date time", "{date:Time,yyyy-MM-dd HH:mm:ss}");
	}
	/**
	 * Used only when no combined pair was found. The `time` mapping carries a second format
	 * alongside `HH:mm:ss`.
	 */
	static Properties datePatternMap = new Properties();
	static {
		datePatternMap.put("date", "{date:Date,yyyy-MM-dd}");
		datePatternMap.put("time", "{date:Time,HH:mm:ss;yyyy-MM-dd HH:mm:ss}");
	}
	/**
	 * W3C field names mapped to typed, labelled pattern fields. Unmapped names pass through
	 * unchanged.
	 */
	static Properties patternsMap = new Properties();
	static {
		patternsMap.put("s-sitename", "{text:Service Name}");
		patternsMap.put("s-computername", "{text:Server Name}");
		patternsMap.put("s-ip", "{string:Server IP}");
		patternsMap.put("cs-method", "{text:Method}");
		patternsMap.put("cs-uri-stem", "{text:URI Stem}");
		patternsMap.put("cs-uri-query", "{string:URI Query}");
		patternsMap.put("s-port", "{number:Server Port}");
		patternsMap.put("s-sitename", "{text:Service Name}");
		patternsMap.put("cs-username", "{text:User Name}");
		patternsMap.put("c-ip", "{string:Client IP}");
		patternsMap.put("cs-version", "{text:Protocol Version}");
		patternsMap.put("cs(User-Agent)", "{string:User Agent}");
		patternsMap.put("cs(Cookie)", "{string:Cookie}");
		patternsMap.put("cs(Referer)", "{string:Referer}");
		patternsMap.put("cs-host", "{string:Host}");
		patternsMap.put("sc-status", "{number:Status}");
		patternsMap.put("sc-substatus", "{number:Substatus}");
		patternsMap.put("sc-win32-status", "{number:Win32 Status}");
		patternsMap.put("sc-bytes", "{number:Bytes Sent}");
		patternsMap.put("cs-bytes", "{number:Bytes Received}");
		patternsMap.put("time-taken", "{number:Time Taken}");
	}

	public void parseConfiguration() {
		BufferedReader br = null;
		String line = null;
		File f = new File(file);
		String lastLogFile = getLastFile(f);

		// With no matching log file, nothing is added to `list`.
		if (lastLogFile == (null)) {
			return;
		}
		String lastFieldsLine = null;
		try {

			// The whole file is read so that a later `#Fields:` directive replaces an earlier one.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(lastLogFile))));

			// get last fields line
			while ((line = br.readLine()) != null) {
				if (line.startsWith(FIELDS_LINE_PREFIX)) {
					// The remainder keeps its leading space, which `createPattern` trims.
					lastFieldsLine = line.substring(FIELDS_LINE_PREFIX.length());
				}

			}

			// create pattern
			PatternWrapper patternWrapper = createPattern(lastFieldsLine);

			// Both are null/false when the file has no `#Fields:` line, giving a null pattern and
			// no header settings.
			String pattern = patternWrapper != null ? patternWrapper.pattern : null;
			boolean useHeaderPattern = patternWrapper != null ? patternWrapper.useHeaderPattern : false;

			// create iis access conf
			IISInfo info = new IISInfo();
			info.setActualFilePath(actualFilePath);
			info.setAccount(wizardInfo.getAccount());
			info.setAllowLogPatternOverride(false);
			info.setName("access");

			// `file` is treated as the log directory here, not as a single file.
			String dir = f.getAbsolutePath();
			info.setFileDir(dir);
			info.setFileNamePattern(FILE_NAME_FORMAT);
			info.setPattern(pattern);

			if (useHeaderPattern) {
				info.setHeaderPattern(HEADER_PATTERN);
				info.setRecordsToCheck(HEADER_REC_NUM);
			}

			updateRepositoryInfo(info, ACCESS_LOG_REP_INFO_ID);
			list.add(info);

		}
		catch (Exception e) {
			logger.error("Failed to parseConfiguration", e);
		}
		finally {
			// Close errors are ignored so that they cannot hide the result.
			if (br != null) {
				try {
					br.close();
				}
				catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Picks the file with the largest six-digit number in its name. For example, `ex000102.log`
	 * (102) beats `ex000101.log` (101). On a tie, the first one listed is kept because the
	 * comparison is strict. Since `lastDate` starts at -1, even `ex000000.log` (0) can be chosen.
	 */
	public String getLastFile(File dir) {
		
		if (dir == null)
			return null;

		String[] files = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				Pattern p = Pattern.compile("ex\\d{6}\\.log");
				Matcher m = p.matcher(name);
				return m.matches();
			}
		});

		String lastFile = null;
		int lastDate = -1;

		// `File.list` returns null when the path is not a readable directory.
		if (files == null)
			return null;

		Pattern p = Pattern.compile("ex(\\d{6})\\.log");
		Matcher m = null;

		for (int i = 0; i < files.length; i++) {
			String f = files[i];
			int d = 0;

			m = p.matcher(f);
			if (m.matches()) {

				String dstr = m.group(1);
				if (dstr != null) {
					d = Integer.parseInt(dstr);
				}

			}

			if (d > lastDate) {
				lastFile = f;
				lastDate = d;
			}

		}

		// no log file found in the directory
		if (lastFile == null)
			return null;

		File f = new File(dir, lastFile);
		if (f != null) {
			return f.getAbsolutePath();
		}
		else {
			return null;
		}

	}

	/**
	 * Example: ` date time c-ip sc-status` becomes `{date:Time,yyyy-MM-dd HH:mm:ss} {string:Client
	 * IP} {number:Status}{eoe}` with the header flag false. For ` time c-ip`, no pair is found, so
	 * `time` is mapped through `datePatternMap` and the flag is true. A null input returns null.
	 */
	protected PatternWrapper createPattern(String lastFieldsLine) {

		if (lastFieldsLine == null)
			return null;

		Iterator it = dateTimePatternMap.keySet().iterator();
		boolean datePatternFound = false;
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = dateTimePatternMap.getProperty(key);
			String dateLine = ZalmerioUtil.replaceAll(lastFieldsLine, key, value);
			// Stops at the first key that changes the line and records that a full timestamp is
			// present.
			if (dateLine != null && !dateLine.equals(lastFieldsLine)) {
				lastFieldsLine = dateLine;
				datePatternFound = true;
				break;
			}
		}

		it = datePatternMap.keySet().iterator();
		// Every date key is applied, each only as a whole field name, so "time" leaves
		// "time-taken" intact.
		while ((!datePatternFound) && it.hasNext()) {
			String key = (String) it.next();
			String value = datePatternMap.getProperty(key);
			lastFieldsLine = Pattern.compile("(?<!\\S)" + Pattern.quote(key) + "(?!\\S)").matcher(lastFieldsLine)
					.replaceAll(Matcher.quoteReplacement(value));
		}

		// Unlike the date step, these replacements go through `ZalmerioUtil.replaceAll`. They are
		// applied in the key order of the `Properties` table.
		it = patternsMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = patternsMap.getProperty(key);
			lastFieldsLine = ZalmerioUtil.replaceAll(lastFieldsLine, key, value);
		}

		// Trimming removes the space left after the `#Fields:` prefix, and `{eoe}` marks the end
		// of the entry.
		lastFieldsLine = lastFieldsLine.trim() + "{eoe}";

		return new PatternWrapper(lastFieldsLine, !datePatternFound);
	}

	/**
	 * Carries the built pattern together with whether the date must come from the `#Date:` header.
	 */
	class PatternWrapper {
		String pattern;
		boolean useHeaderPattern;

		public PatternWrapper(String pattern, boolean useHeaderPattern) {
			this.pattern = pattern;
			this.useHeaderPattern = useHeaderPattern;
		}
	}
}
