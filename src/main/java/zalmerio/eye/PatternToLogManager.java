/*
 * Groups log configurations by the pattern text and name-expression text read from their XML
 * files, so logs with identical parsing settings share one PatternToLogInfo. patternsToLogs maps
 * the key patterns+"__"+nameExpressions to the shared info, and idstoPatterns maps each log id to
 * the info it belongs to. addLog and removeLog keep both maps in step. init0 scans the
 * conf/logsconf directory and passes each .xml file to addLog, and init runs that scan on a new
 * thread. All mutators and both copy getters are synchronized on the manager, while
 * getPatternToLogInfo reads idstoPatterns without locking.
 */
package zalmerio.eye;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;

/**
 * Keeps, for every log configuration, its parsing patterns and name expressions,
 * grouping the logs that share the same patterns and name expressions.
 */
public class PatternToLogManager {
	/**
	 * Fixed when the manager is built: false when the configuration reports large scale or the
	 * property patternToLog.enable is false (it defaults to true). When false, init0 and every
	 * addLog variant do nothing.
	 */
	protected boolean USE_LOG_PATTERN = !Configuration.getInstance().isLargeScale() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("patternToLog.enable", true);

	// Patterns and name expressions to info (holding the list of ids).
	protected HashMap patternsToLogs = new HashMap();
	// Id to pattern.
	protected HashMap idstoPatterns = new HashMap();

	/**
	 * Directory scanned by init0; each file name, minus its ".xml" ending, becomes a log id.
	 */
	protected File dir = new File(Configuration.ZALMERIO_ROOT_PATH+"conf/logsconf/").getAbsoluteFile();

	public PatternToLogManager() {

	}

	public void init() {
		// The scan runs on its own thread so init returns at once. Any Throwable from init0 is
		// swallowed, so a failed scan leaves the maps partly filled with no error reported.
		new Thread(new Runnable() {
			public void run() {
				try {
					init0();
				} catch (Throwable t) {

				}
			}
		}).start();

	}

