/*
 * Turns a merged log whose source logs all read the same directory and file pattern into one
 * single log browser that parses that file with every source log's pattern. updateBuilder loads
 * the merged manager and collects each source log's patterns into this builder. It then builds the
 * plain log browser through the superclass and rewrites the merged column mapping so that it
 * refers to patterns numbered pattern_0, pattern_1 and so on across all logs, instead of log ids.
 */
package zalmerio.eye.admin.builders;

import java.util.HashMap;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeBrowsingInfo;
import zalmerio.eye.merge.MergedLogBrowserManager;

public class MultiPatternCoverterBuilder extends SimpleLogBrowserBuilder {

	protected String mergeLogId = null;
	
	public String getMergeLogId() {
		return mergeLogId;
	}

	public void setMergeLogId(String mergeLogId) {
		this.mergeLogId = mergeLogId;
	}
	
	/**
	 * Assumes the log's data builder is a DefaultLinearDataBuilder whose record builder is a
	 * LogRecordBuilder; any other setup fails with ClassCastException.
	 */
	protected LogRecordBuilder getLogBuilder(LogBrowsingManager log) {
		return (LogRecordBuilder) ((DefaultLinearDataBuilder)log.getDefaultLinearDataBuilder()).
		   getLinearRecordsBuilder().getLinearRecordBuilder();
		
	}
	
	public void updateBuilder() throws ZalmerioBuilderException {
		MergedLogBrowserManager lbm;
		// Any failure while loading the merged log, including it not being a
		// MergedLogBrowserManager, is reported as a ZalmerioBuilderException.
		try {
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			lbmRequest.setLbmId(mergeLogId);
			lbm = (MergedLogBrowserManager)SiteManagment.getInstance().getLogBrowserManager(mergeLogId, lbmRequest);
		} catch (Exception e) {
			throw new ZalmerioBuilderException("Failed to load merge log");
		}
		
		
		MergeBrowsingInfo mergeInfo = lbm.getMergeBrowserInfo();
		HashMap logsToPatterns = new HashMap();
		String dirPattern = null;
		String filePattern = null;
		LogBrowsingManager[] logs = mergeInfo.getLogBrowsingManagers();
		int[] patternsCount = new int[logs.length];
		for (int i = 0; i < logs.length; i++) {
			// Only the first log's directory and first file pattern are compared against the
			// others; a null value from the first log skips that comparison.
			if (i==0) {
				dirPattern = LogAdminHelper.getLogDirectory(logs[i]);
				filePattern = (String)LogAdminHelper.getLogFilesPattern(logs[i]).get(0);
			} else if ((dirPattern!=null && !dirPattern.equals(LogAdminHelper.getLogDirectory(logs[i]))) || 
					(filePattern!=null && !filePattern.equals((String)LogAdminHelper.getLogFilesPattern(logs[i]).get(0)))) {
				throw new ZalmerioBuilderException("Logs are not use the same file");
			}
			// A log may add several patterns, so the count is the growth of the pattern list,
			// which createIndexing uses to number patterns.
			int lastCount = getPatternCount();
			addRecordPattern(LogAdminHelper.getZalmerioPattern(logs[i]));
			patternsCount[i] = getPatternCount() - lastCount;
			logsToPatterns.put(logs[i].getId(), "pattern_" + i);
		}
		
		setLogsDirectory(dirPattern);
		setLogsFileNamePattern(filePattern);
		
		super.updateBuilder();
		MergeIndexing indexing = createIndexing(MergeAdminHelper.getMergeIndexing(lbm), 
				logs,
			    patternsCount);
		
		
		getLogBuilder(logBrowser).setMergeColumns(indexing);
		
		logBrowser.setRecordMask(lbm.getRecordMask());
		
		initCustomizationManager(logBrowser,
				logBrowser.getRecordMask().getCulomnsNumber());
	}
	
	/**
	 * Pattern numbers are offset by the counts of earlier logs: if log A added 2 patterns and log
	 * B 1, A's own pattern_0 and pattern_1 stay as they are and B's column maps to pattern_2. When
	 * a log has no merge indexing of its own, its mapped column index goes straight to its first
	 * pattern number.
	 */
	protected MergeIndexing createIndexing(MergeIndexing mergeIndexing, LogBrowsingManager[] logs, int[] patternsCount) {
		String[] ids = new String[logs.length];
		MergeIndexing[] logsIndexing = new MergeIndexing[logs.length];
		for (int i = 0; i < logsIndexing.length; i++) {
			ids[i] = logs[i].getId();
			logsIndexing[i] = getLogBuilder(logs[i]).getMergeIndexing();
		}
		
		MergeIndexing newIndexing = new MergeIndexing();
		MergeDescriptor[] descriptors = new MergeDescriptor[mergeIndexing.getDescriptorCount()];
		for (int i=0; i<mergeIndexing.getDescriptorCount(); i++) {
			MergeDescriptor mergeDesc = mergeIndexing.getDescriptorAt(i);
			descriptors[i] = new MergeDescriptor();
			int totalPatterns = 0;
			for (int j=0; j<logs.length; j++) {
			
				int index = mergeDesc.getIndexForLog(ids[j]);
				if (index >= 0) {
					if (logsIndexing[j] != null) {
						MergeDescriptor logDesc = logsIndexing[j].getDescriptorAt(index);
						for (int k=0; k<patternsCount[j]; k++) {
							int logIndex = logDesc.getIndexForLog("pattern_" + k);
							if (logIndex >= 0) {
								descriptors[i].setLogMappingToRecord("pattern_"+(totalPatterns+k), logIndex);
							}
						}
						
					} else {
						descriptors[i].setLogMappingToRecord("pattern_"+totalPatterns, index);
					}
				}
				totalPatterns+=patternsCount[j];
			}
			
		}
		newIndexing.setDescriptors(descriptors);
		
		return newIndexing;
	}
}
