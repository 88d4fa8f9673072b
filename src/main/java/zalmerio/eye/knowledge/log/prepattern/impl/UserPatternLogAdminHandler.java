/*
 * Ranks stored log patterns against a request's sample events and keeps those whose file-name
 * expressions match the requested file. processSyntax walks the site's pattern list and calls
 * verifyPattern, which replays the events through a fresh builder for each pattern and calls
 * verifyRecord to test each built record against the pattern's mask. The figures come back in a
 * VerifyResult and are copied into LogAdminResult objects. Once any pattern with a date or
 * timestamp field verifies, results from patterns without one are discarded.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.PatternToLogInfo;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.StringsDataSource;
import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.prepattern.LogAdminTemplatePattern;
import zalmerio.eye.knowledge.log.prepattern.PrePatternLogAdminHandler;
import zalmerio.eye.util.XMLUtil;

public class UserPatternLogAdminHandler extends PrePatternLogAdminHandler {
	public UserPatternLogAdminHandler() {
		super();
	}

	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	}

	/**
	 * Returns a template pattern bound only to the given file; its other fields keep
	 * LogAdminTemplatePattern's defaults.
	 */
	protected LogAdminTemplatePattern createLogAdminTemplatePattern(File file) {
		LogAdminTemplatePattern result = new LogAdminTemplatePattern();
		result.setTemplateFile(file);
		return result;
	}

	/**
	 * The main processing method for the LogAdminHandler object.
	 */
	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData,
			LogAdminInventory inventory, LogAdminRequest request) {
		PatternToLogInfo[] patterns = SiteManagment.getInstance()
				.getPatternsToLogMnager().getPatternsToLogsArr();
		ArrayList list = new ArrayList();
		ArrayList noDateList = new ArrayList();
		String[] events = request.getEvents();
		if (events != null && patterns != null) {
			long tbegin = System.currentTimeMillis();
			boolean foundDatePattern = false;
			for (int i = 0; i < patterns.length; i++) {
				// Lowercased only for the field test, so "{Date" and "{TIMESTAMP" count too; the
				// unchanged string is what goes into the result.
				String pat = patterns[i].getPatterns().toLowerCase();
				boolean useDate = false;
				if (pat.indexOf("{date") >= 0
						|| pat.indexOf("{timestamp") >= 0) {
					useDate = true;
				} else if (foundDatePattern) {
					continue;
				}
				VerifyResult verResult = verifyPattern(patterns[i], events);
				// A null result (the first 20 records all failed) and -1 (nothing could be
				// measured) are both non-positive and skip the pattern.
				double d = (verResult == null ? -1 : verResult.accuracy);
				if (d <= 0)
					continue;
				
				// Clearing here drops the non-date results gathered before this point, so the
				// output never mixes the two kinds once a date pattern verifies; this happens even
				// if the date pattern later fails the file-name test.
				if (useDate) {
					foundDatePattern = true;
					noDateList.clear();
				}
				
				// verify file name
				String name = (request.getFile() == null ? null : request.getFile().getName());
				boolean isUserTemplate = false;
				
				// Without a request file isUserTemplate stays false, and the pattern adds nothing
				// to the result.
				if(request.getFile() != null)
				{
					String nameExpressions = patterns[i].getNameExpressions();
					if(nameExpressions.length() > 0)
					{
						// Each newline-separated expression is tried in turn; the first whose
						// parse of the file name is non-null counts as a match, and a parse
						// exception counts as no match.
						String[] namesArr = nameExpressions.split("\n");
						for(int j = 0; j < namesArr.length; j++)
						{
							String expression = namesArr[j];
							ZalmerioMessageFormat format = new ZalmerioMessageFormat(expression);
							boolean suc = false;
							try{
								suc = format.parse(name) != null;
							}catch(Exception e){}
							if(suc)
							{
								isUserTemplate = true;
								break;
							}
						}
						
					}					
				}
				
				if (isUserTemplate) {
					
					//add this pattern to result list 
					String logId = patterns[i].getFirstLogId();
					String sourcName = "";
					// The display name comes from the browser manager of the pattern's first log;
					// any failure leaves it empty rather than dropping the result.
					if(logId != null && logId.length() > 0)
					{
						try
						{
							LogBrowsingManager logBrowser = 
								SiteManagment.getInstance().getLogBrowserManager(logId, true, false);
							if(logBrowser != null)
								sourcName = logBrowser.getName();
						}catch(Exception e){}
					}
					LogAdminResult result = new LogAdminResult();
					result.setZalmerioPattern(patterns[i].getPatterns());
					result.setSourceName(sourcName);
					if(isUserTemplate)
						result.setSourceType(LogAdminResult.LOG_TEMPLATE_SOURCE_TYPE);
					else
						result.setSourceType(1);
					result.setNameExpression(name);
					result.setAccuracyLevel(d);
					// verResult is non-null here, because a null result set d to -1 and skipped
					// the pattern above.
					result.setAccuracyLinesLevel(verResult.accuracyLines);					
					result.setNumColumns(verResult.columnsCount);					
					result.setUseDate(isDateIncludeInPattern(patterns[i].getPatterns()));
					// noDateList is appended after the loop, so date results always come first in
					// the returned array.
					if (useDate) {
						list.add(result);	
					} else {
						noDateList.add(result);
					}
					
				}
			}
			list.addAll(noDateList);
			return (LogAdminResult[]) list.toArray(new LogAdminResult[list
					.size()]);
		}
		return new LogAdminResult[0];
	}

	/**
	 * Replays the sample events through a builder configured from the pattern and measures how
	 * many records pass the mask. It returns null when the first 20 records all fail, and accuracy
	 * -1 when the pattern has no builder element, the builder is of another type, no record is
	 * built, or an exception occurs.
	 */
	protected VerifyResult verifyPattern(PatternToLogInfo patternInfo,
			String[] events) {
		Element builderElem = patternInfo.getLinearBuilderElem();
		VerifyResult result = new VerifyResult();
		if (builderElem == null)
			return result;
		builderElem = (Element) builderElem.cloneNode(true);
		try {
			// The builder class is chosen by the element's classKey attribute under the
			// DATA_BUILDER key.
			LinearRecordBuilder builder = (LinearRecordBuilder) Configuration
					.getInstance().getClassResourceManager()
					.createObjectByKey("DATA_BUILDER",
							builderElem.getAttribute("classKey"));
			if (builder != null) {
				if (builder instanceof LogRecordBuilder) {
					LogRecordBuilder lrb = (LogRecordBuilder) builder;
					Element dataElem = XMLUtil.getFirstElementByTagName(
							builderElem, "DataSource");
					// The stored DataSource element is removed so the builder reads the sample
					// events instead. This edits a copy of the pattern's builder element.
					if (dataElem != null)
						builderElem.removeChild(dataElem);
					((LogRecordBuilder) builder).setConfiguration(builderElem);

					StringsDataSource ds = new StringsDataSource(events);
					lrb.setDataSource(ds);
				} else if (builder instanceof XMLRecordBuilder) {
					// For XML builders the stored source sits one level deeper: the inner
					// DataSource inside the outer one is removed, and the events are handed to the
					// builder's own data source rather than replacing it.
					XMLRecordBuilder xrb = (XMLRecordBuilder) builder;
					Element xmldataElem = XMLUtil.getFirstElementByTagName(
							builderElem, "DataSource");
					if (xmldataElem != null) {
						Element dataElem = XMLUtil.getFirstElementByTagName(
								xmldataElem, "DataSource");
						if (dataElem != null)
							xmldataElem.removeChild(dataElem);
					}
					((XMLRecordBuilder) builder).setConfiguration(builderElem);

					StringsDataSource ds = new StringsDataSource(events);
					xrb.getDataSource().setDataSource(ds);
				} else
					builder = null;
				if (builder != null) {
					// The original text is needed below to count how many physical lines each
					// matching record spans.
					builder.setAddOrigDataToResult(true);
					double suc = 0;
					double fail = 0;
					double total = 0;
					double sucLines = 0;
					Record rec = null;
					while ((rec = builder.buildNextRecord()) != null) {
						// group header records count as failures
						if (!rec.isSpecialType(2) && verifyRecord(rec, patternInfo.getMask())) {
							// The column count is taken from the first matching record only.
							if(result.columnsCount == -1)
								result.columnsCount = rec.getSize();
							suc++;
							String origMsg = (rec.getOriginalData() == null) ? null : rec.getOriginalData().toString();
							if(origMsg != null && origMsg.length() > 0)
							{
								// A multi-line record adds one per line; a record with no original
								// text counts as one line.
								BufferedReader reader = new BufferedReader(new StringReader(origMsg));
								while(reader.readLine() != null)
								{
									sucLines++;
								}
								reader.close();
							}else{
								sucLines++;
							}
						} else
							fail++;
						total++;
						// At the 20th record, with every record failed so far, the pattern is
						// rejected outright without reading further events.
						if (fail == 20 && total == 20) {
							return null;
						}
						// Early exit for large samples: past 100 records, stop when more than 5
						// passed with no failure, or when more than 100 passed with fewer than 20
						// failures.
						if (total > 100 && ((suc > 5 && fail == 0) || (suc > 100 && fail < 20)))
							break;
					}
					if (total > 0){
						
						// Example: 8 records, 6 pass, 2 of them spanning 3 lines each; accuracy =
						// 6/8*100 = 75, sucLines = 4 + 6 = 10, accuracyLines = 6/(10+2)*100 = 50,
						// so multi-line records lower the line accuracy.
						result.accuracy = (total == 0 ? -1 : (suc / total) * 100);
						result.accuracyLines = (total == 0 ? -1 : (suc / (sucLines+fail)) * 100);
					}
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return result;
	}

	/**
	 * Checks each mask column against the record field at the same index, returning false at the
	 * first column that fails and true for a null mask. Column types other than number, choice,
	 * priority and date are not checked.
	 */
	protected boolean verifyRecord(Record rec, RecordMask mask) {
		if (mask == null)
			return true;
		boolean firstDate = true;
		MaskColumn[] columns = mask.getMaskColumns();
		for (int i = 0; i < columns.length; i++) {
			MaskColumn maskColumn = columns[i];
			if (maskColumn.getType().equals("number")) {
				Object obj = rec.getFieldAt(i);
				if (obj != null) {
					String str = obj.toString().trim();
					// Empty and "-" values pass as absent. A value made only of digits passes
					// without parsing; any other character sends the whole string to
					// Double.parseDouble, so "12.5" and "-3" pass and "12a" fails.
					if (str.length() > 0 && !str.equals("-")) {
						for (int j = 0; j < str.length(); j++) {
							if (!Character.isDigit(str.charAt(j))) {
								try {
									double d = Double.parseDouble(str);
									break;
								} catch (Exception e) {
									return false;
								}
							}
						}
					}
				}
			} else if (maskColumn.getType().equals("choice")
					|| maskColumn.getType().equals("priority")) {
				Object obj = rec.getFieldAt(i);
				if (obj != null) {
					String str = obj.toString().trim();
					// Choice and priority columns are cast to ChoiceMask. The trimmed value must
					// equal one choice, ignoring case, and a null field passes.
					ChoiceMask choiceMask = (ChoiceMask) maskColumn;
					String[] choices = choiceMask.getChoices();
					boolean result = false;
					for (int j = 0; j < choices.length; j++) {
						if (choices[j].equalsIgnoreCase(str))
							result = true;
					}
					if (!result)
						return false;
				}
			} else if (maskColumn.getType().equals("date")) {
				Object obj = rec.getFieldAt(i);
				if (obj != null) {
					// Dates more than ten 365-day years before now, or more than 7 days after now,
					// fail; non-Date values are not checked.
					if (obj instanceof java.util.Date) {
						long time = ((java.util.Date) obj).getTime();
						long day = 1000 * 60 * 60 * 24;						
						long now = System.currentTimeMillis();
						if (now - time > day * 365 * 10 || time - now > 7 *day)
							return false;
					}
				} else {
					// firstDate is never false, so a null date field fails the record when the
					// mask names no date column (-1) or names this column; a null in any other
					// date column passes.
					if (mask.getDateColumnIndex() == -1 && firstDate||i == mask.getDateColumnIndex()){
						return false;
					}
						
					firstDate = true;
				}
			}
		}
		return true;
	}
	
	/**
	 * Carries verifyPattern's measurements; -1 in a field means it was never set.
	 */
	static class VerifyResult
	{
		double accuracy = -1;
		double accuracyLines = -1;
		int columnsCount = -1;
	}
}
