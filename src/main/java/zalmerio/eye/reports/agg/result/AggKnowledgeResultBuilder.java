/*
 * Loads knowledge results and their time-frame counts from two log browsing managers, reading each
 * in pages of leapSize records until a page comes back empty or isCancel is set.
 * getAggKnowledgeResultsFromLbm parses the first field of every results record into a
 * KnowledgeResult stored by key. loadTimeKnowledgeResultsFromLbm then joins each time-frame record
 * to those results by key and to a parent from aggAllKnowledgeResultsMap by id, grouping rows into
 * AggTimeKnowledgeResult buckets.
 */
package zalmerio.eye.reports.agg.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.util.Configurator;

public class AggKnowledgeResultBuilder {

	public static final String aggKnowledgeResultsLbmId = "aggKnowledgeResults";

	public static final String aggKnowledgeTimeFramesLbmId = "aggKnowledgeTimeFrames";

	protected LogBrowsingManager lbm;

	protected LogBrowsingManager resultsLbm;

	/**
	 * Knowledge results by key, null until first loaded or set; loadTimeKnowledgeResultsFromLbm
	 * uses that null to decide whether to load them.
	 */
	protected HashMap aggKnowledgeResultsMap = null;

	/**
	 * Parent aggregates by id, looked up for each time-frame record; this class only fills it
	 * through its setter or the returned map, so an empty map leaves every row without a parent.
	 */
	protected HashMap aggAllKnowledgeResultsMap = new HashMap();

	/**
	 * Time buckets by composite id, kept across calls so rows with the same id keep adding to one
	 * bucket.
	 */
	protected HashMap aggTimeKnowledgeResultsMap = new HashMap();

	protected boolean isCancel = false;

	protected static final int leapSize = 100;

	protected String defaultFrameKey;

	public AggKnowledgeResultBuilder() {
	}

	/**
	 * Rewinds both sources; any exception, including one from a null manager, is ignored.
	 */
	public AggKnowledgeResultBuilder(LogBrowsingManager lbm, LogBrowsingManager resultsLbm) {
		this();
		this.lbm = lbm;
		this.resultsLbm = resultsLbm;
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			this.resultsLbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
	}


	public HashMap getAggKnowledgeResultsFromLbm() {
		if (resultsLbm == null)
			return null;
		// A new map on each call, so results from an earlier load are dropped rather than merged.
		aggKnowledgeResultsMap = new HashMap();
		try {
			resultsLbm.getLinearDataBuilder().getLinearDataSource().update();
			resultsLbm.getLinearDataBuilder().getLinearDataSource().goStart();
			resultsLbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);

			RecordsMaskTableModel model = resultsLbm.getNextEntries(leapSize);
			int i = 0;
			while (!isCancel && model.getRowCount() > 0) {
				updateFromModel(model);
				i += model.getRowCount();
				model = resultsLbm.getNextEntries(leapSize);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return this.aggKnowledgeResultsMap;
	}

	public void updateFromModel(RecordsMaskTableModel model) {
		LogRecord record;
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			record = (LogRecord) model.getRecordAt(i);
			getAggKnowledgeResultFromRecord(record);
		}
	}

