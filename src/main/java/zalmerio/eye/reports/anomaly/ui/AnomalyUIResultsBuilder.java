/*
 * Rebuilds a tree of anomaly results from the rows of a log browsing manager's data source, then
 * attaches time unit results to its nodes. getAnomalyUIResultFromLbm reads the source page by
 * page, creates one result per row and links each row to its parent through anomalyResultsMap,
 * keyed by "type-id". The first row read becomes the root. loadTimeUnitResultsFromLbm then rereads
 * the source from the start and hangs each row's time unit result on the map entry with the same
 * key, and it does nothing until a root has been found. Both record readers parse the same
 * fourteen-column row layout.
 */
package zalmerio.eye.reports.anomaly.ui;

import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.util.Configurator;

/**
 * Builder is used to generate anomaly result objects from the log browsing
 * manager.
 */

public class AnomalyUIResultsBuilder {

	public static final String anomalyResultsLbmId = "anomalyResults";
	public static final String anomalyResultsOverTimeLbmId = "anomalyResultsOverTime";
	
	/**
	 * Number of rows requested per getNextEntries call; both loaders keep paging until a page
	 * comes back empty.
	 */
	protected static int leapSize = 1000;

	protected LogBrowsingManager lbm;

	protected AnomalyUIResultsBuilder filter;

	/**
	 * Maps "type-id" keys to built results; a later row with the same key replaces the earlier
	 * entry, and parent lookups only see rows that have already been read.
	 */
	protected HashMap anomalyResultsMap = new HashMap();

	/**
	 * Checked before each page and each row; once it is true, both loaders stop and keep what they
	 * have built so far.
	 */
	protected boolean isCancel = false;

	/**
	 * Key of the root result, taken from the first row of the first load; it stays set across
	 * later loads, so the root is never chosen again.
	 */
	String rootId = null;

	public AnomalyUIResultsBuilder() {
	}

	/**
	 * Rewinds the manager's data source at once; a failure to rewind is ignored, and both loaders
	 * rewind again before reading.
	 */
	public AnomalyUIResultsBuilder(LogBrowsingManager lbm) {
		this();
		this.lbm = lbm;
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
	}

