/*
 * Builds a filters summary view from a list of aggregated filter results. Callers add results with
 * addFilterResult, then init counts them and builds the pie and over-time charts, while the table
 * methods turn the same list into grid columns, client-side filter types and rows. Each row shows
 * an optional source report name, the filter name (a drill-down link in transaction-analysis mode
 * when the source allows it), the total and, in compare mode, a previous total looked up by a
 * source-and-name key. The new, old and both-compare methods split the list at the first result
 * whose source unit changes compared state, then filter by key before handing rows to the shared
 * row builder, so the list's order matters.
 */
package zalmerio.eye.reports.agg.result.view;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class FilterAggReportViewer extends AggCaseResultViewer{
	/**
	 * Holds AggCaseResult items in insertion order; the split methods below depend on that order,
	 * and initBasic reads the group of the first item.
	 */
	protected ArrayList filtersResults = new ArrayList();

	public void initBasic () {
		this.setName("Filters Summary");
		// With an empty list the id is just "Filters"; otherwise the first result's group is
		// appended, e.g. a group of 7 gives "Filters7".
		if(this.filtersResults.size() > 0){
			AggCaseResult result = (AggCaseResult)this.filtersResults.get(0);
			this.setId("Filters" + result.getGroup());
		} else{	
			this.setId("Filters");
		}
	}
	
	public void init(){
		// The count must be set before the graphs are built, because initGraphs picks its "Top 10"
		// titles from it.
		this.setTotalOfResults(this.filtersResults.size());
		initGraphs();
	}
	
	protected void initGraphs(){
		// When the pie generator returns null, no chart is added at all, not even the over-time
		// one, since both are nested under the piePath check.
		String path = AggReportHelper.genCasesPie(this.getReportRuntime(), this.getSubReportRuntime(), Color.decode("#FFFFFF"), this.pieColors, 250, 200, this.isSaveImage());
		String piePath = (path == null) ? null : this.getBaseDirectory() + path;
		// More than 10 results, e.g. 11, switch both titles to their "(Top 10)" form; exactly 10
		// keeps the plain titles.
		String title = (this.getTotalOfResults() > 10 ) ?  "Distribution Over time (Top 10)" : "Distribution Over time";
		String title2 = (this.getTotalOfResults() > 10 ) ?  "Summary (Top 10)" : "Summary";
		if(piePath != null){
			if(isShowPie()){
				AggReportHelper.PieChartInfo info = AggReportHelper.genCasesPieChartInfo(this.getReportRuntime(), this.getSubReportRuntime(), 250, 200);
				this.graphsList.add(new AggResultViewerGraph(title2, piePath, info));
			}
			if(isOverTime()){
				AggReportHelper.OverTimeChartInfo info = AggReportHelper.genCasesXYChartInfo(this.getReportRuntime(), this.getSubReportRuntime(), 250, 200);
				// When the pie is also shown, the line chart gets half the configured width by
				// integer division, e.g. 300 for a width of 600 or 301.
				String lineChartPath = this.getBaseDirectory() + AggReportHelper.genCasesLineGraph(this.getReportRuntime(), this.getSubReportRuntime(), Color.decode("#FFFFFF"), this.pieColors, isShowPie() ? this.getLineGraphWidth()/2 : this.getLineGraphWidth(), this.getLineGraphHeight() , this.isSaveImage());
				this.graphsList.add(new AggResultViewerGraph(title, lineChartPath, info));
			}
		}		
	}
	
	public void addFilterResult(AggCaseResult result){
		this.filtersResults.add(result);
	}
	
	public AggResultViewerTable[] getTableViewer(){
		// Compare reports get the compare table layout; any other report gets the simple one.
		if(this.getReport() instanceof AggReportCompare){
			return this.createCompareResultViewerTable("");
		} else{
			return this.createSimpleResultViewerTable("");
		}
	}

	
	//---------------------------------------------------------------------------------------------------//
					// Initialization 
				
	protected void initColumns(AggCaseTableModel model, AggCaseResultViewer.InitInfo initInfo){
		// Column order here must match the positional indexes used by initFilters and initData:
		// optional source, filter, total, optional previous total.
		ArrayList list = new ArrayList();
		if(initInfo.showSource){
			list.add(GridTableHelper.createGridColumn(1, this.getSourceDispayName(), 150));
		}
		if(isTxExpo()){
			// The filter column uses type 3 in transaction-analysis mode, where initData may put a
			// link value in it, and type 1 otherwise.
			list.add(GridTableHelper.createGridColumn(3, "Filter", -1));
		}else{
			list.add(GridTableHelper.createGridColumn(1, "Filter", -1));
		}
		list.add(GridTableHelper.createGridColumn(2, "Total", 50));
		if(initInfo.showCompareColumn){
			list.add(GridTableHelper.createGridColumn(2, "Previous Total", 100));
		}
		model.setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters(AggCaseTableModel model, AggCaseResultViewer.InitInfo initInfo){
		GridColumn[] columns =  model.getColumns();
		if(columns != null){
			// Walks the columns by position in the order initColumns created them, so adding or
			// moving a column there needs the same change here; a null column array leaves filters
			// unset.
			int i = 0;
			if(initInfo.showSource){
				columns[i++].setClientColumnFilter("select");
			}
			columns[i++].setClientColumnFilter("text");
			columns[i++].setClientColumnFilter("number");
			if(initInfo.showCompareColumn){
				columns[i++].setClientColumnFilter("number");
			}
		}
	}
	
	protected void initData(AggCaseTableModel model, AggCaseResultViewer.InitInfo initInfo){
		// Simple view: every stored result in stored order, zero totals included, with no compare
		// map and so no previous totals.
		this.initData(model, this.filtersResults, initInfo, null);
	}
	
	protected void initData(AggCaseTableModel model, List filtersResults, AggCaseResultViewer.InitInfo initInfo, Map compareMap){
		boolean isTxExpo = this.isTxExpo();
		// The row count comes from the given list and the column count from the model, so
		// initColumns must have run first; each branch below advances col once per cell it fills.
		GridValue[][] data = new GridValue[filtersResults.size()][model.getColumnsCount()];
		AggCaseResult result;
		boolean showSource = initInfo.showSource;
		for(int i = 0; i < filtersResults.size(); i++){
			int col = 0;	
			result = (AggCaseResult)filtersResults.get(i);
			if(showSource){
				// A result without a source unit or report still gets an empty cell, so the later
				// columns keep their positions.
				Report rep = (result.getSourceUnit() == null) ? null : result.getSourceUnit().getReport();
				if(rep != null){
					data[i][col++] = new GridValue(rep.getReportName());
				} else{
					data[i][col++] = new GridValue();
				}
			}
			
			String link = null;
			if(isTxExpo()){
				// Without a source unit, the viewer's own report supplies the source id.
				String sourceId = (result.getSourceUnit() == null) ? report.getSourceByElement() : result.getSourceUnit().getReport().getSourceByElement();
				if(sourceId != null){
					// The id is split at the first "@": "0@57" gives project "0" and transaction
					// "57"; an id starting with "@" or lacking one yields no link.
					int index = sourceId.indexOf("@");
					if(index > 0){
						String projectId = sourceId.substring(0, index);
						String tranId = sourceId.substring(index + 1);
						TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tranId);
						if(paradigm != null){
							// A link is built only for project "0", a known transaction paradigm,
							// and output that is either not print or is mail.
							if(projectId.equals("0") && (!this.isPrint() || this.isMail())){
								link = "../../logic/online/TransView.jsp?isFirst=true&tran_id=" + tranId + "&resetQuery=true&sessionRuntimeId=0&timestamp=" + System.currentTimeMillis();
								String filterName = result.getName();
								// Four built-in filter names map to fixed status query parameters;
								// any other name is passed as the filter collection id.
								if(filterName.equals("All transactions")){
									link += "&filter_collection_id=none";
								} else if(filterName.equals("Transactions Time Error")){ 
									link += "&status_2=2";
									link += "&status_4=2_0_1;3_4_0_1_2";
									link += "&status_5=2_0_1";
								} else if(filterName.equals("Transactions Flow Error")){
									link += "&status_2=2_0_1";
									link += "&status_4=2;3_4";
									link += "&status_5=2_0_1";
								} else if(filterName.equals("Transactions Data Error")){
									link += "&status_2=2_0_1";
									link += "&status_4=2_0_1;3_4_0_1_2";
									link += "&status_5=2";
								} else {
									link += ("&filter_collection_id=" + result.getName());
								}
								// The date range is added only when a start or end time is set;
								// each bound is written only if positive, so an open-ended range
								// sends just one of them.
								if(this.reportRuntime.getStartTime() >  0 || this.reportRuntime.getEndTime() > 0){
									link += ("&Dates=true&quickDateFilter=true");
									SimpleDateFormat format = new SimpleDateFormat(this.formatMilliseconds);
									if(this.reportRuntime.getStartTime() > 0){
										String str = format.format(new Date(this.reportRuntime.getStartTime()));		
										link += ("&DateMinimum=" + str);
									}
									if(this.reportRuntime.getEndTime() > 0){
										String str = format.format(new Date(this.reportRuntime.getEndTime()));										
										link += ("&DateMaximum=" + str);
									}
								}
								// For mail with a non-empty application root, the relative link is
								// passed to getDrillDownLink with the "TransactionExpo" target.
								if(this.isMail() && this.getApplicationRoot() != null && this.getApplicationRoot().length() > 0){
									link = this.getDrillDownLink(link, "TransactionExpo");
								}
							}
						}
					}
				}
			}
			
			
			// Uses the mode flag cached before the loop; without a non-empty link, the name is
			// shown as plain text.
			if(isTxExpo && link  != null && link.length() > 0){
				data[i][col++] = GridTableHelper.createLinkGridValue(result.getName(), result.getName(), link, "Transaction Analysis");
			} else{
				data[i][col++] = new GridValue(result.getName());
			}
			data[i][col++] = new GridValue(String.valueOf(result.getTotal()));
			if(compareMap != null && initInfo.showCompareColumn){
				// The key is "<report name> (<host>)_<filter name>", with the host part only when
				// non-empty and the prefix only when a report name exists; e.g. report "R", host
				// "h", filter "F" give "R (h)_F". It must match the keys initBothCompareData
				// builds.
				String key = result.getName();
				String sourceName = null;
				ReportRuntimeUnit sourceUnit = result.getSourceUnit();
				if(sourceUnit != null && sourceUnit.getReport() != null){
					sourceName = sourceUnit.getReport().getReportName();
					if(sourceName != null){
						if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
							String host = sourceUnit.getSourceInfo().getHostName();
							if(host != null && host.length() > 0){
								sourceName += (" (" + host + ")");
							}
						}
						key = sourceName + "_" + key;
					}
				}
				Long l = (Long)compareMap.get(key);
				// A key missing from the map shows 0 as the previous total.
				long total = (l == null) ? 0 : l;
				data[i][col++] = new GridValue(String.valueOf(total));
			}
		}
		
		model.setData(data);		
	}
	
	
	protected void initNewData(AggCaseTableModel model, AggCaseResultViewer.InitInfo initInfo){
		ArrayList list = new ArrayList();
		AggCaseResult result;
		// Results go to the list until the first one whose source unit reports isCompared; from
		// then on only their keys go to the set. The flag never flips back, so the split follows
		// the list's order.
		boolean addList = true;
		HashSet set = new HashSet();
		for(int i = 0; i < this.filtersResults.size(); i++){	
			result = (AggCaseResult)this.filtersResults.get(i);
			// Zero totals are left out of both the list and the set.
			if(result.getTotal() == 0){
				continue;
			}
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						String host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += (" (" + host + ")");
						}
					}
				}
			}
			String name = (result.getName() == null) ? "" : result.getName();
			String key = name;
			if(sourceName != null){
				key = sourceName + "_" + key;
			}
			if(addList && sourceUnit != null && sourceUnit.isCompared()){
				addList = false;
			}
			if(addList){
				list.add(result);
			} else{
				set.add(key);
			}
		}
		
		// Keeps list results whose key is absent from the set, e.g. list keys A and B with set key
		// A leave only B; no compare map is passed.
		ArrayList newList = new ArrayList();
		for(int i = 0; i < list.size(); i++){		
			result = (AggCaseResult)list.get(i);			
			// The key is rebuilt with the same rules as the first loop so the two compare equal; a
			// null name becomes the empty string.
			String key = (result.getName() == null) ? "" : result.getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						String host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += (" (" + host + ")");
						}
					}
					key = sourceName + "_" + key;
				}
			}
			
			if(!set.contains(key)){
				newList.add(result);
			}
		}
		
		this.initData(model, newList, initInfo, null);
	}
	
	protected void initOldData(AggCaseTableModel model, AggCaseResultViewer.InitInfo initInfo){
		ArrayList list = new ArrayList();
		AggCaseResult result;
		// This runs the opposite way from initNewData: results feed the set until the first one
		// whose source unit is not compared, and every result from there on goes to the list; zero
		// totals are skipped in both parts.
		boolean addList = false;
		HashSet set = new HashSet();
		for(int i = 0; i < this.filtersResults.size(); i++){	
			result = (AggCaseResult)this.filtersResults.get(i);
			if(result.getTotal() == 0){
				continue;
			}
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						String host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += (" (" + host + ")");
						}
					}
				}
			}
			String name = (result.getName() == null) ? "" : result.getName();
			String key = name;
			if(sourceName != null){
				key = sourceName + "_" + key;
			}
			if(!addList && sourceUnit != null && sourceUnit.isCompared() == false){
				addList = true;
			}
			if(addList){
				list.add(result);
			} else{
				set.add(key);
			}
		}
		
		// Shows later-part results whose key never appeared in the earlier part, e.g. earlier keys
		// X and Y with later keys X and Z leave only Z; if the first nonzero result comes from a
		// non-compared unit, the set stays empty and all are shown.
		ArrayList newList = new ArrayList();
		for(int i = 0; i < list.size(); i++){	
			result = (AggCaseResult)list.get(i);
			String key = (result.getName() == null) ? "" : result.getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						String host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += (" (" + host + ")");
						}
					}
					key = sourceName + "_" + key;
				}
			}
			if(!set.contains(key)){
				newList.add(result);
			}
		}
		this.initData(model, newList, initInfo, null);
	}
	
	
	protected void initBothCompareData(AggCaseTableModel model, AggCaseResultViewer.InitInfo initInfo){
		ArrayList list = new ArrayList();
		AggCaseResult result;
		// Zero totals are kept here, because zero on both sides still counts as a match below.
		// Results before the first one from a non-compared source unit go to the list; the rest
		// are summed per key into the map.
		boolean addList = true;
		Map map = new HashMap();
		for(int i = 0; i < this.filtersResults.size(); i++){			
			result = (AggCaseResult)this.filtersResults.get(i);
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						String host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += (" (" + host + ")");
						}
					}
				}
			}
			String name = (result.getName() == null) ? "" : result.getName();
			String key = name;
			if(sourceName != null){
				key = sourceName + "_" + key;
			}
			if(addList && sourceUnit != null && sourceUnit.isCompared() == false){
				addList = false;
			}
			if(addList){
				list.add(result);
			} else{
				// Repeated keys accumulate, e.g. two results keyed "R_F" with totals 2 and 4 store
				// 6.
				Long total = (Long)map.get(key);
				if(total == null){
					total = new Long(result.getTotal());
				} else{
					total = new Long(total.longValue() + result.getTotal());
				}
				map.put(key, total);
			}
		}
		
		ArrayList newList = new ArrayList();
		for(int i = 0; i < list.size(); i++){	
			result = (AggCaseResult)list.get(i);
			String key = (result.getName() == null) ? "" : result.getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						String host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += (" (" + host + ")");
						}
					}
					key = sourceName + "_" + key;
				}
			}
			Long l = (Long)map.get(key);
			if(l != null){
				long total = result.getTotal();
				long compareTotal = l;
				// A list result is shown only when its key is in the map and both totals are zero
				// or both positive: 5 against 3 shows, while 5 against 0, 0 against 3, or a key
				// absent from the map are dropped.
				if((total == 0 && compareTotal == 0) || (total > 0 && compareTotal > 0)){
					newList.add(result);
				}
			}
		}
				
		// The map is passed as compareMap, so initData fills the previous-total column from these
		// sums when that column is enabled.
		this.initData(model, newList, initInfo, map);
	}
}
