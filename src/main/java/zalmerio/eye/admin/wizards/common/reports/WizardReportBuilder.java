/*
 * Turns each report chosen in a setup wizard into copies that point at the logs the wizard
 * created, instead of the log the report was defined on. For each parent AggReport, the report's
 * case builders are initialised and the report's log ids are collected. Each created log linked to
 * those ids is then matched case by case, by filter collections and by content columns, and one
 * new report per created log is built, named and registered. The fields carry state between calls:
 * createReports or updateFromReport set currentReport and builder, and later steps read them.
 * reportGroups and the two builder maps feed saveReport(WizardInfo).
 */
package zalmerio.eye.admin.wizards.common.reports;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggCaseBuilder;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.util.XMLUtil;

public class WizardReportBuilder {

	Logger log = Logger.getLogger(WizardReportBuilder.class);
	
	/**
	 * Report being processed; set by createReports for each wizard report and by updateFromReport,
	 * and read by both saveReport methods and updateReportLbms.
	 */
	Report currentReport;

	/**
	 * Builder over currentReport; replaced on every createAggReport or updateFromReport call, so
	 * it must be set before updateReportLbms runs.
	 */
	AggReportBuilder builder;

	/**
	 * Group ids added by the two getLbmWrapper methods; saveReport(WizardInfo) builds one report
	 * for each entry.
	 */
	HashSet reportGroups;

	/**
	 * Case index as a string, mapped to a map from group id to the LbmWrapper chosen for that case
	 * and group.
	 */
	HashMap caseBuildersMap;

	/**
	 * Same layout as caseBuildersMap, for dims cases.
	 */
	HashMap dimsCaseBuildersMap;
	
	/**
	 * Only builders whose init() succeeded are kept here, so list position and case index can
	 * differ.
	 */
	ArrayList caseBuilders;
	ArrayList dimsCaseBuilders;
	
	/*
	 * - iterate wizardInfo.getWizardReports()
	 * - for each WizardReport take parent getReportId() from wizardInfo.getReports
	 * - create report for the parent and build
	 */
	public void createReports(WizardInfo wizardInfo) {
		if (wizardInfo != null) {
			HashMap wizReports = wizardInfo.getWizardReports();
			HashMap reports = wizardInfo.getReports();
			if (wizReports != null && reports != null) {
				for (Iterator it = wizReports.values().iterator(); it.hasNext();) {
					WizardReport wizReport = (WizardReport) it.next();
//					take the parent report
					currentReport = (Report) reports.get(wizReport.getReportId());
					// A report id missing from getReports gives null, which createReport skips
					// because null is not an AggReport.
					createReport(currentReport, wizardInfo);
				}
			}
		}
	}
	
	/**
	 * Prepares builder and currentReport for updateReportLbms; a report that is not an AggReport
	 * makes the cast throw ClassCastException.
	 */
	public void updateFromReport(Report report) {
		builder = new AggReportBuilder((AggReport) report);
		currentReport = report;
	}

	/**
	 * Reports of any other type are skipped without a message.
	 */
	private void createReport(Report report, WizardInfo info) {
	    if (report instanceof AggReport) {
	        createAggReport(report, info);
	    }
	}

	/**
	 * The steps run in this order because every populate step reads the lists filled by
	 * generateCaseBuilders, and matching needs all three maps. A failed save is logged rather than
	 * thrown, so createReports goes on to the next report.
	 */
	private void createAggReport(Report report, WizardInfo info) {
		builder = new AggReportBuilder((AggReport) report);
		caseBuilders = new ArrayList();
		dimsCaseBuilders = new ArrayList();
		HashSet repIds = new HashSet(); //a set of report log ids
		HashMap repIdsToLbmIds = new HashMap(); //ids of report logs + their matching logs ids
		// Report log id mapped to the list of filter case indices on that log.
		HashMap repIdsToCaseIds = new HashMap();
		HashMap repIdsToDimsCaseIds = new HashMap();
		// Created log id mapped to Object[2]: the filter CaseWrappers, then the dims CaseWrappers.
		HashMap lbmIdsToCaseIds = new HashMap();
		//init all case builders
		//generate repIds and repIdsToCaseIds
		//generate map, where key is log id, and value is the list of case indices
		//for the given log id
		
		generateCaseBuilders();
		populateRepIds(repIds);
		populateRepIdsToLbmIds(info, repIds, repIdsToLbmIds);
		populateRepIdsToCaseIds(repIdsToCaseIds, repIdsToDimsCaseIds);
		matchLbmToCases(info, repIds, repIdsToLbmIds, repIdsToCaseIds, repIdsToDimsCaseIds, lbmIdsToCaseIds);
		try {
	        saveReport(info, lbmIdsToCaseIds);
        } catch (Exception e) {
	        log.error("Failed to save report " + currentReport.getReportName(), e);
        }
	}
	
