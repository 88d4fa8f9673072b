/*
 * Groups the file names from a file browse listing into multi-log entries by turning each name
 * into a generic pattern, with digit runs and separators collapsed to {number} and {string}.
 * mergeLogsFileNames drives the work in two passes. The first pass builds a name expression per
 * distinct pattern. The second pass files each file under every multi-log whose expression accepts
 * its name. addAllLogsToResult then emits those multi-logs after the directories. The pattern maps
 * and the selected-log fields are instance state shared by these passes, so setFiles and
 * setSelectedLogPattern must be called before mergeLogsFileNames.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.middleware.bl.manager.addata.pojo.LogFileInfo;
import zalmerio.middleware.bl.manager.addata.pojo.MultiLogFileInfo;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.enums.FileNamePattern;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class FileBrowsePatternHelper {
	public static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
	
	protected static final int numberOfSpecialChars = 1;
	/**
	 * Collapses one or more {number} tokens, each optionally preceded by '-', '/', ':', '.' or
	 * '_', into a single span; for example "app.log.{number}" becomes "app.log{string}".
	 */
	protected static final Pattern pattern1 = Pattern.compile("(([\\-/:\\._])*\\{number\\}){"+numberOfSpecialChars+",}+");
	/**
	 * Applied after pattern1, so it only sees {number} tokens with dot prefixes that pattern1 left
	 * in place.
	 */
	protected static final Pattern pattern2 = Pattern.compile("(([\\.])*\\{number\\})+");
	
	protected List<FileInfo> files;
	protected String[] fileSuffixesToIgnore = null;
	
	protected FileNamePattern namePatternLogic;
	
	protected Pattern[] filePatternsToKeep = null;
	protected boolean useFilePatternsToKeep = false;
	
	/**
	 * Keyed by generic pattern string; the value is null when the pattern failed to parse.
	 */
	protected HashMap<String, NameExpression> fileNamePatternToNameExpression = new HashMap<>();
	protected HashMap<String, MultiLogFileInfo> namePatternToMultiLog = new HashMap<>();
	
	protected boolean init = false;
	
	/**
	 * Set by callers before merging; initSelectedLogAndItsPattern derives the two fields below
	 * from it, and those two must be non-null together for the selected log to collect children.
	 */
	protected FileInfo selectedLogPattern = null;
	protected MultiLogFileInfo selectedMultiLog = null;
	protected NameExpression selectedNameExpression = null;
	
	public FileBrowsePatternHelper() {		
	}
	
	public FileBrowsePatternHelper(List<FileInfo> files) {
		this.files = files;
	}
	
	public List<FileInfo> getFiles() {
		return files;
	}
	
	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}

	/**
	 * Keeps a namePatternLogic that was already set; otherwise reads it from configuration with
	 * default None, and an unknown value makes valueOf throw IllegalArgumentException.
	 */
	protected void init() {
		if (namePatternLogic == null) {
			String fileNamePatternStr = Configuration.getInstance().getPropertiesManager().getProperty("middleware.addData.filebrowse.namePatternLogic", FileNamePattern.None.toString());
			this.namePatternLogic = FileNamePattern.valueOf(fileNamePatternStr);
		}
		
		init = true;
	}
	
	
	/**
	 * Returns null when no files are set, and returns the same input list unchanged when the logic
	 * is None; otherwise it returns a new list with the directories first and then the merged
	 * logs.
	 */
	public List<FileInfo> mergeLogsFileNames() throws Exception {
		List<FileInfo> result = new ArrayList<>();
		
		if (files == null)
			return null;
		
		if (init == false)
			init();
		
		if (namePatternLogic != null &&
				namePatternLogic != FileNamePattern.None) {
			
			initSelectedLogAndItsPattern();
			
			//create a list of patterns to file names
			for (FileInfo file : files) {
				// Every pattern must exist before the second loop, because one file's name can be
				// accepted by the pattern built from another file.
				if (file.isDirectory()==false) {
					createPatternFromEachFileName(convertToLogFileInfo(file));
				}
			}
			for (FileInfo file : files) {
				if (file.isDirectory() == true) {
					result.add(file);
				}
				else {
					//merge file that are the same pattern, is such exists
					mergeLogsFileNames(convertToLogFileInfo(file));
				}
			}
			//Now we have a complete list of the new file names.
			// each fileName pattern has a list of files that corresponds to it
			addAllLogsToResult(result);
		}
		else {
			return files;
		}
		
		return result;
	}

	/**
	 * The selected multi-log is added only when no generated pattern has the same name, so it is
	 * not listed twice.
	 */
	private void addAllLogsToResult(List<FileInfo> result) {
		//add the multi logs to the result
		if (selectedMultiLog != null && namePatternToMultiLog.containsKey(selectedMultiLog.getName())==false) {
			result.add(selectedMultiLog); //add the selected log (the one from which the wizard was started)
		}
		for (MultiLogFileInfo multiLog : namePatternToMultiLog.values()) {
			// A pattern with no {string} that equals its single child's name means no grouping
			// happened (for example "server.log"), so the plain file is shown instead.
			boolean addAsRegularLog = (multiLog.getName() != null &&
					!multiLog.getName().contains("{string}") &&
					multiLog.getChilds()!=null&&
					multiLog.getChilds().size()==1 &&
					multiLog.getName().equals(multiLog.getChilds().get(0).getName()));
			
			//if the patten is the name of one file only, add it as regular log and not a multi log
			if (addAsRegularLog == true) {
				result.add(multiLog.getChilds().get(0));
			}
			else {
				result.add(multiLog);
			}
		}
	}
	
	private void createPatternFromEachFileName(LogFileInfo file) {
		String name = getFileUniquePattern(file);
		fileNamePatternToNameExpression.put(name, createNameExpression(name));
	}

	private void initSelectedLogAndItsPattern() {
		if (getSelectedLogPattern() != null) {
			LogFileInfo fileInfo = convertToLogFileInfo(getSelectedLogPattern());
			String name = fileInfo.getName();
			selectedMultiLog = createMultiLogFileInfo(fileInfo, name);
			selectedNameExpression = createNameExpression(name);
		}
	}
	
	protected LogFileInfo convertToLogFileInfo(FileInfo file) {
		if (file instanceof LogFileInfo)
			return ((LogFileInfo)file);
		else {
			return new LogFileInfo(file);
		}
	}

	/**
	 * A file is added to every multi-log whose expression accepts its name, so it can appear under
	 * several patterns. Each multi-log is created lazily from the first accepting file, which
	 * supplies its directory.
	 */
	public void mergeLogsFileNames(LogFileInfo file) {
		String realFileName = file.getName(); 
		
		//check if the current file is the original file pattern
		if (selectedMultiLog != null && selectedNameExpression != null) {
			if (selectedNameExpression.accept(realFileName)) {
				selectedMultiLog.addLogChild(file);
			}
		}
		
		for (Map.Entry<String, NameExpression> entry : fileNamePatternToNameExpression.entrySet()) {
			String namePattern = entry.getKey();
			NameExpression nameExpression = entry.getValue();
			
			// createNameExpression returns null on a parse error; such patterns are skipped here.
			if (nameExpression != null && nameExpression.accept(realFileName)) {
				MultiLogFileInfo multiLogFileInfo = namePatternToMultiLog.get(namePattern);
				if (multiLogFileInfo == null) {
					multiLogFileInfo = createMultiLogFileInfo(file, namePattern);
					namePatternToMultiLog.put(namePattern, multiLogFileInfo);
				}
				multiLogFileInfo.addLogChild(file);
			}
			
		}
	}

	/**
	 * Takes the directory from the path up to its last '/' or '\' and falls back to getDirectory()
	 * when the path has neither. For example, path "C:\logs\a.1" with name "a{string}" gives path
	 * "C:\logs\a{string}" and id "multi_C:\logs\a{string}".
	 */
	protected MultiLogFileInfo createMultiLogFileInfo(LogFileInfo fileInfo, String name) {
		
		String directory = fileInfo.getDirectory();
		String path = fileInfo.getPath();
		
		int index = path.lastIndexOf("/");
		int index1 = path.lastIndexOf("\\");
		if (index1 > 0 && index1 > index)
			index = index1;
		if (index >= 0) {
			directory = path.substring(0, index+1);
		}

		path = directory + name;
		String id = "multi_" + path;
		return new MultiLogFileInfo(id, name, path, false);
	}
	
	protected String getFileUniquePattern(LogFileInfo f) {
		String name = f.getName();
		String nameLowerCase = name.toLowerCase();
		// Event log files (.evt/.evtx) keep their exact name, so each one becomes its own pattern.
		boolean isEvt = nameLowerCase.endsWith(".evt") || nameLowerCase.endsWith(".evtx");
		if (!isEvt) {
			if (fileSuffixesToIgnore != null && fileSuffixesToIgnore.length > 0) {
				for (int i = 0; i < fileSuffixesToIgnore.length; i++) {
					// Each ignore suffix is used as a regular expression, not as literal text.
					name = name.replaceAll(fileSuffixesToIgnore[i], "{string}");
				}
			}
			// Order matters: digits must become {number} before pattern1 and pattern2 can collapse
			// them. With Auto, "srv12_7.log" becomes "srv{number}_{number}.log" and then
			// "srv{string}.log".
			name = getReplacedNumberValue(name);
			name = pattern1.matcher(name).replaceAll("{string}");
			name = pattern2.matcher(name).replaceAll("{string}");
		}
		return name;
	}
	
	/**
	 * When keep-patterns are enabled, a name that fully matches one of them is partly or wholly
	 * protected from number replacement. Names that match none are processed normally.
	 */
	protected String getReplacedNumberValue(String name) {
		
		String result = name;
		Matcher matcher = null;
		if (useFilePatternsToKeep == true && filePatternsToKeep != null && filePatternsToKeep.length > 0) {
			Pattern pattern = null;
			boolean matched = false;
			for (int i=0;i<filePatternsToKeep.length;i++) {
				pattern = filePatternsToKeep[i];
				matcher = pattern.matcher(result);
				// Each later keep-pattern is tested against the already modified result, not
				// against the original name.
				if (matcher.matches()) {
					matched = true;
					
					int groupCount = matcher.groupCount();
					// A matching pattern without groups leaves the whole name untouched, and
					// because matched is set, no numbers are replaced.
					if (groupCount == 0) {//keep the whole result
					}
					else {
						String match = matcher.group(1);

						int index0 = result.indexOf(match);
						if (index0 > -1) {
							// Keeps group 1 plus the one character after it and replaces numbers
							// only in the rest. For example, "(abc\d+)_.*" on "abc12_7.log" under
							// Auto gives "abc12_{number}.log".
							int substringIndex = index0+match.length()+1;
							if (substringIndex < result.length()) {
								String tmp = result.substring(substringIndex);
								tmp = getReplacedNumberValue0(tmp);
								result = result.substring(0, substringIndex);
								result+=tmp;
							}
						}
					}
				}
			}
			
			if (matched == false) {
				result = getReplacedNumberValue0(result);
			}
		}
		else {
			result = getReplacedNumberValue0(result);
		}

		return result;
	}

	protected String getReplacedNumberValue0(String str) {
		String result = str;
		Matcher matcher;
		// Any other logic value leaves the string unchanged.
		if (namePatternLogic == FileNamePattern.Auto) {
			result = NUMBER_PATTERN.matcher(result).replaceAll("{number}");
		}
		else if (namePatternLogic == FileNamePattern.Suffix) {
			// Suffix mode only touches the text from the last dot onward; the first digit run
			// found there is replaced everywhere in that tail. For example, "app.log.3" becomes
			// "app.log.{number}".
			int index = result.lastIndexOf(".");
			if (index > -1) {
				String part1 = result.substring(0, index);
				String part2 = result.substring(index);
				matcher = NUMBER_PATTERN.matcher(part2);
				if (matcher.find()) {
					String match = matcher.group();
					part2 = part2.replaceAll(match, "{number}");					
				}
				result = part1 + part2;
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the parser rejects the pattern, so callers must check the result for null.
	 */
	protected NameExpression createNameExpression(String np1) {
		NameExpression nexpr = new NameExpression();
		nexpr.setZalmerioNamePatternsStr(np1);

		List<String> list = new LinkedList<>();
		list.add(np1);
		nexpr.setZalmerioPatternList(list);
		
		DefaultZalmerioParser parser = new DefaultZalmerioParser(np1);
		try {
			parser.parse();
		} catch (ZalmerioParserException e) {
			return null;
		}
		
		ArrayList<String> l = new ArrayList<>();
		l.add(parser.getHead().getPatternToEnd());
		nexpr.setPatternList(l);
		
		//return the expression
		return nexpr;
	}

	public FileInfo getSelectedLogPattern() {
		return selectedLogPattern;
	}

	public void setSelectedLogPattern(FileInfo selectedLogPattern) {
		this.selectedLogPattern = selectedLogPattern;
	}
}