	/**
	 * Any exception ends the reading silently, so a partial tree may be returned; with no root row
	 * the result is null.
	 */
	public AnomalyUIResult getAnomalyUIResultFromLbm() {
		if (lbm == null) {
			return null;
		}
		int i = 0;
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);

			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);

			// Only the first row of the first non-empty read picks the root; e.g. a row with type
			// "Application" and id "1" gives root key "Application-1".
			if ((rootId == null) && (model.getRowCount() > 0)) {
				Record rec = model.getRecordAt(0);
				AnomalyUIResult compResults = getAnomalyUIResultFromRecord(rec);
				if (compResults != null) {
					rootId = compResults.getType() + "-" + compResults.getId();
				}
			}
			while (!isCancel && model.getRowCount() > 0) {
				updateFromModel(model);
				i += model.getRowCount();
				model = lbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
		}
		// The root is looked up by key, so it is the last row stored under that key.
		AnomalyUIResult result = null;
		if (rootId != null) {
			result = (AnomalyUIResult) anomalyResultsMap.get(rootId);
		}
		return result;
	}

	public AnomalyUIResult getRootComputationResults() {
		AnomalyUIResult result = null;
		if (rootId != null) {
			result = (AnomalyUIResult) anomalyResultsMap.get(rootId);
		}
		return result;
	}

	public void updateFromModel(RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getAnomalyUIResultFromRecord(record);
		}
	}

	/**
	 * Columns are class name, type, id, name, parent type, parent id, steps, start, end, total,
	 * percent, delta, dim and context; numeric columns arrive as strings and are parsed, and both
	 * date columns must be non-null.
	 */
	protected AnomalyUIResult getAnomalyUIResultFromRecord(Record rec) {
		Object[] fields = rec.getAllFields();
		AnomalyUIResult result = null;
		// A row with no class name yields no result and is not added to the map.
		String cls = (String) fields[0];
		if (cls == null) {
			return null;
		}
		result = (AnomalyUIResult) Configurator.createInstance(cls);
		String type = (String) fields[1];
		String id = (String) fields[2];
		String name = (String) fields[3];
		String parentType = (String) fields[4];
		String parentId = (String) fields[5];

		String stepsStr = (String) fields[6];
		long steps = Long.parseLong(stepsStr);
		Date startTime = (Date) fields[7];
		Date endTime = (Date) fields[8];
		String totalStr = (String) fields[9];
		double total = Double.parseDouble(totalStr);
		String percentStr = (String) fields[10];
		double percent = Double.parseDouble(percentStr);
		
		String deltaStr = (String) fields[11];
		double delta = Double.parseDouble(deltaStr);

		String dim = (String) fields[12];
		// "-" marks an empty dim or context column and is stored as null.
		if ((dim != null) && dim.equals("-")) {
			dim = null;
		}
		String context = (String) fields[13];
		if ((context != null) && context.equals("-")) {
			context = null;
		}

		result.setType(type);
		result.setId(id);
		result.setName(name);

		result.setSteps(steps);
		result.setStartTime(startTime.getTime());
		result.setEndTime(endTime.getTime());
		result.setTotal(total);
		result.setPercent(percent);
		result.setDelta(delta);
		result.setDim(dim);
		result.setContext(context);
		anomalyResultsMap.put(type + "-" + id, result);

		// The parent must have been read earlier; a child row that comes before its parent is
		// stored in the map but never attached to it.
		MultiAnomalyUIResult parent = (MultiAnomalyUIResult) anomalyResultsMap
				.get(parentType + "-" + parentId);
		if ((parent != null) && (parent instanceof MultiAnomalyUIResult)) {
			parent.addMemberResult(result);
		}

		return result;
	}

	/**
	 *  create Anomaly TimeUnit Results from Lbm Object;
	 */
	
	public void loadTimeUnitResultsFromLbm() {
		// Needs rootId from an earlier getAnomalyUIResultFromLbm call on this builder; without it
		// the method returns after the first read. Exceptions end the pass silently.
		if (lbm == null) {
			return;
		}
		int i = 0;
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);

			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);

			if (rootId == null) {
				return;
			}
			while (!isCancel && model.getRowCount() > 0) {
				updateAnomalyTimeUnitResultFromModel(model);
				i += model.getRowCount();
				model = lbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * Adds time unit results from the model to the loaded anomaly results
	 * 
	 * @param model
	 */
	public void updateAnomalyTimeUnitResultFromModel(RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getAnomalyTimeUnitResultFromRecord(record);
		}
	}

	/**
	 *  builds a time unit result from record and attaches it to its anomaly result
	 * 
	 */

	protected AnomalyTimeUnitResult getAnomalyTimeUnitResultFromRecord(Record rec) {
		Object[] fields = rec.getAllFields();
		AnomalyTimeUnitResult result = null;
		String clsKey = (String) fields[0];
		if (clsKey == null) {
			return null;
		}
		// The first column may be a short key that is translated to a class name; when no
		// translation exists, the key itself is used as the class name.
		String cls = AnomalyTimeUnitResult.getClassStringFromKey(clsKey);
		if (cls == null) {
			cls = clsKey;
		}
		result = (AnomalyTimeUnitResult) Configurator.createInstance(cls);
		String type = (String) fields[1];
		String id = (String) fields[2];
		String name = (String) fields[3];
		String parentType = (String) fields[4];
		String parentId = (String) fields[5];

		String stepsStr = (String) fields[6];
		long steps = Long.parseLong(stepsStr);
		Date startTime = (Date) fields[7];
		Date endTime = (Date) fields[8];
		String totalStr = (String) fields[9];
		double total = Double.parseDouble(totalStr);
		String percentStr = (String) fields[10];
		double percent = Double.parseDouble(percentStr);
		
		String deltaStr = (String) fields[11];
		double delta = Double.parseDouble(deltaStr);

		String dim = (String) fields[12];
		if ((dim != null) && dim.equals("-")) {
			dim = null;
		}
		String context = (String) fields[13];
		if ((context != null) && context.equals("-")) {
			context = null;
		}

		result.setType(type);
		result.setId(id);
		result.setName(name);

		result.setStartTime(startTime.getTime());
		result.setEndTime(endTime.getTime());
		result.setTotal(total);
		result.setPercent(percent);
		result.setDelta(delta);
		// Over means at or above the expected level: a delta of 0 or 2.5 gives true, and -2.5
		// gives false.
		result.setOver(delta >=0);
		result.setDim(dim);
		result.setContext(context);

		// Attached by its own type and id, not its parent's, so it joins the anomaly result built
		// from the matching row; with no such result it is returned unattached.
		AnomalyUIResult parent = (AnomalyUIResult) anomalyResultsMap.get(type
				+ "-" + id);
		if (parent != null) {
			parent.addTimeUnitResult(result);
		}

		return result;

	}

	protected LogBrowsingManager getLbm() {
		return lbm;
	}

	/**
	 * Rewinds the new manager's source, just as the constructor does.
	 */
	protected void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
	}

}
