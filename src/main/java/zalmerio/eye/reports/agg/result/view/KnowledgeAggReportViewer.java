/*
 * Builds a grid table model of aggregated knowledge results: `setResult` must come first, then
 * `init` loads the result rows, sorting them and, for mail, capping them when printing.
 * `initColumns` and `initFilters` lay out and tag the columns, and every row builder fills them in
 * the same positions. The three compare builders split the rows by whether their source unit is
 * compared and match the two sides by a text key. Each then passes the surviving rows to the
 * shared `initData`. Both sides build that key the same way: source report name, optional host,
 * and result name.
 */
package zalmerio.eye.reports.agg.result.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportSourceInfo;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseTask;
import zalmerio.eye.reports.agg.result.AggKnowledgeData;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class KnowledgeAggReportViewer extends AggCaseResultViewer {

	/**
	 * Set through `setResult`; `initBasic` and `init` do nothing while it is null, but the compare
	 * builders read it without a null check.
	 */
	protected AggKnowledgeResult result = null;
	/**
	 * Rows used by the simple `initData` overload; filled by `init` and, in print mode, already
	 * sorted and possibly capped.
	 */
	protected AggKnowledgeData[] knowledgeDataResults = null;
	
	public KnowledgeAggReportViewer() {
		
	}
	
	/**
	 * Only runs the base-class setup for the result; unlike `init`, it loads no rows and sets no
	 * total.
	 */
	@Override
	public void initBasic() {
		if (result != null) {
			initAggCaseResult(result);
	
		}
	}
	
	/**
	 * Loads the rows and, for non-compare views, reports their count as the total; the count is
	 * taken after print capping, so a capped mail shows the reduced number.
	 */
	@Override
	public void init() {
		if (result != null) {
			initAggCaseResult(result);
			knowledgeDataResults = result.getKnowledgeResults();
			
			if (isPrint()) {
				knowledgeDataResults = getPrintDataResults(knowledgeDataResults);
			}
			
			if (!isCompare())
				setTotalOfResults(knowledgeDataResults.length);
		}
	}
	
	/**
	 * Sorts the given array in place with the print comparator, then, for mail only, keeps at most
	 * `maxResultsPerLog` entries per run of consecutive rows from the same source unit. Example
	 * with a cap of 10: after sorting, 12 rows of unit A followed by 3 of unit B yield 10 A rows
	 * and 3 B rows. The cap counts runs, not totals, so a unit that reappears later starts a fresh
	 * count.
	 */
	protected AggKnowledgeData[] getPrintDataResults(AggKnowledgeData[] knowledgeDataResults) {
		if (knowledgeDataResults.length > 1) {
			Arrays.sort(knowledgeDataResults, LogKnowledgeAggCaseTask.knowledgePrintCompare);
		}
		
		if (isMail()) {
			List knowledgeDataResultsList = new ArrayList();
			
			ReportRuntimeUnit currentSourceUnit = null;
			int count = 0;
			// The default of 10 applies when the property is not configured.
			int maxResultsPerLog = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.mail.maxResultsPerLog", 10);
			// A zero or negative cap disables trimming, and the sorted array is returned whole.
			if (maxResultsPerLog > 0) {
			for (int i=0; i<knowledgeDataResults.length; i++) {
				ReportRuntimeUnit sourceUnit = knowledgeDataResults[i].getSourceUnit();
				if (currentSourceUnit == null) {
					currentSourceUnit = sourceUnit;
					count++;
				} else {
					// Units are compared by reference, so two distinct but equal unit objects
					// count as different logs.
					if (currentSourceUnit == sourceUnit) {
						count++;
					} else {
						currentSourceUnit = sourceUnit;
						// The first row of a new unit restarts the count at 1, so it is always
						// kept.
						count = 1;
					}
					
					if (count > maxResultsPerLog) {
						continue;
					}
				}
					
				knowledgeDataResultsList.add(knowledgeDataResults[i]);
			}
			
			return (AggKnowledgeData[])knowledgeDataResultsList.toArray(new AggKnowledgeData[knowledgeDataResultsList.size()]);
			}
		}
		
		return knowledgeDataResults;
	}

	/**
	 * Replaces the five HTML-significant characters with entities so log text can sit inside the
	 * HTML Summary cell; for example `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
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

	public AggKnowledgeResult getResult() {
		return result;
	}

	public void setResult(AggKnowledgeResult result) {
		this.result = result;
	}

	/**
	 * The layout follows the report type rather than `isCompare()`: compare reports get the
	 * compare table set, all others the simple one.
	 */
	@Override
	public AggResultViewerTable[] getTableViewer() {
		if (getReport() instanceof AggReportCompare) {
			return createCompareResultViewerTable("");
			
		} else {
			return createSimpleResultViewerTable("");
		}
	}
	
	/**
	 * The column order set here is the order `initFilters` indexes and `initData` fills, so adding
	 * or moving a column means changing all three.
	 */
	@Override
	protected void initColumns(AggCaseTableModel model, InitInfo initInfo) {
		List list = new ArrayList();
		
		if (initInfo.showSource) {
			if (initInfo.showPath) {
				// With a path column present, it is narrow in print and wider elsewhere; its
				// header is a blank non-breaking space.
				if (isPrint())
					list.add(GridTableHelper.createGridColumn(1, "&nbsp;", 10));
				else
					list.add(GridTableHelper.createGridColumn(6, "&nbsp;", 30));
			}
			list.add(GridTableHelper.createGridColumn(1, getSourceDispayName(), 150));
		}
		
		// The Problem column uses grid type 3 on screen and type 1 in print.
		int type = 3;
		if (isPrint()) {
			type = 1;
		}
		list.add(GridTableHelper.createGridColumn(type, "Problem", 200));
		list.add(GridTableHelper.createGridColumn(1, "Type", 100));
		list.add(GridTableHelper.createGridColumn(1, "Summary", -1));
		list.add(GridTableHelper.createGridColumn(2, "Risk", 70));
		list.add(GridTableHelper.createGridColumn(2, "Total", 50));
		if (initInfo.showCompareColumn) {
			list.add(GridTableHelper.createGridColumn(2, "Previous Total", 100));
		}
		
		model.setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		GridColumn[] columns = model.getColumns();
		// Finds the Summary column, which holds HTML markup: with no source columns it is index 2
		// (Problem, Type, Summary). A source column shifts it to 3, and a path column as well
		// shifts it to 4.
		int numOfColumns = 2;
		if (initInfo.showSource) {
			if (initInfo.showPath) {
				if (isPrint())
					columns[0].setHTML(true);
				
				numOfColumns = 4;
			} else {
				numOfColumns = 3;
			}
		}
		columns[numOfColumns].setHTML(true);
	}
	
	
	/**
	 * Indices here assume the layout from `initColumns`; `i` ends on the Problem column. Summary
	 * (`i+2`) gets no filter, and the Previous Total column at `i+5` exists only when
	 * `showCompareColumn` is set.
	 */
	@Override
	protected void initFilters(AggCaseTableModel model, InitInfo initInfo) {
		GridColumn[] columns = model.getColumns();
		if (columns != null) {
			int i = 0;
			
			if (initInfo.showSource) {
				if (initInfo.showPath)
					i++;
				
				columns[i++].setClientColumnFilter("select");
			}
			columns[i].setClientColumnFilter("text");
			columns[i+1].setClientColumnFilter("text");
			columns[i+3].setClientColumnFilter("select");
			columns[i+4].setClientColumnFilter("number");
			if (initInfo.showCompareColumn) {
				 columns[i+5].setClientColumnFilter("number");
			}
		}
	}
	
	/**
	 * Plain view: no previous totals and no per-key source info lists.
	 */
	@Override
	protected void initData(AggCaseTableModel model, InitInfo initInfo) {
		initData(model, knowledgeDataResults, initInfo, null, null);
	}
	
	/**
	 * Fills one row per entry, in the column order from `initColumns`. `compareMap` supplies the
	 * Previous Total values and `keyToReportSourceInfos` the source lists for `initSourceGrid`;
	 * both are looked up by the same key the compare builders use.
	 */
	protected void initData(AggCaseTableModel model, AggKnowledgeData[] knowledgeData, InitInfo initInfo, Map compareMap, Map keyToReportSourceInfos) {
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		GridValue[][] data= new GridValue[knowledgeData.length][model.getColumnsCount()];
		
		boolean showSource = initInfo.showSource;
		
		for (int i=0; i<knowledgeData.length; i++) {
			AggKnowledgeData currentKnowledgeData = knowledgeData[i];
			
			KnowledgeResult knowledgeResult = currentKnowledgeData.getKnowledgeResult();
			
			String name = knowledgeResult.getName() == null ? "" : knowledgeResult.getName();
			
			// The key is the bare name, or `source_name` when a report name is known. For example,
			// report "Web" on host "h1" with result "OOM" gives "Web (h1)_OOM", and without a host
			// it gives "Web_OOM".
			String key = name;
			String sourceName = null;
			ReportRuntimeUnit sourceUnit = currentKnowledgeData.getSourceUnit();
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName = sourceName + " (" + host + ")";
						}
					}
					key = sourceName + "_" + key;
				}
			} 
			
			String desc = knowledgeResult.getDescription() == null ? ";" : knowledgeResult.getDescription();

			String repId = getReport().getId();
			String repRuntimeId = getReportRuntime().getId();

			String childId = "";
			String childRuntimeId = "";
			if (currentKnowledgeData.getSourceUnit() != null ) {
				childId = currentKnowledgeData.getSourceUnit().getReportId();
				childRuntimeId = currentKnowledgeData.getSourceUnit().getRuntimeId();
			}
			// Rows without a source unit fall back to this viewer's own case index.
			int caseIndex = currentKnowledgeData.getSourceUnit() != null ? currentKnowledgeData.getSourceUnit().getCaseIndex() : getIndex();
			
			// Subjects are joined with commas and no spaces, so {"db","net"} shows as "db,net".
			String[] groups = knowledgeResult.getSubjects();
			String group="";
			if (groups != null && groups.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (int k=0; k<groups.length; k++) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					
					sb.append(groups[k]);
				}
				group = sb.toString();
			}
			
			// Each message is trimmed, skipped if blank, and escaped before use. The list style is
			// chosen from the raw list size, so ["x", " "] still renders as "<li>x<br>" even
			// though only one message has text.
			String message = null;
			StringBuffer buffer = new StringBuffer();
			List messages = knowledgeResult.getMessages();
			if (messages != null && messages.size() > 0) {
				for (int k=0; k<messages.size(); k++) {
					String msg = (String) messages.get(k);
					msg = msg.trim();
					
					if (msg.length() == 0) continue;
					
					msg = escapeHtml(msg);
					
					if (messages.size() > 1) {
						buffer.append("<li>").append(msg);
						buffer.append("<br>");
					} else {
						buffer.append(msg);
					}
				}
				
				// Once the message list is non-empty, the description gets its bold label even if
				// every message turns out blank.
				if (desc.length() > 0) {
					desc = "<b>Problem description:</b> " + desc;
					desc = desc + "<br>";
				}
				if (buffer.length() > 0) {
					message = buffer.toString();
					desc = desc + "<b>Text from log:</b> ";
					if (messages.size() > 1) {
						desc = desc + "<br>";
					}
					desc = desc + message;
				}
			}
			
			// Risk names come from the shared risk model; a missing or empty name shows as
			// "Unknown".
			String risk = riskModel.getRiskName(currentKnowledgeData.getKnowledgeResult().getRiskLevel());
			if (risk == null || risk.length() == 0) {
				risk = "Unknown";
			}
			String total = String.valueOf(currentKnowledgeData.getTotal());
			List filtersList = knowledgeResult.getFiltersList();
			String link =null;
			// A drill-down link is built only when not printing, or when sending mail, and only if
			// the result has filters. In mail with an application root set, `getDrillDownLink`
			// expands it.
			if ((!isPrint() || isMail() ) && filtersList != null && filtersList.size() > 0 ) {
				link = "aggReportLogFilterAction.jsp?type=knowledge&reportId="+ repId + "&reportRuntimeId=" + repRuntimeId + "&caseIndex=" + caseIndex + "&key=" + knowledgeResult.getKey()  + "&resultType=" + knowledgeResult.getType() + "&childId=" + childId + "&childRuntimeId=" + childRuntimeId  ; 
				if (isMail() && getApplicationRoot() != null && getApplicationRoot().length() > 0) {
					link = getDrillDownLink(link);
				}
			}
			
			// `col` is the next free column; the source cells take one or two columns (two with a
			// path column) and are filled by `initSourceGrid` before the Problem cell.
			int col = 0;
			
			if (showSource) {
				List reportSourceInfos = null;
				if (keyToReportSourceInfos != null ) {
					reportSourceInfos = (List)keyToReportSourceInfos.get(key);
				}
				
				initSourceGrid(currentKnowledgeData.getSourceUnit(), data, i, col, initInfo, reportSourceInfos);
				
				if (initInfo.showPath) {
					col++;
				}
				col++;
			}
			
			// The name becomes a link only when a link exists and the table model is set to carry
			// links; otherwise it is plain text.
			GridValue value = link != null && isIncludeLinksInTableModel() ? 
					GridTableHelper.createLinkGridValue(name, name, link, "LogViewer") : new GridValue(name);
			if (link != null && isIncludeLinksInTableModel())
				value.setTooltip("Click to view in ZalmeRio");
			
			data[i][col++] = value;
					
			data[i][col++] = new GridValue(group);
			data[i][col++] = new GridValue(desc);
			data[i][col++] = new GridValue(risk);
			data[i][col++] = new GridValue(total);
			
			// A key missing from the compare map shows a previous total of 0.
			if (compareMap != null && initInfo.showCompareColumn) {
				Long l = (Long)compareMap.get(key);
				long t = l == null ? 0 : l.longValue();
				data[i][col++] = new GridValue(String.valueOf(t));
			}
		}
		
		model.setData(data);
	}


	/**
	 * Keeps entries from compared source units whose key never occurs among the other entries,
	 * meaning results seen only on the compared side. It also collects, per key, the distinct
	 * source infos across all entries.
	 */
	@Override
	protected void initNewData(AggCaseTableModel model, InitInfo initInfo) {
		List list = new ArrayList();
		boolean addList = true;
		Map keyToReportSourceInfos = new HashMap();
		
		Set set = new HashSet();
		
		AggKnowledgeData[] knowledgeData = result.getKnowledgeResults();
		for (int i=0; i<knowledgeData.length; i++) {
			KnowledgeResult knowledgeResult = knowledgeData[i].getKnowledgeResult();
			ReportRuntimeUnit sourceUnit = knowledgeData[i].getSourceUnit();
			
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName = sourceName + " (" + host + ")";
						}
					}
				}
			}
			
			String name = knowledgeResult.getName() == null ? "" : knowledgeResult.getName();
			String key = name;
			if (sourceName != null) {
				key = sourceName + "_" + key;
			}
			
			// Entries with no source unit fall on the non-compared side and block their key.
			addList = knowledgeData[i].getSourceUnit() != null &&  knowledgeData[i].getSourceUnit().isCompared();
			if (addList) {
				list.add(knowledgeData[i]);
			} else {
				set.add(key);
			}
			
			List reportSourceInfos = (List)keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null) {
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			} 
			
			ReportSourceInfo reportSourceInfo = sourceUnit != null ? sourceUnit.getSourceInfo() : null;
			// Entries without a source unit add nothing, and an info already in the list (by
			// `equals`) is not added twice.
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo)) {
				reportSourceInfos.add(reportSourceInfo);
			}
		}
			
		List newList = new ArrayList();
		
		for (int i=0; i<list.size(); i++) {
			AggKnowledgeData result = (AggKnowledgeData)list.get(i);
			// The key must be rebuilt exactly as in the first pass, or the set lookup below would
			// miss.
			String key = result.getKnowledgeResult().getName() == null ? "" : result.getKnowledgeResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName = sourceName + " (" + host + ")";
						}
					}
					
					key = sourceName + "_" + key;
				}
			}
	
			if (!set.contains(key)) {
				newList.add(result);
			}
		}
		
		knowledgeData = (AggKnowledgeData[])newList.toArray(new AggKnowledgeData[newList.size()]);
		
		if (isPrint()) {
			knowledgeData = getPrintDataResults(knowledgeData);
		}
		initData(model, knowledgeData, initInfo, null, keyToReportSourceInfos);
	}

	/**
	 * Mirror of `initNewData`: keeps entries from non-compared source units whose key never occurs
	 * among the compared entries or among entries without a source unit.
	 */
	@Override
	protected void initOldData(AggCaseTableModel model, InitInfo initInfo) {
		List list = new ArrayList();
		boolean addList = false;
		Set set = new HashSet();
		Map keyToReportSourceInfos = new HashMap();
		
		AggKnowledgeData[] knowledgeData = result.getKnowledgeResults();
		for (int i=0; i<knowledgeData.length; i++) {
			KnowledgeResult knowledgeResult = knowledgeData[i].getKnowledgeResult();
			ReportRuntimeUnit sourceUnit = knowledgeData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName = sourceName + " (" + host + ")";
						}
					}
				}
			}
			
			String name = knowledgeResult.getName() == null ? "" : knowledgeResult.getName();
			String key = name;
			if (sourceName != null) {
				key = sourceName + "_" + key;
			}
			
			// Here entries without a source unit join the compared side's key set, unlike in
			// `initNewData`.
			addList = knowledgeData[i].getSourceUnit() != null &&  !knowledgeData[i].getSourceUnit().isCompared();
			if (addList) {
				list.add(knowledgeData[i]);
			} else {
				set.add(key);
			}
			
			List reportSourceInfos = (List)keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null) {
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			} 
			
			ReportSourceInfo reportSourceInfo = sourceUnit != null ? sourceUnit.getSourceInfo() : null;
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo)) {
				reportSourceInfos.add(reportSourceInfo);
			}
		}

		List newList = new ArrayList();
		for (int i=0; i<list.size(); i++) {
			AggKnowledgeData result = (AggKnowledgeData)list.get(i);
			String key = result.getKnowledgeResult().getName() == null ? "" : result.getKnowledgeResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
				
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName = sourceName + " (" + host + ")";
						}
					}
					key = sourceName + "_" + key;
				}
			}
	
			if (!set.contains(key)) {
				newList.add(result);
			}
		}
		
		knowledgeData = (AggKnowledgeData[])newList.toArray(new AggKnowledgeData[newList.size()]);
		
		if (isPrint()) {
			knowledgeData = getPrintDataResults(knowledgeData);
		}
		
		initData(model, knowledgeData, initInfo, null, keyToReportSourceInfos);
	}

	/**
	 * Keeps compared entries whose key also appears on the other side, and passes the other side's
	 * summed totals as the compare map so they appear in the Previous Total column.
	 */
	@Override
	protected void initBothCompareData(AggCaseTableModel model, InitInfo initInfo) {
		List list = new ArrayList();
		boolean addList = true;
		Map map = new HashMap();
		Map keyToReportSourceInfos = new HashMap();
		
		AggKnowledgeData[] knowledgeData = result.getKnowledgeResults();
		for (int i=0; i<knowledgeData.length; i++) {
			KnowledgeResult knowledgeResult = knowledgeData[i].getKnowledgeResult();
			ReportRuntimeUnit sourceUnit = knowledgeData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName = sourceName + " (" + host + ")";
						}
					}
				}
			}
			
			String name = knowledgeResult.getName() == null ? "" : knowledgeResult.getName();
			String key = name;
			if (sourceName != null) {
				key = sourceName + "_" + key;
			}
			
			addList = knowledgeData[i].getSourceUnit() != null &&   knowledgeData[i].getSourceUnit().isCompared();
			if (addList) {
				list.add(knowledgeData[i]);
			} else {
				// Totals for the same key are summed across every non-compared entry (and every
				// entry without a source unit); for example, totals 2 and 3 give 5.
				Long total = (Long)map.get(key);
				if (total == null) {
					total = new Long(knowledgeData[i].getTotal());
				} else {
					total = new Long(total.longValue() + knowledgeData[i].getTotal());
				}
				map.put(key, total);
			}
			
			List reportSourceInfos = (List)keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null) {
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			} 
			
			ReportSourceInfo reportSourceInfo = sourceUnit != null ? sourceUnit.getSourceInfo() : null;
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo)) {
				reportSourceInfos.add(reportSourceInfo);
			}
		}
		
		List newList = new ArrayList();
		for (int i=0; i<list.size(); i++) {
			AggKnowledgeData result = (AggKnowledgeData)list.get(i);
			String key = result.getKnowledgeResult().getName() == null ? "" : result.getKnowledgeResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null) {
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null) {
				
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0) {
							sourceName = sourceName + " (" + host + ")";
						}
					}
					key = sourceName + "_" + key;
				}
			}
			
			// A compared entry survives only if its key has a total on the other side and both
			// totals are zero or both are positive. So 5 against 3 is kept, while 0 against 4 is
			// dropped.
			Long l = (Long)map.get(key);
			if (l != null) {
				long total = result.getTotal(), 
					 compareTotal = l;
				if ((total == 0 && compareTotal == 0) || (total > 0 && compareTotal > 0) )
				newList.add(result);
			}
		}
		
		knowledgeData = (AggKnowledgeData[])newList.toArray(new AggKnowledgeData[newList.size()]);
		
		if (isPrint()) {
			knowledgeData = getPrintDataResults(knowledgeData);
		}
		
		initData(model, knowledgeData, initInfo, map, keyToReportSourceInfos);
	}
	

}
