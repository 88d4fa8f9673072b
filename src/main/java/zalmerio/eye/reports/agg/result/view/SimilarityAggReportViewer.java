/*
 * Turns an aggregated similarity result into grid table models for on-screen, print and mail
 * output. setResult must supply the result before init copies its rows into similarityDataResults;
 * in print mode they are sorted and, for mail, capped per source. initColumns, initFilters and
 * initData lay out one shared column order: optional path and source, message, optional other
 * columns, total and optional previous total. The three compare builders split rows by whether
 * their source unit is compared, matching rows on a key made of source name, optional host and
 * bucket name, then hand the chosen rows to the same initData.
 */
package zalmerio.eye.reports.agg.result.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportSourceInfo;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseTask;
import zalmerio.eye.reports.agg.result.AggSimilarityData;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class SimilarityAggReportViewer extends AggCaseResultViewer {
	/**
	 * Set through setResult; init and initBasic do nothing while it is null, and the column and
	 * data builders read it without checking.
	 */
	protected AggSimilarityResult result = null;
	/**
	 * Rows for the plain, non-compare table, filled by init and rendered by initData(model,
	 * initInfo).
	 */
	protected AggSimilarityData[] similarityDataResults = null;

	public SimilarityAggReportViewer() {
		super();
	}

	/**
	 * Runs only the base initialization from the result, without loading or sorting rows.
	 */
	public void initBasic() {
		if (result != null) {
			initAggCaseResult(result);
		}
	}

	public void init() {

		if (result != null) {
			initAggCaseResult(result);

			similarityDataResults = result.getSimilarityResults();
			// Print mode swaps in the sorted and possibly mail-capped rows, so the total below
			// counts what is shown.
			if (isPrint()) {
				similarityDataResults = getPrintDataResults(similarityDataResults);
			}
			// The row count is published only outside compare mode.
			if (!isCompare()) {
				setTotalOfResults(similarityDataResults.length);
			}
		}
	}

	/**
	 * Sorts the given array in place with the shared print comparator. In mail mode it then keeps
	 * at most maxResultsPerLog rows from each run of adjacent rows that share a source unit, and
	 * returns a new array. Otherwise it returns the same array it was given.
	 */
	protected AggSimilarityData[] getPrintDataResults(AggSimilarityData[] similarityDataResults) {

		if (similarityDataResults.length > 1) {
			Arrays.sort(similarityDataResults, LogSimilarityAggCaseTask.similarityPrintCompare);
		}

		if (isMail()) {
			List similarityDataResultsList = new ArrayList();
			ReportRuntimeUnit currentSourceUnit = null;
			int count = 0;

			// The cap comes from the reports.mail.maxResultsPerLog property and defaults to 10.
			int maxResultsPerLog = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.mail.maxResultsPerLog", 10);

			// A zero or negative cap disables trimming, so the sorted input is returned whole.
			if (maxResultsPerLog > 0) {
				for (int i = 0; i < similarityDataResults.length; i++) {
					ReportRuntimeUnit sourceUnit = similarityDataResults[i].getSourceUnit();
					// The first row starts a run and is always kept. While the current unit is
					// still null, as with rows that have no source unit, this branch is taken
					// again and such rows are never capped.
					if (currentSourceUnit == null) {
						currentSourceUnit = sourceUnit;
						count++;
					} else {
						// Units are compared by reference, so two equal but distinct unit objects
						// start separate runs.
						if (currentSourceUnit == sourceUnit) {
							count++;
						} else { // new source
							currentSourceUnit = sourceUnit;
							count = 1;
						}

						// With a cap of 10 and 12 adjacent rows from unit A followed by 3 from B,
						// rows 11 and 12 of A are skipped, giving 13 rows.
						if (count > maxResultsPerLog) {
							continue;
						}
					}
					similarityDataResultsList.add(similarityDataResults[i]);
				}

				return (AggSimilarityData[]) similarityDataResultsList.toArray(new AggSimilarityData[similarityDataResultsList.size()]);
			}
		}

		return similarityDataResults;
	}

	public AggSimilarityResult getResult() {
		return result;
	}

	public void setResult(AggSimilarityResult result) {
		this.result = result;
	}

	/**
	 * Builds a compare table when the report is an AggReportCompare and a simple table otherwise.
	 */
	public AggResultViewerTable[] getTableViewer() {
		if (getReport() instanceof AggReportCompare) {
			return createCompareResultViewerTable("");
		} else {
			return createSimpleResultViewerTable("");
		}
	}

	/**
	 * Defines the columns in the order that initFilters and initData index by position. If any of
	 * the three changes, the others must change with it.
	 */
	protected void initColumns(AggCaseTableModel model, InitInfo initInfo) {

		ArrayList list = new ArrayList();
		int otherPos = -1;

		if (initInfo.showSource) {
			if (initInfo.showPath) {
				if (isPrint()) {
					// The path column sits before the source column and is narrower in print than
					// on screen.
					list.add(GridTableHelper.createGridColumn(1, "&nbsp;", 10));
				} else {
					list.add(GridTableHelper.createGridColumn(6, "&nbsp;", 30));
				}
			}

			list.add(GridTableHelper.createGridColumn(1, getSourceDispayName(), 150 /* size */));
		}

		// A non-empty main column name splits the message into a column with that name plus an
		// Other Columns column. Otherwise a single Message column is used.
		if (result.getMainColumnName() != null && result.getMainColumnName().length() > 0) {
			list.add(GridTableHelper.createGridColumn(3, result.getMainColumnName(), -1/* size */));
			// Remembers the Other Columns index so it can be marked as HTML once the columns are
			// set.
			otherPos = list.size();
			list.add(GridTableHelper.createGridColumn(1, "Other Columns", -1/* size */));
		} else {
			list.add(GridTableHelper.createGridColumn(3, "Message", -1/* size */));
		}
		list.add(GridTableHelper.createGridColumn(2, "Total", 50));
		if (initInfo.showCompareColumn) {
			list.add(GridTableHelper.createGridColumn(2, "Previous Total", 100));

		}

		model.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));

		// Other Columns cells carry span markup from formatRestDescription, so they must render as
		// HTML.
		if (otherPos >= 0) {
			model.getColumnAt(otherPos).setHTML(true);
		}

		// In print, the path column at index 0 is switched to HTML rendering.
		if (initInfo.showSource && initInfo.showPath) {
			if (isPrint()) {
				model.getColumnAt(0).setHTML(true);
			}
		}
	}

	/**
	 * Attaches client filters by walking the layout from initColumns. For example, with source,
	 * path, a main column and compare all on: source at 1 is select, 2 and 3 are text, total at 4
	 * and previous total at 5 are number.
	 */
	protected void initFilters(AggCaseTableModel model, InitInfo initInfo) {

		// icon
		GridColumn[] columns = model.getColumns();
		if (columns != null) {
			int i = 0;
			if (initInfo.showSource) {
				if (initInfo.showPath) {
					i++;
				}
				// The path column, when present, gets no filter; the source column gets a select
				// filter.
				columns[i++].setClientColumnFilter("select");
			}
			// message
			columns[i].setClientColumnFilter("text");

			// After this, i points at the last text column, so total is always at i + 1.
			if (result.getMainColumnName() != null && result.getMainColumnName().length() > 0) {
				// other columns message
				i++;
				columns[i].setClientColumnFilter("text");
			}

			columns[i + 1].setClientColumnFilter("number");

			// compare columns;
			if (initInfo.showCompareColumn) {
				columns[i + 2].setClientColumnFilter("number");
			}
		}
	}

	protected void initData(AggCaseTableModel model, InitInfo initInfo) {

		// The plain table passes no compare totals and no per-key source infos.
		initData(model, similarityDataResults, initInfo, null, null);
	}

	/**
	 * Fills one row per entry in simiData, with cells placed in the column order from initColumns.
	 * compareMap maps a row key to a Long for the Previous Total column, and
	 * keyToReportSourceInfos maps a key to the source-info list handed to initSourceGrid. Either
	 * map may be null.
	 */
	protected void initData(AggCaseTableModel model, AggSimilarityData[] simiData, InitInfo initInfo, Map compareMap, Map keyToReportSourceInfos) {
		GridValue[][] data = new GridValue[simiData.length][model.getColumnsCount()];

		boolean showSource = initInfo.showSource;

		for (int i = 0; i < simiData.length; i++) {

			AggSimilarityData currentSimiData = simiData[i];
			SimilarityResultsBucket simiResult = currentSimiData.getSimilarityResult();
			String name = (simiResult.getName() == null) ? "" : simiResult.getName();
			// The key is "reportName (host)_name", or "reportName_name" without a host. It stays
			// the bare name when the unit, its report or the report name is missing. It must match
			// the keys built by the compare builders.
			String key = name;
			String sourceName = null;

			ReportRuntimeUnit sourceUnit = currentSimiData.getSourceUnit();
			
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName += " (" + host + ")";
						}
					}
					key = sourceName + "_" + key;
				}
			}

			// Collapses runs of <TEXT> tokens separated by optional whitespace into one: "<TEXT>
			// <TEXT><TEXT>" becomes "<TEXT>".
			name = name.replaceAll("\\<TEXT\\>(\\s*\\<TEXT\\>)*", "<TEXT>");
			// cannot be too long...

			int maxNameChars = 500;
			// A 600-character name becomes its first 500 characters plus "...", 503 in all.
			if (name.length() > maxNameChars) {
				name = name.substring(0, maxNameChars) + "...";
			}

			String desc = simiResult.getDescription();
			// An empty description falls back to the already collapsed and truncated name.
			if (desc == null || desc.length() == 0) {
				desc = name;
			}

			// cannot be too long...
			desc = desc.replaceAll("\\<TEXT\\>(\\s*\\<TEXT\\>)*", "<TEXT>");
			if (desc.length() > maxNameChars) {
				desc = desc.substring(0, maxNameChars) + "...";
			}

			String restDesc = simiResult.getRestDescription();
			// A missing rest description becomes an empty cell; otherwise it is escaped and its
			// column markers are styled.
			if (restDesc == null) {
				restDesc = "";
			} else {
				restDesc = formatRestDescription(restDesc);
			}

			// cannot be too long...
			desc = desc.replaceAll("\\<TEXT\\>(\\s*\\<TEXT\\>)*", "<TEXT>");
			if (desc.length() > maxNameChars) {
				desc = desc.substring(0, maxNameChars) + "...";
			}

			// Parent ids come from this viewer; child ids stay empty for rows without a source
			// unit.
			String total = String.valueOf(currentSimiData.getTotal());
			String repId = getReport().getId();
			String repRuntimeId = getReportRuntime().getId();
			String childId = "";
			String childRuntimeId = "";

			if (simiData[i].getSourceUnit() != null) {
				childId = currentSimiData.getSourceUnit().getReportId();
				childRuntimeId = currentSimiData.getSourceUnit().getRuntimeId();
			}
			// The case index comes from the row's own source unit when it has one, else from this
			// viewer.
			int caseIndex = (currentSimiData.getSourceUnit() != null) ? currentSimiData.getSourceUnit().getCaseIndex() : getIndex();

			List filtersList = simiResult.getFiltersList();
			
			String link = null;
			// The drill-down link is built on screen or in mail, not for plain print, and only
			// when the bucket has filters.
			if ((!isPrint() || isMail()) && filtersList!= null && filtersList.size() > 0){
			
				link = "aggReportLogFilterAction.jsp?type=similarity&reportId=" + repId + "&reportRuntimeId=" + repRuntimeId + "&caseIndex=" + caseIndex + "&key="
					+ simiResult.getShortKey() + "&resultType=" + simiResult.getType() + "&childId=" + childId
					+ "&childRuntimeId=" + childRuntimeId;
				
				// In mail, with a non-empty application root set, the relative page is passed
				// through getDrillDownLink.
				if (isMail() && getApplicationRoot() != null && getApplicationRoot().length() > 0){
					link = getDrillDownLink(link);
				}
			}

			// col tracks the next cell; it must advance exactly as the columns were added.
			int col = 0;
			// icon
			if (showSource) {
				List reportSourceInfos = null;
				if (keyToReportSourceInfos != null) {
					// Only the compare builders supply source infos, so the plain table passes
					// null here.
					reportSourceInfos = (List) keyToReportSourceInfos.get(key);
				}
				initSourceGrid(currentSimiData.getSourceUnit(), data, i, col, initInfo, reportSourceInfos);

				// initSourceGrid receives the start column, and col then moves past the path
				// column, if any, and the source column.
				if (initInfo.showPath) {
					col++;
				}
				
				col++;
			}

			// The message cell is a link only when a link exists and links are included in the
			// table model.
			GridValue value = ((link != null) && isIncludeLinksInTableModel()) ? GridTableHelper.createLinkGridValue(desc, desc,  link, "LogViewer") : new GridValue(desc);
		
			if ((link != null) && isIncludeLinksInTableModel()){
				value.setTooltip("Click to view in ZalmeRio");
			}
			data[i][col++] = value; 
				
			// The Other Columns cell exists only when initColumns added that column.
			if (result.getMainColumnName() != null && result.getMainColumnName().length() > 0) {
				data[i][col++] = new GridValue(restDesc);
			}
			

			// total
			data[i][col++] = new GridValue(total);

			// compare
			if (compareMap != null && initInfo.showCompareColumn) {
				// A key missing from the compare map shows 0 as the previous total.
				Long l = (Long) compareMap.get(key);
				long t = (l == null) ? 0 : l.longValue();
				data[i][col++] = new GridValue(String.valueOf(t));
			}
		}

		model.setData(data);
	}

	// wraps each [**column**] marker in a styled span
	protected String formatRestDescription(String restDescription) {

		// Captures "[", "**", the name, "**" and "]". The replacement keeps groups 1, 3 and 5, so
		// "[**host**] down" becomes a styled span around "[host]" followed by " down".
		Pattern p = Pattern.compile("(\\[)(\\*\\*)([^\\[]+)(\\*\\*)(\\])");
		// Escaping runs before the markup is inserted, so the span tags survive while the text's
		// own markup is neutralised.
		Matcher m = p.matcher(escapeHtml(restDescription));

		restDescription = m.replaceAll("<span class=\"EVENTS_COL_NAME\"><nobr>$1$3$5</nobr></span>");

		return restDescription;
	}

	/**
	 * Replaces &, <, >, double and single quotes with entities, so "a<b" becomes "a&lt;b"; all
	 * other characters pass through unchanged.
	 */
	private static String escapeHtml(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Shows rows whose source unit is compared, dropping any whose key also occurs on a row that
	 * is not compared or has no source unit. The source-info lists cover both sides.
	 */
	protected void initNewData(AggCaseTableModel model, InitInfo initInfo) {
		ArrayList list = new ArrayList();
		boolean addList = true;

		HashMap keyToReportSourceInfos = new HashMap();
		HashSet set = new HashSet();

		AggSimilarityData[] simiData = result.getSimilarityResults();
		for (int i = 0; i < simiData.length; i++) {

			SimilarityResultsBucket simiResult = simiData[i].getSimilarityResult();
			ReportRuntimeUnit sourceUnit = simiData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName += " (" + host + ")";
						}
					}
				}
			}
			
			String name = (simiResult.getName() == null) ? "" : simiResult.getName();
			String key = name;
			if (sourceName != null){
				key = sourceName + "_" + key;
			}


			// Rows without a source unit count as not compared, so their keys go into the
			// exclusion set.
			addList = simiData[i].getSourceUnit() != null && simiData[i].getSourceUnit().isCompared();
			if (addList) {
				list.add(simiData[i]);
			} else {
				set.add(key);
			}

			// The source-info list is built for every key on either side, so initSourceGrid can
			// show all sources of a merged key.
			List reportSourceInfos = (List) keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null) {
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			// The source info is collected only for entries that have a source unit.
			ReportSourceInfo reportSourceInfo = (sourceUnit != null) ? sourceUnit.getSourceInfo() : null;
			// Each distinct source info is added once per key; rows without a source unit add
			// nothing.
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo)) {
				reportSourceInfos.add(reportSourceInfo);
			}
		}

		// remove the data that already appears in old data
		ArrayList newList = new ArrayList();
		// Recomputes each kept row's key exactly as the first pass did, so the set lookups line
		// up.
		for (int i = 0; i < list.size(); i++) {
			AggSimilarityData result = (AggSimilarityData) list.get(i);
			String key = (result.getSimilarityResult().getName() == null) ? "" : result.getSimilarityResult().getName();

			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName += " (" + host + ")";
						}
					}
					key = sourceName + "_" + key;
				}
			}

			if (!set.contains(key)) {
				newList.add(result);
			}
		}

		AggSimilarityData[] data = (AggSimilarityData[]) newList.toArray(new AggSimilarityData[newList.size()]);
		// Print mode sorts, and in mail caps, only the surviving rows.
		if (isPrint()) {
			data = getPrintDataResults(data);
		}
		initData(model, data, initInfo, null, keyToReportSourceInfos);

	}

	/**
	 * Mirror of initNewData: it keeps rows whose source unit is not compared and drops those whose
	 * key occurs on a compared row. A row with no source unit is never shown, but its key still
	 * goes into the exclusion set.
	 */
	protected void initOldData(AggCaseTableModel model, InitInfo initInfo) {
		ArrayList list = new ArrayList();
		boolean addList = false;
		HashMap keyToReportSourceInfos = new HashMap();
		HashSet set = new HashSet();

		AggSimilarityData[] simiData = result.getSimilarityResults();
		for (int i = 0; i < simiData.length; i++) {

			SimilarityResultsBucket simiResult = simiData[i].getSimilarityResult();
			ReportRuntimeUnit sourceUnit = simiData[i].getSourceUnit();
			String sourceName = null;
			
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName += " (" + host + ")";
						}
					}
				}
			}
			
			
			String name = (simiResult.getName() == null) ? "" : simiResult.getName();
			String key = name;
			if (sourceName != null){
				key = sourceName + "_" + key;
			}


			// Only rows with a source unit that is not compared are candidates.
			addList = simiData[i].getSourceUnit() != null && !simiData[i].getSourceUnit().isCompared();

			if (addList) {
				list.add(simiData[i]);
			} else {
				set.add(key);
			}

			List reportSourceInfos = (List) keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null) {
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			ReportSourceInfo reportSourceInfo = (sourceUnit != null) ? sourceUnit.getSourceInfo() : null;
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo)) {
				reportSourceInfos.add(reportSourceInfo);
			}
		}

		// remove the data that already appears in new data
		ArrayList newList = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			AggSimilarityData result = (AggSimilarityData) list.get(i);
			String key = (result.getSimilarityResult().getName() == null) ? "" : result.getSimilarityResult().getName();

			
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName += " (" + host + ")";
						}
					}
					key = sourceName + "_" + key;
				}
			}
			
			// A candidate survives only if no row from the other side shares its key.
			if (!set.contains(key)) {
				newList.add(result);
			}
		}

		AggSimilarityData[] data = (AggSimilarityData[]) newList.toArray(new AggSimilarityData[newList.size()]);

		if (isPrint()) {
			data = getPrintDataResults(data);
		}
		initData(model, data, initInfo, null, keyToReportSourceInfos);

	}

	/**
	 * Shows compared rows next to the summed totals of same-key rows that are not compared. This
	 * map also feeds the Previous Total column.
	 */
	protected void initBothCompareData(AggCaseTableModel model, InitInfo initInfo) {
		ArrayList list = new ArrayList();
		boolean addList = true;

		HashMap keyToReportSourceInfos = new HashMap();

		HashMap map = new HashMap();
		AggSimilarityData[] simiData = result.getSimilarityResults();

		for (int i = 0; i < simiData.length; i++) {

			SimilarityResultsBucket simiResult = simiData[i].getSimilarityResult();

			ReportRuntimeUnit sourceUnit = simiData[i].getSourceUnit();
			String sourceName = null;
			
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName += " (" + host + ")";
						}
					}
				}
			}
			
			
			String name = (simiResult.getName() == null) ? "" : simiResult.getName();
			String key = name;
			if (sourceName != null){
				key = sourceName + "_" + key;
			}


			// Rows without a source unit count as not compared and add to the previous totals.
			addList = simiData[i].getSourceUnit() != null && simiData[i].getSourceUnit().isCompared();

			if (addList) {
				list.add(simiData[i]);
			} else {
				// Totals for a repeated key are summed: rows with 3 and 4 give 7.
				Long total = (Long) map.get(key);
				if (total == null) {
					total = new Long(simiData[i].getTotal());
				} else {
					total = new Long(total.longValue() + simiData[i].getTotal());
				}

				map.put(key, total);
			}

			List reportSourceInfos = (List) keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null) {
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			ReportSourceInfo reportSourceInfo = (sourceUnit != null) ? sourceUnit.getSourceInfo() : null;
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo)) {
				reportSourceInfos.add(reportSourceInfo);
			}
		}

		// keep only the data that appears on both sides with matching totals presence
		ArrayList newList = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			AggSimilarityData result = (AggSimilarityData) list.get(i);
			String key = (result.getSimilarityResult().getName() == null) ? "" : result.getSimilarityResult().getName();

			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName += " (" + host + ")";
						}
					}
					key = sourceName + "_" + key;
				}
			}

			// A compared row is kept only if its key has a previous total and both totals are zero
			// or both are positive. Totals 5 and 7 keep the row; 0 and 4 drop it, and so does a
			// key with no previous total.
			Long l = (Long) map.get(key);
			if (l != null) {
				long total = result.getTotal();
				long compareTotal = l.longValue();
				if ((total == 0 && compareTotal == 0) || (total > 0 && compareTotal > 0)) {
					newList.add(result);
				}
			}
		}

		AggSimilarityData[] data = (AggSimilarityData[]) newList.toArray(new AggSimilarityData[newList.size()]);

		if (isPrint()) {
			data = getPrintDataResults(data);
		}

		// The totals map becomes compareMap, so each shown row's Previous Total comes from it.
		initData(model, data, initInfo, map, keyToReportSourceInfos);

	}

}
