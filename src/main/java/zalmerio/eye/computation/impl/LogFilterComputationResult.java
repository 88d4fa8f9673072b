/*
 * Counts log records accepted by one filter collection and turns the counts into
 * ComputationResults. calculateRecord adds to the total and the data volume. addOverTime stores
 * slice counts supplied by the caller. calculate builds one result for the whole range and one for
 * each stored slice with a positive total. copy and merge create new instances that share the
 * manager, the collection and the health types.
 */
package zalmerio.eye.computation.impl;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.computation.ComputationLogic;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.impl.logic.TotalFilterComputationLogic;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.ZalmerioUtil;

public class LogFilterComputationResult {
	protected LogBrowsingManager lbm;
	protected FilterCollection col;
	
	protected String[] healthTypes;
	
	protected long startTime = 0;
	protected long endTime = 0;
	protected long total = 0;
	protected long dataVolume = 0;
	/**
	 * Holds DataOverTime entries in the order they were added; calculate reads the list but does
	 * not clear it.
	 */
	protected ArrayList overTimeList = new ArrayList();
	
	protected static final Logger log = Logger.getLogger(LogFilterComputationResult.class);
	
	public LogFilterComputationResult() {		
	}
	
	public LogFilterComputationResult(LogBrowsingManager lbm, FilterCollection col, String[] healthTypes) {
		this.lbm = lbm;
		this.col = col;
		this.healthTypes = healthTypes;
	}
	
	/**
	 * Without a collection, nothing is counted; a rejected record changes nothing.
	 */
	public void calculateRecord(LogRecord rec) {
		if (col == null)
			return;

		if (col.accept(rec)) {
			total++;
			dataVolume += ZalmerioUtil.getLogRecordDataVolume(rec);
		}
	}
	
	/**
	 * Slices with a total of 0 get no result, so a slice list of totals 3, 0 and 2 yields two
	 * slice results.
	 */
	public ComputationResults calculate() {
		ComputationResults result = createResults(startTime, endTime, total, dataVolume);
		
		DataOverTime[] overTimes = getDataOverTime();
		for (int i=0; i<overTimes.length; i++) {
			if (overTimes[i].total > 0) {
				ComputationResults overTimeResult = createResults(overTimes[i].startTime, overTimes[i].endTime, 
						overTimes[i].total, overTimes[i].dataVolume);
				result.addComutationResultsOverTime(overTimeResult);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a "Filter" result with its id and name taken from the collection. When health types
	 * are given, only the collection's definition units for those types are used, and types with
	 * no unit are skipped; otherwise all units are used. Each unit adds a logic definition and a
	 * TotalComputationResult that carries the same total.
	 */
	protected ComputationResults createResults(long startTime, long endTime, long total, long dataVolume) {
		ComputationResults result = new ComputationResults();
		
		result.setType("Filter");
		result.setId(col.getId());
		result.setSavedData(true);
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		
		result.setId(col.getId());
		result.setName(col.getName());
		
		FilterComputationDefUnit[] defUnits = null;
		
		if (healthTypes != null && healthTypes.length > 0) {
			ArrayList list = new ArrayList();
			
			for (int i=0; i<healthTypes.length; i++) {
				FilterComputationDefUnit defUnit = col.getDefUnit(healthTypes[i]);
				if (defUnit != null)
					list.add(defUnit);
			}
			
			defUnits = (FilterComputationDefUnit[])list.toArray(new FilterComputationDefUnit[list.size()]);
		}
		else {
			defUnits = col.getDefUnits();
		}
		
		if (defUnits != null && defUnits.length > 0) {	
			for (int i=0; i<defUnits.length; i++) {
				// The unit type gets the suffix "_Filter", and the result id appends the
				// collection id; for example, type "Error" and collection "42" give "Error_Filter"
				// and "Error_Filter_42".
				String defUnitType = (defUnits[i].getType() + "_Filter").intern();
				
				ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnits[i]);
				
				LogicDefData logicDef = new LogicDefData(defUnitType, logic);
				
				result.setLogicDef(defUnitType, logicDef);
				
				TotalComputationResult defResult = new TotalComputationResult();
				defResult.setLogic(logic);
				defResult.setType(defUnitType);
				defResult.setTotal(total);
				defResult.setId(defResult.getType() + "_" + col.getId());
				defResult.setStartTime(startTime);
				defResult.setEndTime(endTime);
				
				result.addComputationResult(defResult);
			}
		}
		
		// updateData runs before the counters are set, so the values set here are the final ones;
		// the same total also serves as the filtered and problem count.
		result.updateData();
		result.setTotal(total);
		result.setDataVolume(dataVolume);
		result.setTotalFiltered(total);
		result.setTotalProblems(total);
		
		return result;
	}
	
	/**
	 * The copy starts with zero counters, zero times and an empty slice list.
	 */
	public LogFilterComputationResult copy() {
		LogFilterComputationResult result = new LogFilterComputationResult();
		result.lbm = lbm;
		result.col = col;
		result.healthTypes = healthTypes;
		
		return result;
	}
	
	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getDataVolume() {
		return dataVolume;
	}

	public void setDataVolume(long dataVolume) {
		this.dataVolume = dataVolume;
	}

	public String[] getHealthTypes() {
		return healthTypes;
	}

	public void setHealthTypes(String[] healthTypes) {
		this.healthTypes = healthTypes;
	}
	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public void addOverTime(long startTime, long endTime, long total, long dataVolume) {
		overTimeList.add(new DataOverTime(startTime, endTime, total, dataVolume));
	}
	
	public void clearOverTime() {
		overTimeList.clear();		
	}
	
	public DataOverTime[] getDataOverTime() {
		return (DataOverTime[])overTimeList.toArray(new DataOverTime[overTimeList.size()]);
	}
	
	/**
	 * Holds the range and counts of one slice, which calculate reads field by field.
	 */
	public static class DataOverTime {
		long startTime;
		long endTime;
		long total;
		long dataVolume;
		
		public DataOverTime(long startTime, long endTime, long total, long dataVolume) {			
			this.startTime = startTime;
			this.endTime = endTime;
			this.total = total;
			this.dataVolume = dataVolume;
		}
	}
	
	public String getFilterId() {
		return col == null ? null : col.getId();
	}
	
	/**
	 * A null argument returns this same instance. Otherwise a new instance gets the summed totals
	 * and data volumes, while its times stay 0 and its slice list is empty.
	 */
	public LogFilterComputationResult merge(LogFilterComputationResult r) {
		if (r == null) 
			return this;
		
		LogFilterComputationResult result = new LogFilterComputationResult();
		
		result.lbm = lbm;
		result.col = col;
		result.healthTypes = healthTypes; 
		
		result.total += total + r.total;
		result.dataVolume += dataVolume + r.dataVolume;
		
		return result;
	}
}