	protected KnowledgeResult getAggKnowledgeResultFromRecord(zalmerio.eye.data.Record rec) {
		Object[] fields = rec.getAllFields();
		KnowledgeResult result = null;
		String str = (String) fields[0];
		if (str == null)
			return null;
		str = str.trim();
		// String.split drops trailing empty parts, so fewer than ten parts throws
		// ArrayIndexOutOfBoundsException to the caller, which in getAggKnowledgeResultsFromLbm
		// ends the load.
		String[] args = str.split("\\*;\\*");
		int i=0;
		String cls = args[i++].trim();
		if (cls == null)
			return null;
		// "default" in any case gives a plain KnowledgeResult; any other value is a class name for
		// Configurator, and a null instance skips the record.
		if (cls.equalsIgnoreCase("default"))
			result = new KnowledgeResult();
		else
			result = (KnowledgeResult) Configurator.createInstance(cls);
		if (result == null)
			return null;

		String key = args[i++].trim();
		String type = args[i++].trim();
		String name = args[i++].trim();
		i++;
		String riskLevelStr = args[i++].trim();
		String confidenceLevelStr = args[i++].trim();
		String desc = args[i++].trim();
		String messagesStr = args[i++].trim();
		ArrayList messages = new ArrayList();
		if (messagesStr != null) {
			String[] messagesArr = messagesStr.split("@;@");
			for (int j = 0; j < messagesArr.length; j++) {
				messages.add(messagesArr[j]);
			}

		}
		ArrayList filters = new ArrayList();
		String filtersStr = args[i++].trim();
		if (filtersStr != null) {
			String[] filtersArr = filtersStr.split("@;@");
			for (int j = 0; j < filtersArr.length; j++) {
				KnowledgeResultFilter filter = KnowledgeResultFilter.createFilter(filtersArr[j]);
				if (filter != null)
					filters.add(filter);
			}
		}
		String[] subjectsArr = new String[0];
		if (args.length > 10) {
			// subjects are present only in records that carry the extra field
			String subjectsStr = args[i++].trim();
			if (subjectsStr != null)
				subjectsArr = subjectsStr.split("@;@");
		}
		result.setType(type);
		result.setName(name);
		result.setKey(key);
		int riskLevel = -1;
		// A risk or confidence level that is not an integer is stored as -1.
		try {
			riskLevel = Integer.parseInt(riskLevelStr);
		} catch (Exception e) {
			riskLevel = -1;
		}
		result.setRiskLevel(riskLevel);
		int confidenceLevel = -1;
		try {
			confidenceLevel = Integer.parseInt(confidenceLevelStr);
		} catch (Exception e) {
			confidenceLevel = -1;
		}
		result.setConfidenceLevel(confidenceLevel);
		result.setDescription(desc);
		result.setMessages(messages);
		result.setFilters(filters);
		result.setSubjects(subjectsArr);
		// A later record with the same key replaces the earlier result.
		aggKnowledgeResultsMap.put(key, result);
		return result;

	}

	public KnowledgeResult getAggKnowledgeResultByKey(String key) {
		return aggKnowledgeResultsMap==null ? null : (KnowledgeResult) aggKnowledgeResultsMap.get(key);
	}