	/**
	 * Builders whose init() throws are dropped from the lists, so no later step sees those cases.
	 * Filter case failures are logged, while dims failures only print a stack trace.
	 */
	private void generateCaseBuilders() {
		for (int i = 0; i < builder.getCasesCount(); i++) {
			LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder) builder
					.getCaseBuilderAt(i);
			try {
				caseBuilder.init();
				caseBuilders.add(caseBuilder);
			} catch (Throwable t) {
				log.error("Failed to init case builder", t);
			}
		}
		for (int i = 0; i < builder.getDimsCount(); i++) {
			LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder) builder
					.getDimsBuilderAt(i);
			try {
				dimsCaseBuilder.init();
				dimsCaseBuilders.add(dimsCaseBuilder);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * The set keeps each log id once, even when several cases use the same log.
	 */
	private void populateRepIds(HashSet repIds) {
		String repId = null;
				
		if (caseBuilders.size() > 0) {
			for (int i = 0; i < caseBuilders.size(); i++) {
				LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder) caseBuilders.get(i);
				repId = caseBuilder.getLogId();
				repIds.add(repId);
			}
		}
		if (dimsCaseBuilders.size() > 0) {
			for (int i = 0; i < dimsCaseBuilders.size(); i++) {
				LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder) dimsCaseBuilders.get(i);
				repId = dimsCaseBuilder.getLogId();
				repIds.add(repId);
			}
		}
	}

	/**
	 * Report log ids with no linked created logs get no entry, and matchLbmToCases then skips
	 * them.
	 */
	private void populateRepIdsToLbmIds(WizardInfo info, HashSet repIds, HashMap repIdsToLbmIds) {
		HashSet lbmIds = null;
		
		for (Iterator repIdsIterator = repIds.iterator(); repIdsIterator.hasNext();) {
			String repId = (String) repIdsIterator.next();
			lbmIds = info.getLogIdsByRepId(repId);
			if (lbmIds != null) {
				repIdsToLbmIds.put(repId, lbmIds);
			}
        }
	}

	/**
	 * Groups case indices by their log id. For example, filter cases with indices 0 and 2 on log
	 * L1 and index 1 on L2 give {L1: [0, 2], L2: [1]}.
	 */
	private void populateRepIdsToCaseIds(HashMap repIdsToCaseIds, HashMap repIdsToDimsCaseIds) {
		ArrayList repIdCaseIds = null;
		ArrayList repIdDimsCaseIds = null;
		String repId = null;
		
		if (caseBuilders.size() > 0) {
			for (int i = 0; i < caseBuilders.size(); i++) {
				LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder) caseBuilders.get(i);
				repId = caseBuilder.getLogId();
				repIdCaseIds = (ArrayList) repIdsToCaseIds.get(repId);
				if (repIdCaseIds == null) {
					repIdCaseIds = new ArrayList();
				}
				// getIndex() is stored rather than the list position, because builders that failed
				// init are missing from the list.
				repIdCaseIds.add(new Integer(caseBuilder.getIndex()));
				repIdsToCaseIds.put(repId, repIdCaseIds);
			}
		}
		if (dimsCaseBuilders.size() > 0) {
			for (int i = 0; i < dimsCaseBuilders.size(); i++) {
				LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder) dimsCaseBuilders.get(i);
				repId = dimsCaseBuilder.getLogId();
				repIdDimsCaseIds = (ArrayList) repIdsToDimsCaseIds.get(repId);
				if (repIdDimsCaseIds == null) {
					repIdDimsCaseIds = new ArrayList();
				}
				repIdDimsCaseIds.add(new Integer(dimsCaseBuilder.getIndex()));
				repIdsToDimsCaseIds.put(repId, repIdDimsCaseIds);
			}
		}
	}

	private void matchLbmToCases(WizardInfo info, HashSet repIds, HashMap repIdsToLbmIds,
	        HashMap repIdsToCaseIds, HashMap repIdsToDimsCaseIds, HashMap lbmIdsToCaseIds) {
		DataRepository dataRepository = info.getDataRepository();
		HashMap createdLogs = info.getCreatedLogs();
		Iterator repIdsIterator = repIds.iterator();
		Iterator lbmIdsIterator = null;
		String repId = null;
		String lbmId = null;
		HashSet lbmIds = null;
		LogBrowsingManager lbm = null;
		Object[] caseIds = null;
		
		while (repIdsIterator.hasNext()) {
			repId = (String) repIdsIterator.next();
			LogBrowsingManager reportLbm = (LogBrowsingManager) 
				dataRepository.getRepositoryObjectByTypeAndId("Log", repId);
			if (reportLbm != null) {
				lbmIds = (HashSet) repIdsToLbmIds.get(repId);
				if (lbmIds != null) {
					lbmIdsIterator = lbmIds.iterator();
					while (lbmIdsIterator.hasNext()) {
						lbmId = (String) lbmIdsIterator.next();
						lbm = (LogBrowsingManager) createdLogs.get(lbmId);
						// A created log that is the report's own log is excluded, so no copy is
						// made for it.
						if (lbm != null && !lbm.getId().equals(reportLbm.getId())) {
							String groupId = info.getGroupIdByLbmId(lbm.getId());
							// Every entry holds both lists, possibly empty; saveReport reads slot
							// 0 as filter cases and slot 1 as dims cases.
							caseIds = new Object[2];
							ArrayList lbmCaseIds = new ArrayList();
							matchLbmToCasesByFilters(groupId, repId, reportLbm, lbm, repIdsToCaseIds, lbmCaseIds);
							caseIds[0] = lbmCaseIds;
							ArrayList lbmDimsCaseIds = new ArrayList();
							matchLbmToCasesByCols(groupId, repId, reportLbm, lbm, repIdsToDimsCaseIds, lbmDimsCaseIds);
							caseIds[1] = lbmDimsCaseIds;
							lbmIdsToCaseIds.put(lbmId, caseIds);
						}
					}
				}
			}
		}
	}
	
	/**
	 * For each filter case on repId, resolves the case's data filter ids in the report log, then
	 * finds a matching filter collection in the created log by comparing column attributes through
	 * both record masks. For example, if filters [f1, f2] resolve, f1 matches the created log's g7
	 * and f2 matches nothing, the wrapper carries ["g7"].
	 */
	private void matchLbmToCasesByFilters(String groupId, String repId, LogBrowsingManager reportLbm, 
	        LogBrowsingManager lbm, HashMap repIdsToCaseIds, ArrayList lbmCaseIds) {
		ArrayList repIdCaseIds = null;
		FilterManager reportLogfilterMgr = reportLbm.getFilterManager();
		RecordMask reportLbmRm = reportLbm.getRecordMask();
		List foundFcs = new LinkedList();
		boolean atLeastOneFcFound = false;
		
		repIdCaseIds = (ArrayList) repIdsToCaseIds.get(repId);
		if (repIdCaseIds != null) {
			for (int i = 0; i < repIdCaseIds.size(); i++) {
				int caseIndex = ((Integer) repIdCaseIds.get(i)).intValue();
				atLeastOneFcFound = false;
				// Reset for each case, so filter ids found for one case never carry over to the
				// next.
				foundFcs = new LinkedList();
				LogAggCaseBuilder caseBuilder = getAggCaseBuilderByIndex(caseIndex);
				if (caseBuilder != null) {
					String[] dataFilters = caseBuilder.getDataFilters();
					if (dataFilters != null) {
						for (int j = 0; j < dataFilters.length; j++) {
							// Filter ids unknown to the report log's filter manager are skipped
							// without a message.
							FilterCollection reportLbmFc = reportLogfilterMgr.getFilterCollectionById(dataFilters[j]);
							if (reportLbmFc != null) {
								FilterManager fMgr = lbm.getFilterManager();
								RecordMask rm = lbm.getRecordMask();
								List fcs = fMgr.getFilterCollections();
								boolean fcFound = false;
								for (int k = 0; k < fcs.size(); k++) {
									FilterCollection fc = (FilterCollection) fcs.get(k);
									if (fc != null) {
										// The first matching collection wins because of the break,
										// so each report filter contributes at most one id.
										boolean matched = fc.compareByColAttributes(reportLbmFc, rm, reportLbmRm);
										if (matched) {
											fcFound = true;
											atLeastOneFcFound = true;
											foundFcs.add(fc.getId());
											break;
										}
									}
								}
								if (!fcFound && log.isDebugEnabled()) {
									log.debug("No filter collection was found for " + reportLbmFc.getName());
								}
							}
						}
						// atLeastOneFcFound is reset for each case, so one wrapper is added per
						// case that has at least one matching filter collection.
						if (atLeastOneFcFound) {
							String[] foundFcIds = (String[]) foundFcs.toArray(new String[foundFcs.size()]);
							CaseWrapper caseWrapper = new CaseWrapper(caseIndex, null, foundFcIds, groupId);
							lbmCaseIds.add(caseWrapper);
						}
					}
				}
			}
		}
	}
	
	/**
	 * For each dims case on repId, maps every content column of the report log to the position of
	 * a column with the same type and name in the created log. For example, content columns [3,
	 * 5], where report column 3 matches created column 0 and column 5 matches created column 4,
	 * give logCols [0, 4].
	 */
	private void matchLbmToCasesByCols(String groupId, String repId, LogBrowsingManager reportLbm,
	        LogBrowsingManager lbm, HashMap repIdsToDimsCaseIds, ArrayList lbmDimsCaseIds) {
		ArrayList repIdDimsCaseIds = null;
		RecordMask reportLbmRm = reportLbm.getRecordMask();
		MaskColumn reportLbmCol = null;
		
		repIdDimsCaseIds = (ArrayList) repIdsToDimsCaseIds.get(repId);
		if (repIdDimsCaseIds != null) {
			for (int i = 0; i < repIdDimsCaseIds.size(); i++) {
				int caseIndex = ((Integer) repIdDimsCaseIds.get(i)).intValue();
				LogDimsAggCaseBuilder dimsCaseBuilder = getDimsAggCaseBuilderByIndex(caseIndex);
				if (dimsCaseBuilder != null) {
					int[] contentCols = dimsCaseBuilder.getContentCols();
					if (contentCols != null) {
						int[] logCols = new int[contentCols.length];
						boolean colsMatched = false;
						for (int j = 0; j < contentCols.length; j++) {
							boolean colFound = false;
							// Columns the report mask cannot resolve are passed over, leaving
							// logCols[j] at 0. If none resolve, colsMatched stays false and no
							// wrapper is added.
							reportLbmCol = reportLbmRm.getMaskColumn(contentCols[j]);
							if (reportLbmCol != null) {
								RecordMask rm = lbm.getRecordMask();
								for (int k = 0; k < rm.getCulomnsNumber(); k++) {
									if (MaskColumn.compareByTypeAndName(rm.getMaskColumn(k), reportLbmCol)) {
										colFound = true;
										logCols[j] = k;
										break;
									}
								}
								// A single unmatched column stops the scan and the case is left
								// out for this log.
								if (!colFound) {
									colsMatched = false;
									break;
								}
								// Set after each found column, so it ends true only when every
								// resolved column matched.
								colsMatched = true;
							}
						}
						// One wrapper is added per case once its columns are matched.
						if (colsMatched) {
							CaseWrapper caseWrapper = new CaseWrapper(caseIndex, logCols, null, groupId);
							lbmDimsCaseIds.add(caseWrapper);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds one AggReport per created log from the parent's configuration. It keeps only the
	 * cases matched for that log, points them at the log, names the report, registers it with the
	 * ReportsManager and links it to the wizard's metadata.
	 */
	private boolean saveReport(WizardInfo info, HashMap lbmIdsToCaseIds) 
				throws Exception {
		if (currentReport == null) {
			return false;
		}
		// Falls back to a fresh XML document when the report has none, so that getConfiguration
		// has a document to build its element in.
		Document doc = currentReport.getDoc() == null ? XMLUtil.buildXml()
				: currentReport.getDoc();
		Element reportElement = currentReport.getConfiguration(doc);
		ReportsManager reportMgr = ReportsManager.getInstance();
		HashMap createdLogs = info.getCreatedLogs();
		String groupId = null;
		Set lbmIds = lbmIdsToCaseIds.keySet();
		Iterator lbmIdsIterator = lbmIds.iterator();
		while (lbmIdsIterator.hasNext()) {
			String lbmId = (String) lbmIdsIterator.next();
			LogBrowsingManager lbm = (LogBrowsingManager) createdLogs.get(lbmId);
			if (lbm != null) {
				Object[] caseIds = (Object[]) lbmIdsToCaseIds.get(lbmId);
				if (caseIds.length > 0) {
					ArrayList lbmCaseIds = (ArrayList) caseIds[0];
					ArrayList lbmDimsCaseIds = (ArrayList) caseIds[1];
					if (lbmCaseIds != null && lbmDimsCaseIds != null) {
						Report report = new AggReport();
						// Every per-log report starts from the same configuration element taken
						// from currentReport.
						report.setConfiguration(reportElement);
						AggReportBuilder builder = new AggReportBuilder((AggReport) report);
						HashSet activeCaseIndices = new HashSet();
						for (int i = 0; i < lbmCaseIds.size(); i++) {
							CaseWrapper caseWrapper = (CaseWrapper) lbmCaseIds.get(i);
							// Stored as strings because the removal loops below test each position
							// with Integer.toString.
							activeCaseIndices.add(Integer.toString(caseWrapper.caseIndex));
							LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder) 
								builder.getReportTypeBuilderAt(caseWrapper.caseIndex);
							try {
								caseBuilder.init();
							} catch (Throwable t) {
								t.printStackTrace();
							}
							// The case is moved to the created log in both the builder and its
							// aggregation conf, with the matched filter collection ids in place of
							// the report's own filters.
							caseBuilder.setLogId(lbmId);
							String[] dataFilters = caseWrapper.dataFilters;
							LogAggregationConf conf = caseBuilder.getAggConf();
							conf.setLogId(lbmId);
							caseBuilder.setAggConf(conf);
							caseBuilder.setDataFilters(dataFilters);
						}
						HashSet activeDimsCaseIndices = new HashSet();
						for (int i = 0; i < lbmDimsCaseIds.size(); i++) {
							CaseWrapper caseWrapper = (CaseWrapper) lbmDimsCaseIds.get(i);
							activeDimsCaseIndices.add(Integer.toString(caseWrapper.caseIndex));
							LogDimsAggCaseBuilder dimsCaseBuilder = 
								(LogDimsAggCaseBuilder) builder.getReportTypeBuilderAt(caseWrapper.caseIndex);
							try {
								dimsCaseBuilder.init();
							} catch (Throwable t) {
								t.printStackTrace();
							}
							dimsCaseBuilder.setLogId(lbmId);
							String[] dataFilters = caseWrapper.dataFilters;
							int[] contentCols = caseWrapper.cols;
							LogAggregationConf conf = dimsCaseBuilder.getAggConf();
							conf.setLogId(lbmId);
							dimsCaseBuilder.setAggConf(conf);
							dimsCaseBuilder.setDataFilters(dataFilters);
							dimsCaseBuilder.setContentCols(contentCols);
							// The aggregation conf receives the same matched column positions as
							// the builder.
							conf.setContentIndexToAgg(contentCols);
						}
						// Dims cases with no wrapper for this log are dropped. For example, three
						// dims with active set {"1"} remove position 2 and then 0, leaving one
						// dims case.
						int dimCasesCount = builder.getDimsCount();
						for (int i = dimCasesCount - 1; i >= 0; i--) {
							if (!activeDimsCaseIndices.contains(Integer.toString(i))) {
								builder.removeDimAt(i);
							}
						}
						// The removal loop walks downward over the count read before any removal, so
						// removing a case never shifts the positions still to be checked. Cases are
						// removed after the dims builders were looked up by their report type index,
						// as a removal renumbers the report types.
						int casesCount = builder.getCasesCount();
						for (int i = casesCount - 1; i >= 0; i--) {
							if (!activeCaseIndices.contains(Integer.toString(i))) {
								builder.removeCaseAt(i);
							}
						}
						Report rep = builder.buildReport();
						MetaData metaData = null;
						if (info != null) {
							metaData = info.getMetaData();
							// The name is built only when info is present; see getReportName for
							// the format.
							String reportName = getReportName(lbmId, lbm.getName(), 
									metaData, rep.getReportName());
							rep.setReportName(reportName);
						}
						// Registered under the parent's template id with the wizard user's
						// context.
						reportMgr.addNewReport(rep.getTemplateId(), rep, info.getUserContext());
						if (metaData != null) {
							MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
							// Links the new report to the wizard's metadata record, so a report is
							// only linked when metadata exists.
							mdMgr.addXplgObjMetaData("Report", rep.getId(), metaData.getId(), true);
						}
					}
				}
			}
        }
		return true;
	}

	/**
	 * Builds "module > ... > log > report" by walking parent modules of the log upward. The walk
	 * stops at no parent, at the module with id "rootModule", or at the module named like the
	 * metadata. For example, metadata host "h1" and name "h1 web" give "web"; a log "access" under
	 * "Apache" under "web" with report "Errors" gives "Apache > access > Errors". Without metadata
	 * the given name is returned unchanged.
	 */
	private String getReportName(String lbmId, String logName, 
			MetaData metaData, String name) {
		String DEFAULT_REPORT_NAME = null;
		StringBuffer reportName = null;
		if (metaData != null) {
			DEFAULT_REPORT_NAME = metaData.getHost() + " " + name;
			String metaDataName = metaData.getName();
			String metaDataHost = metaData.getHost();
			if (metaDataName != null && metaDataHost != null 
					&& metaDataName.startsWith(metaDataHost)) {
				// Removes the host prefix and the one character after it; "h1 web" has length 6,
				// the host has length 2, and substring(3, 6) is "web".
				metaDataName = metaDataName.substring(
						metaDataHost.length() + 1, 
						metaDataName.length()).trim();
			}
			try {
				reportName = new StringBuffer();
				zalmerio.eye.Module module = SiteManagment.getInstance().getParentModule(lbmId);
				while (module != null && !module.getId().equals("rootModule") 
						&& !module.getName().equals(metaDataName)) {
					reportName.insert(0, module.getName() + " > ");
					module = SiteManagment.getInstance().getParentModule(module.getId());
				}
				reportName.append(logName);
				reportName.append(" > ");
				reportName.append(name);
            } catch (IOException e) {
    			// If the module lookup fails with IOException, the name falls back to "host name".
    			reportName = new StringBuffer(DEFAULT_REPORT_NAME);
            }
		}
		return reportName != null ? reportName.toString() : name;
	}

	/**
	 * Scans caseBuilders and stops at the first builder whose case index equals the argument; an
	 * empty list gives null.
	 */
	private LogAggCaseBuilder getAggCaseBuilderByIndex(int index) {
		LogAggCaseBuilder caseBuilder = null;
		for (int i = 0; i < caseBuilders.size(); i++) {
			caseBuilder = (LogAggCaseBuilder) caseBuilders.get(i);
			if (caseBuilder.getIndex() == index) {
				break;
			}
		}
		return caseBuilder;
	}

	/**
	 * Same scan as getAggCaseBuilderByIndex, over dimsCaseBuilders.
	 */
	private LogDimsAggCaseBuilder getDimsAggCaseBuilderByIndex(int index) {
		LogDimsAggCaseBuilder dimsCaseBuilder = null;
		for (int i = 0; i < dimsCaseBuilders.size(); i++) {
			dimsCaseBuilder = (LogDimsAggCaseBuilder) dimsCaseBuilders.get(i);
			if (dimsCaseBuilder.getIndex() == index) {
				break;
			}
		}
		return dimsCaseBuilder;
	}

	/**
	 * Builds one report per group id in reportGroups from the parent's configuration. Each case
	 * keeps only the LbmWrapper registered for that group in caseBuildersMap or
	 * dimsCaseBuildersMap, and cases without one are removed.
	 */
	boolean saveReport(WizardInfo info) throws Exception {
		if (currentReport == null) {
			return false;
		}
		Document doc = currentReport.getDoc() == null ? XMLUtil.buildXml()
				: currentReport.getDoc();
		Element reportElement = currentReport.getConfiguration(doc);
		String groupId = null;
		for (Iterator it = reportGroups.iterator(); it.hasNext();) {
			Report report = new AggReport();
			report.setConfiguration(reportElement);
			AggReportBuilder builder = new AggReportBuilder((AggReport) report);
			groupId = (String) it.next();
			List casesToRemove = new LinkedList();
			List dimsCasesToRemove = new LinkedList();
			for (int i = 0; i < builder.getCasesCount(); i++) {
				LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder) builder
						.getCaseBuilderAt(i);
				try {
					caseBuilder.init();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// The lookup key is the case index as a string, the same key the getLbmWrapper
				// methods use.
				String caseIndex = String.valueOf(caseBuilder.getIndex());
				HashMap lbmWrappers = (HashMap) caseBuildersMap.get(caseIndex);
				if (lbmWrappers == null) {
					// The list position i is recorded here, since removeCaseAt works by position.
					casesToRemove.add(String.valueOf(i));
				} else {
					LbmWrapper lbmWrapper = (LbmWrapper) lbmWrappers.get(groupId);
					if (lbmWrapper == null) {
						casesToRemove.add(String.valueOf(i));
					} else {
						LogBrowsingManager lbm = lbmWrapper.lbm;
						String[] dataFilters = lbmWrapper.dataFilters;
						caseBuilder.setLogId(lbm.getId());
						LogAggregationConf conf = caseBuilder.getAggConf();
						conf.setLogId(caseBuilder.getLogId());
						caseBuilder.setAggConf(conf);
						caseBuilder.setDataFilters(dataFilters);
					}
				}
			}
			// The indices were collected in ascending order before any removal, so they are
			// removed from the last one back and shifting never affects the entries still left.
			for (int i = casesToRemove.size() - 1; i >= 0; i--) {
				int index = Integer.parseInt((String) casesToRemove.get(i));
				builder.removeCaseAt(index);
			}
			//end of working with data filter aggregation
			for (int i = 0; i < builder.getDimsCount(); i++) {
				LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder) builder
						.getDimsBuilderAt(i);
				try {
					dimsCaseBuilder.init();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				String dimsCaseIndex = String.valueOf(dimsCaseBuilder
						.getIndex());
				HashMap lbmWrappers = (HashMap) dimsCaseBuildersMap
						.get(dimsCaseIndex);
				if (lbmWrappers == null) {
					dimsCasesToRemove.add(String.valueOf(i));
				} else {
					LbmWrapper lbmWrapper = (LbmWrapper) lbmWrappers
							.get(groupId);
					if (lbmWrapper == null) {
						dimsCasesToRemove.add(String.valueOf(i));
					} else {
						LogBrowsingManager lbm = lbmWrapper.lbm;
						dimsCaseBuilder.setLogId(lbm.getId());
						String[] dataFilters = lbmWrapper.dataFilters;
						int[] contentCols = lbmWrapper.cols;
						LogAggregationConf conf = dimsCaseBuilder.getAggConf();
						conf.setLogId(dimsCaseBuilder.getLogId());
						dimsCaseBuilder.setAggConf(conf);
						dimsCaseBuilder.setDataFilters(dataFilters);
						dimsCaseBuilder.setContentCols(contentCols);
						conf.setContentIndexToAgg(contentCols);
					}
				}
			}
			// Removed from the last position back, as with the filter cases above.
			for (int i = dimsCasesToRemove.size() - 1; i >= 0; i--) {
				int index = Integer.parseInt((String) dimsCasesToRemove.get(i));
				builder.removeDimAt(index);
			}
			ReportsManager reportMgr = ReportsManager.getInstance();
			Report rep = builder.buildReport();
			MetaData metaData = null;
			if (info != null) {
				metaData = info.getMetaData();
				if (metaData != null) {
					// Here the name is only prefixed with the metadata host and a space.
					rep.setReportName(metaData.getHost() + " " + rep.getReportName());
				}
			}
			// Registered with a null user context, unlike saveReport(WizardInfo, HashMap).
			reportMgr.addNewReport(rep.getTemplateId(), rep, null);
			if (metaData != null) {
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Report", rep.getId(), metaData.getId(), true);
			}
		}
		return true;
	}

	/**
	 * For each created log linked to repId, other than the report's own log, maps the report
	 * columns in cols to positions in that log by type and name. A wrapper is registered under
	 * buildersMap and reportGroups as soon as a column matches, and the loop stops at the first
	 * column that does not match. Returns null when an argument is null or no logs are linked.
	 */
	private HashMap getLbmWrapperByLbmAndCols(HashMap buildersMap,
			AggCaseBuilder caseBuilder, LogBrowsingManager reportLbm,
			int[] cols, WizardInfo info, String repId) {
		if (reportLbm != null && cols != null && info != null && repId != null) {
			HashSet lbmIds = info.getLogIdsByRepId(repId);
			if (lbmIds != null && lbmIds.size() != 0) {
				HashMap result = new HashMap();
				RecordMask reportLbmRm = reportLbm.getRecordMask();
				MaskColumn reportLbmCol = null;
				HashMap createdLogs = info.getCreatedLogs();
				for (Iterator it = lbmIds.iterator(); it.hasNext();) {
					String lbmId = (String) it.next();
					LogBrowsingManager lbm = (LogBrowsingManager) 
							createdLogs.get(lbmId);
					if (lbm != null && !lbm.getId().equals(reportLbm.getId())) {
						String groupId = info.getGroupIdByLbmId(lbm.getId());
						int[] logCols = new int[cols.length];
						for (int i = 0; i < cols.length; i++) {
							boolean colFound = false;
							// Columns the report mask cannot resolve are passed over, leaving that
							// slot of logCols at 0.
							reportLbmCol = reportLbmRm.getMaskColumn(cols[i]);
							if (reportLbmCol != null) {
								RecordMask rm = lbm.getRecordMask();
								for (int j = 0; j < rm.getCulomnsNumber(); j++) {
									if (MaskColumn.compareByTypeAndName(
											rm.getMaskColumn(j),
											reportLbmCol)) {
										colFound = true;
										logCols[i] = j;
										break;
									}
								}
								if (!colFound) {
									break;
								}
								// Every wrapper for this log shares the same logCols array, so it
								// keeps filling as later columns match.
								LbmWrapper lbmWrapper = new LbmWrapper(lbm,
										logCols, null);
								lbmWrapper.groupId = groupId;
								reportGroups.add(groupId);
								String caseIndex = String.valueOf(caseBuilder
										.getIndex());
								HashMap wrappers = (HashMap) buildersMap
										.get(caseIndex);
								if (wrappers == null) {
									wrappers = new HashMap();
									buildersMap.put(caseIndex, wrappers);
								}
								LbmWrapper wr = (LbmWrapper) wrappers
										.get(groupId);
								if (wr != null) {
									// The new wrapper takes the data filters of a wrapper already
									// stored for the group, because it has none of its own.
									addToWrapper(lbmWrapper, wr);
								}
								wrappers.put(groupId, lbmWrapper);
								// Here the result maps the group id to the whole wrappers map for
								// the case, while the filter version maps it to the single
								// wrapper.
								result.put(groupId, wrappers);
							}
						}
					}
				}
				return result;
			}
			return null;
		}
		return null;
	}

	/**
	 * For each created log linked to repId, other than the report's own log, finds a matching
	 * filter collection for every report filter id, as matchLbmToCasesByFilters does. It registers
	 * one wrapper per log that matched at least one filter. Returns null when an argument is null
	 * or no logs are linked.
	 */
	private HashMap getLbmWrapperByLbmAndFilters(HashMap buildersMap,
			AggCaseBuilder caseBuilder, LogBrowsingManager reportLbm,
			String[] dataFilters, WizardInfo info, String repId) {
		if (reportLbm != null && dataFilters != null && info != null
				&& repId != null) {
			HashSet lbmIds = info.getLogIdsByRepId(repId);
			if (lbmIds != null && lbmIds.size() != 0) {
				HashMap result = new HashMap();
				FilterManager reportLogfilterMgr = reportLbm.getFilterManager();
				RecordMask reportLbmRm = reportLbm.getRecordMask();
				HashMap createdLogs = info.getCreatedLogs();
				for (Iterator it = lbmIds.iterator(); it.hasNext();) {
					String lbmId = (String) it.next();
					LogBrowsingManager lbm = (LogBrowsingManager) 
							createdLogs.get(lbmId);
					if (lbm != null && !lbm.getId().equals(reportLbm.getId())) {
						String groupId = info.getGroupIdByLbmId(lbm.getId());
						boolean atLeastOneFcFound = false;
						List foundFcs = new LinkedList();
						for (int i = 0; i < dataFilters.length; i++) {
							FilterCollection reportLbmFc = reportLogfilterMgr
									.getFilterCollectionById(dataFilters[i]);
							if (reportLbmFc != null) {
								FilterManager fMgr = lbm.getFilterManager();
								RecordMask rm = lbm.getRecordMask();
								List fcs = fMgr.getFilterCollections();
								boolean fcFound = false;
								for (int j = 0; j < fcs.size(); j++) {
									FilterCollection fc = (FilterCollection) fcs
											.get(j);
									if (fc != null) {
										boolean matched = fc
												.compareByColAttributes(
														reportLbmFc, rm,
														reportLbmRm);
										if (matched) {
											fcFound = true;
											atLeastOneFcFound = true;
											foundFcs.add(fc.getId());
											break;
										}
									}
								}
								if (!fcFound && log.isDebugEnabled()) {
									log.debug("No filter collection was found for "
											+ reportLbmFc.getName());
								}
							}
						}
						if (atLeastOneFcFound) {
							String[] foundFcIds = (String[]) foundFcs
									.toArray(new String[foundFcs.size()]);
							LbmWrapper lbmWrapper = new LbmWrapper(lbm, null,
									foundFcIds);
							lbmWrapper.groupId = groupId;
							reportGroups.add(groupId);
							String caseIndex = String.valueOf(caseBuilder
									.getIndex());
							HashMap wrappers = (HashMap) buildersMap
									.get(caseIndex);
							if (wrappers == null) {
								wrappers = new HashMap();
								buildersMap.put(caseIndex, wrappers);
							}
							// A wrapper already stored for the same case and group is replaced,
							// and its columns are not carried over.
							wrappers.put(groupId, lbmWrapper);
							result.put(groupId, lbmWrapper);
						}
					}
				}
				return result;
			}
			return null;
		}
		return null;
	}

	/**
	 * Needs updateFromReport first, since it reads builder. Each case whose log id is a key in the
	 * map is moved to the mapped id, while the rest keep their log. Returns the rebuilt report, or
	 * null when no report is set or the map is null.
	 */
	public Report updateReportLbms(HashMap lbmsToRepLbmsMap) {
		if (currentReport != null && lbmsToRepLbmsMap != null) {
			for (int i = 0; i < builder.getCasesCount(); i++) {
				LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder) builder
						.getCaseBuilderAt(i);
				try {
					caseBuilder.init();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// The case's current log id is the lookup key, so the map runs from an existing
				// log id to its replacement.
				String lbmId = (String) lbmsToRepLbmsMap.get(caseBuilder.getLogId());
				if (lbmId != null) {
					caseBuilder.setLogId(lbmId);
					LogAggregationConf conf = caseBuilder.getAggConf();
					conf.setLogId(caseBuilder.getLogId());
				}
			}
			for (int i = 0; i < builder.getDimsCount(); i++) {
				LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder) builder
						.getDimsBuilderAt(i);
				try {
					dimsCaseBuilder.init();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				String lbmId = (String) lbmsToRepLbmsMap.get(dimsCaseBuilder.getLogId());
				if (lbmId != null) {
					dimsCaseBuilder.setLogId(lbmId);
					LogAggregationConf conf = dimsCaseBuilder.getAggConf();
					conf.setLogId(dimsCaseBuilder.getLogId());
				}
			}
			return builder.buildReport();
		}
		return null;
	}

	/**
	 * A created log paired with the column positions or filter collection ids matched for one
	 * case, plus the group the log belongs to.
	 */
	class LbmWrapper {
		LogBrowsingManager lbm;
		int[] cols = null;
		String[] dataFilters = null;
		String groupId = null;

		LbmWrapper(LogBrowsingManager lbm, int[] cols, String[] dataFilters) {
			this.lbm = lbm;
			this.cols = cols;
			this.dataFilters = dataFilters;
		}
	}
	
	/**
	 * A case index paired with its matched column positions (dims cases) or its filter collection
	 * ids (filter cases), plus the group of the created log.
	 */
	class CaseWrapper {
		int caseIndex;
		int[] cols = null;
		String[] dataFilters = null;
		String groupId = null;

		CaseWrapper(int caseIndex, int[] cols, String[] dataFilters, String groupId) {
			this.caseIndex = caseIndex;
			this.cols = cols;
			this.dataFilters = dataFilters;
			this.groupId = groupId;
		}
	}

	/**
	 * Fills only the null fields of w1 from w2, so values already in w1 win. For example, w1 with
	 * cols and no filters, merged with w2 holding filters, ends with both.
	 */
	private void addToWrapper(LbmWrapper w1, LbmWrapper w2) {
		if (w1 == null || w2 == null) {
			return;
		}
		if (w1.cols == null) {
			w1.cols = w2.cols;
		}
		if (w1.dataFilters == null) {
			w1.dataFilters = w2.dataFilters;
		}
	}
}