	public synchronized void init0() {
		if (USE_LOG_PATTERN && dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i=0;i<files.length;i++) {
					File file = files[i];
					String name = file.getName();
					// The length check skips a file named just ".xml", which would otherwise give
					// an empty id.
					if (name.endsWith(".xml") && name.length() > 4) {
						name = name.substring(0, name.length()-4);
						addLog(name, file);
					}
				}
			}
		}
	}

	public synchronized PatternToLogInfo[] getPatternsToLogsArr() {
		ArrayList list = new ArrayList();

		Iterator iterator = patternsToLogs.values().iterator();
		while (iterator.hasNext()) {
			PatternToLogInfo info = (PatternToLogInfo) iterator.next();
			// Callers get clones, so they can't change the shared infos; a clone that comes back
			// null is left out.
			info = (PatternToLogInfo) info.clone();
			if (info != null) {
				list.add(info);
			}
		}

		return ((PatternToLogInfo[]) list.toArray(new PatternToLogInfo[list.size()]));
	}

	public synchronized HashMap getPatternsToLogs() {
		HashMap map = new HashMap();

		Iterator iterator = patternsToLogs.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// Same copying as getPatternsToLogsArr, but each clone keeps its group key.
			Object value = ((PatternToLogInfo)entry.getValue()).clone();
			if (value != null) {
				map.put(entry.getKey(), value);
			}
		}

		return map;
	}

	public synchronized void addLog(String logId) {
		if (USE_LOG_PATTERN) {
			// The id is resolved to its configuration file through SiteManagment. If that file is
			// missing, the maps are left untouched, including any earlier entry for this id.
			String file = SiteManagment.getInstance().getLogBrowserManagerFile(logId);
			File f = new File(file).getAbsoluteFile();
			if (f.exists()) {
				addLog(logId, f);
			}
		}
	}

	public synchronized void addLog(String logId, File file) {
		if (USE_LOG_PATTERN) {
			try {
				// The old entry is removed before parsing. If the file then fails to parse, or its
				// builder is not supported, the id belongs to no group, and the exception is
				// swallowed.
				removeLog(logId);

				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
				if (doc != null) {
					Element elem = doc.getDocumentElement();
					if (elem != null) {
						addLog(logId, elem);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	public synchronized void addLog(String logId, Element elem) {
		if (USE_LOG_PATTERN) {
			Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
			if (builderElem != null) {

				String classKey = XMLUtil.getAttribute(builderElem, "classKey", "");
				// Only these two builder class keys are grouped. Any other classKey, or a missing
				// one (read as ""), returns without registering the id.
				if (!(classKey.equals("zalmerio.eye.data.log.LogRecordBuilder") || classKey.equals("zalmerio.eye.data.xml.XMLRecordBuilder"))) {
					return;
				}

				Element multiPatternElem = XMLUtil.getElementByTagName(builderElem, "MultiPatternsParser");
				if (multiPatternElem == null) {
					return;
				}

				// The zalmerioPattern attributes of the PatternsParser elements are joined with
				// newlines, and a missing attribute gives an empty line; for example, parsers "A"
				// and "B" give "A\nB".
				List list = XMLUtil.getElementsByTagName(multiPatternElem, "PatternsParser");
				StringBuffer buffer = new StringBuffer();
				for (int i=0;i<list.size();i++) {
					if (i > 0) buffer.append("\n");

					Element e = (Element) list.get(i);
					String zalmerioPattern = XMLUtil.getAttribute(e, "zalmerioPattern", "");
					buffer.append(zalmerioPattern);
				}

				// There is nothing to group when no pattern text was found or the only pattern is
				// exactly "{string}".
				if (buffer.length() == 0 || buffer.toString().equals("{string}")) {
					return;
				}

				String patterns = buffer.toString();

				buffer = new StringBuffer();
				Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
				if (dsElem != null) {
					// Each name expression's Pattern text is cut at its first '?' and joined with
					// newlines. Empty patterns are skipped, so no blank lines appear.
					List expressionsArr = XMLUtil.getChildsElementsByTagName(dsElem, "NameExpression");
					for (int i=0;i<expressionsArr.size();i++) {
						Element e = (Element) expressionsArr.get(i);
						e = XMLUtil.getFirstElementByTagName(e, "Pattern");
						if (e != null) {
							String pattern = XMLUtil.getElementData(e);
							if (pattern != null && pattern.length() > 0) {

								// cut everything from the first '?' on.
								int index = pattern.indexOf("?");
								// Because the test is index > 0, a '?' at position 0 keeps the
								// whole pattern; "app.log?x" becomes "app.log".
								if (index > 0) {
									pattern = pattern.substring(0, index);
								}

								if (buffer.length() > 0) buffer.append("\n");
								buffer.append(pattern);
							}
						}
					}
				}
				String nameExpressions = buffer.toString();

				// An already registered id with identical text is left as it is. Otherwise the id
				// leaves its old group's list. Unlike removeLog, this step does not drop the old
				// group when the list becomes empty.
				PatternToLogInfo info = (PatternToLogInfo) idstoPatterns.get(logId);
				if (info != null) {
					// check if it's the same.
					if (info.getPatterns().equals(patterns) && info.getNameExpressions().equals(nameExpressions)) {
						return;
					}
					info.getLogsIds().remove(logId);
				} 

				// The mask is only stored when this call creates the group, so a log joining an
				// existing group does not change that group's mask or builder element.
				RecordMask masker = null;
				Element maskerElem = XMLUtil.getElementByTagName(elem, "RecordMask");
				if (maskerElem != null) {
					masker = new RecordMask();
					masker.setConfiguration(maskerElem);
					masker.setLogBrowserID(logId);
				}

				// The key joins patterns and name expressions with "__", the same form removeLog
				// rebuilds to find the group.
				info = (PatternToLogInfo) patternsToLogs.get(patterns+"__"+nameExpressions);
				if (info == null) {
					info = new PatternToLogInfo();
					info.setLinearBuilderElem(builderElem);
					info.setPatterns(patterns);
					info.setNameExpressions(nameExpressions);
					info.setMask(masker);
					patternsToLogs.put(patterns+"__"+nameExpressions, info);
				}
				info.getLogsIds().add(logId);
				idstoPatterns.put(logId, info);
			}
		}
	}

	public synchronized void removeLog(String logId) {
		// Unknown ids are ignored.
		if (idstoPatterns.containsKey(logId)) {
			PatternToLogInfo info = (PatternToLogInfo) idstoPatterns.get(logId);
			if (info != null) {
				// remove from pattern to logs of existing.
				ArrayList list = info.getLogsIds();
				list.remove(logId);

				// remove the pattern to log if no more ids uses this pattern.
				if (list.size() == 0) {
					patternsToLogs.remove(info.getPatterns()+"__"+info.getNameExpressions());
				}
			}
			idstoPatterns.remove(logId);
		}
	}

	/**
	 * Reads without the manager's lock, unlike the other accessors.
	 */
	public PatternToLogInfo getPatternToLogInfo(String logId) {
		return (PatternToLogInfo) idstoPatterns.get(logId);
	}

}