	public void loadTimeKnowledgeResultsFromLbm() {
		if (lbm == null)
			return;
		// Results are loaded first when absent, because each time-frame record is joined to them
		// by key.
		if (this.aggKnowledgeResultsMap == null)
			getAggKnowledgeResultsFromLbm();
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);

			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);
			int i = 0;
			while (!isCancel && model.getRowCount() > 0) {
				updateTimeFramesFromModel(model);
				i += model.getRowCount();
				model = lbm.getNextEntries(leapSize);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateTimeFramesFromModel(RecordsMaskTableModel model) {
		LogRecord record;
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			record = (LogRecord) model.getRecordAt(i);
			getTimeKnowledgeResultFromRecord(record);
		}
	}

	/**
	 * Reads fields in order: class key, parent id, start and end dates, frame key, total as a
	 * string, two ignored fields, then the knowledge key, where "-" means none; a null class key
	 * skips the record and a non-numeric total throws NumberFormatException.
	 */
	protected AggTimeKnowledgeResult getTimeKnowledgeResultFromRecord(zalmerio.eye.data.Record rec) {
		Object[] fields = rec.getAllFields();
		AggTimeKnowledgeResult result = null;
		int i = 0;
		String clsKey = (String) fields[i++];
		if (clsKey == null)
			return null;
		// The class key is mapped through getClassStringFromKey and used as the class name itself
		// when that gives null.
		String cls = AggTimeKnowledgeResult.getClassStringFromKey(clsKey);
		if (cls == null)
			cls = clsKey;
		result = (AggTimeKnowledgeResult) Configurator.createInstance(cls);

		String parentId = (String) fields[i++];
		Date startTime = (Date) fields[i++];
		long startTimeLong = startTime == null ? 0 : startTime.getTime();
		Date endTime = (Date) fields[i++];
		String timeFrameKey = (String) fields[i++];
		String totalStr = (String) fields[i++];
		i++;
		i++;
		long total = Long.parseLong(totalStr);
		String key = (String) fields[i++];
		if (key != null && key.equals("-"))
			key = null;
		// A parent id missing from aggAllKnowledgeResultsMap leaves parent null, so the row is
		// bucketed but attached nowhere.
		AggKnowledgeResult parent = (AggKnowledgeResult) this.aggAllKnowledgeResultsMap.get(parentId);
		KnowledgeResult knowResult = key == null ? null : getAggKnowledgeResultByKey(key);
		// A known knowledge key adds the row's total to a shared bucket; with no key or an unknown
		// one, the row's own instance becomes a separate frame result.
		if (knowResult != null) {
			AggKnowledgeData knowledgeResult = new AggKnowledgeData();
			knowledgeResult.setKnowledgeResult(knowResult);
			knowledgeResult.setTotal(total);
			// Buckets are keyed by knowledge key, start millis, parent id and frame key, e.g.
			// "k1_1000_p1_day". Rows that share all four add to one bucket, and the bucket is
			// linked to the parent only when it is first created.
			String id = key + "_" + startTimeLong + "_" + parentId + "_" + timeFrameKey;
			AggTimeKnowledgeResult aggTimeKnowledgeResult = (AggTimeKnowledgeResult) this.aggTimeKnowledgeResultsMap.get(id);
			if (aggTimeKnowledgeResult == null) {
				aggTimeKnowledgeResult = new AggTimeKnowledgeResult();
				aggTimeKnowledgeResult.setStartTime(startTime==null ? 0 : startTime.getTime());
				aggTimeKnowledgeResult.setEndTime(endTime==null ? 0 : endTime.getTime());
				aggTimeKnowledgeResult.setFrameKey(timeFrameKey);

				this.aggTimeKnowledgeResultsMap.put(id, aggTimeKnowledgeResult);
				if (parent != null && isTimeFrameInUsed(timeFrameKey))
					parent.addFrameCaseResult(timeFrameKey, aggTimeKnowledgeResult);

			}
			aggTimeKnowledgeResult.addKnowledgeResult(knowledgeResult);
			// The parent keeps one running total per knowledge key across all its buckets, e.g.
			// rows with totals 5 and 7 for key k1 give the parent's k1 entry 12.
			if (parent != null && isTimeFrameInUsed(timeFrameKey)) {
				AggKnowledgeResult aggKnowledgeResult = parent;
			
				AggKnowledgeData data = aggKnowledgeResult.getKnowledgeResultByKey(key);
				if (data == null) {
					data = new AggKnowledgeData();
					data.setKnowledgeResult(knowResult);
					aggKnowledgeResult.addKnowledgeResult(data);

				}
				data.setTotal(data.getTotal() + total);
			}
		} else {
			result.setStartTime(startTime==null ? 0 : startTime.getTime());

			result.setEndTime(endTime==null ? 0 : endTime.getTime());
			result.setTotal(total);
			result.setFrameKey(timeFrameKey);
			if (parent != null && isTimeFrameInUsed(timeFrameKey)) {
				parent.addFrameCaseResult(timeFrameKey, result);
			}

		}

		return result;
	}

	/**
	 * A null or empty defaultFrameKey admits every frame, otherwise only an equal key; with "day"
	 * set, "hour" rows are still bucketed but not attached to parents.
	 */
	protected boolean isTimeFrameInUsed(String timeFrameKey) {
		if (defaultFrameKey!=null && defaultFrameKey.length()>0)
			return defaultFrameKey.equals(timeFrameKey);
		return true;
	}

	
	public String getType() {
		return "logKnowledgeAgg";
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
	}

	public void setResultsLbm(LogBrowsingManager resultsLbm) {
		this.resultsLbm = resultsLbm;
		try {
			this.resultsLbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {

		}
	}

	public HashMap getAggKnowledgeResultsMap() {
		return this.aggKnowledgeResultsMap;
	}

	public void setAggKnowledgeResultsMap(HashMap aggKnowledgeResultsMap) {
		this.aggKnowledgeResultsMap = aggKnowledgeResultsMap;
	}

	/**
	 * Disposes both managers and drops the results and bucket maps, after which
	 * getAggKnowledgeResultByKey returns null.
	 */
	public void dispose() {
		if (this.lbm != null)
			lbm.dispose();
		if (this.resultsLbm != null)
			resultsLbm.dispose();
		aggKnowledgeResultsMap = null;
		aggTimeKnowledgeResultsMap = null;
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}

	public HashMap getAggAllKnowledgeResultsMap() {
		return aggAllKnowledgeResultsMap;
	}

	public void setAggAllKnowledgeResultsMap(HashMap aggAllKnowledgeResultsMap) {
		this.aggAllKnowledgeResultsMap = aggAllKnowledgeResultsMap;
	}

	public AggKnowledgeResult getAggKnowledgeResultById(String id) {
		return (AggKnowledgeResult) this.aggAllKnowledgeResultsMap.get(id);
	}

}
