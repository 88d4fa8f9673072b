/*
 * Static factories that build computation-result objects for a host and for a single host
 * measurement. Each pair of overloads fills the same fields, one taking values from a
 * HostMeasurementInfo and the other taking them as arguments. Host results carry one
 * measurement-totals entry and a default result using MaxWeightComputationLogic. Measurement
 * results carry totals only when the value is positive. When a default health config exists, they
 * also carry a TotalFilterComputationLogic built from createComputationDefUnit with the risk
 * weight.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import zalmerio.eye.computation.ComputationLogic;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.computation.impl.HostMeasurementComputationResults;
import zalmerio.eye.computation.impl.TotalComputationResult;
import zalmerio.eye.computation.impl.logic.MaxWeightComputationLogic;
import zalmerio.eye.computation.impl.logic.TotalFilterComputationLogic;

public class HostComputationHelper {
	
	/**
	 * Returns null when no default HealthConfig is configured, and callers then add no filter
	 * logic. Amount 0 and amount type 1 are fixed; only the weight varies per call.
	 */
	public static FilterComputationDefUnit createComputationDefUnit(double weight){
		
		HealthConfig defHealthConfig = ComputationConfiguration.getInstance().getDefaultHealthConfig();
		if (defHealthConfig == null){
			return null;
		}
		
		String type = defHealthConfig.getType();
		
		FilterComputationDefUnit defUnit = new FilterComputationDefUnit();
		defUnit.setType(type); // default HealthConfig type
		defUnit.setAmount(0);
		defUnit.setAmountType(1);
		defUnit.setWeight(weight);
		
		return defUnit;
	}
	
	/**
	 * Takes start and end times from info and uses total for both total and total problems. The
	 * totals entry comes from createHostMeasurementTotals, so it may be null when the measurement
	 * type has no registered totals.
	 */
	public static HostComputationResults createHostComputationResults(long steps,
			long total,
			String compResultId,
			String compResultName,
			String measurementId,
			HostMeasurementInfo info,
			boolean useValues){
		
		long startTime = info.getStartTime();
		long endTime = info.getEndTime();

		// create HostComputationResults
		HostComputationResults results = new HostComputationResults();
        // sets start, end time , steps, id , type
		results.setStartTime    (startTime);
		results.setEndTime      (endTime);
		results.setId           (compResultId);
		results.setName         (compResultName);
		results.setSavedData    (true);
		results.setType("Host");
		results.setSteps        (steps);
		results.setTotal        (total);
		results.setTotalProblems(total);
		
		HostMeasurementTotals hostMeasurementTotals = createHostMeasurementTotals(info, null,useValues);
		results.addHostMeasurementTotals(hostMeasurementTotals);
        
		ComputationLogic logic = new MaxWeightComputationLogic();
		ComputationResult defResult = new ComputationResult();
		defResult.setLogic(logic);
		defResult.setType(null);
		// The type was just set to null, so string concatenation yields an id of "null_" plus
		// compResultId, for example "null_h1".
		defResult.setId(defResult.getType() + "_" + compResultId);
		defResult.setStartTime(startTime);
		defResult.setEndTime(endTime);
		
		results.addComputationResult(defResult);
        
		return results;

	}

	/**
	 * Same shape as the overload above, but the totals entry is built directly from the given avg,
	 * min, max and count instead of being looked up by type.
	 */
	public static HostComputationResults createHostComputationResults(long startTime, 
																       long endTime,
																       long steps,
																       String measurementType,
																       String id,
																       String name,
																       String measurementId,
																       long total,
																       double avg,
																       double min,
																       double max,
																       int    count,
																       double riskWeight){
		
		// create HostComputationResults
		HostComputationResults results = new HostComputationResults();
        // sets start, end time , steps, id , type
		results.setStartTime    (startTime);
		results.setEndTime      (endTime);
		results.setId           (id);
		results.setName         (name);
		results.setSavedData    (true);
		results.setType("Host");
		results.setSteps        (steps);
		results.setTotal        (total);
		results.setTotalProblems(total);
		
		// Built directly, so a totals entry is always present here, unlike the info-based
		// overload.
		HostMeasurementTotals hostMeasurementTotals = new HostMeasurementTotals(measurementType,
				                                                                measurementId,
				                                                                avg,
				                                                                min,
				                                                                max,
				                                                                count);
		results.addHostMeasurementTotals(hostMeasurementTotals);
        
		ComputationLogic logic = new MaxWeightComputationLogic();
		ComputationResult defResult = new ComputationResult();
		defResult.setLogic(logic);
		defResult.setType(null);
		// The type is null, so the id reads "null_" followed by id.
		defResult.setId(defResult.getType() + "_" + id);
		defResult.setStartTime(startTime);
		defResult.setEndTime(endTime);
		
		results.addComputationResult(defResult);
        
		return results;
		
	} // end of createHostComputationResults
	
	/**
	 * Id and name come from the info's alert id and alert text. With useValues false, the value,
	 * minimum and maximum are -1. Because totals are attached only for a positive value, such
	 * results carry no totals.
	 */
	public static ComputationResults createHostMeasurementsResults(long steps,
																    long total,
																    HostMeasurementInfo info,
																    boolean useValues){

		long startTime = info.getStartTime();
		long endTime = info.getEndTime();
		
        String measurementType = info.getMeasurementType();
        String measurementId   = info.getId(); 
		String id  = info.getAlertId();  
		String name = info.getAlertText();
		double value     = (useValues) ? info.getValue()         :-1;
		double minValue  = (useValues) ? info.getMinValue()      :-1;
		double maxValue  = (useValues) ? info.getMaxValue()      :-1;
		double riskWeight = info.getRiskWeight();
		
		// create HostMeasurementComputationResults
		HostMeasurementComputationResults results = new HostMeasurementComputationResults();
        // sets start, end time , steps, id , type
		results.setStartTime    (startTime);
		results.setEndTime      (endTime);
		results.setId           (id);
		// For disk space, the measurement id is appended to the name, and a trailing "_problems"
		// is stripped: "Disk - C_problems" becomes "Disk - C".
		if (measurementId != null && measurementType.equals("diskSpace")){
			name = name + " - " + measurementId;
			if (name.endsWith("_problems")){
				name = name.substring(0, name.length() - "_problems".length());
			}
		}
		results.setName         (name);
		results.setSavedData    (true);
		results.setType("HostMeasurement");
		results.setSteps        (steps);
		results.setTotal        (total);
		results.setTotalProblems(total);
		
		HostMeasurementTotals hostMeasurementTotals = new HostMeasurementTotals(measurementType,
				                                                                measurementId,
				                                                                value,
				                                                                minValue,
				                                                                maxValue,
				                                                                1);
		// A zero or negative value, including the -1 used when useValues is false, leaves the
		// results without a totals entry.
		if (hostMeasurementTotals.getValue() > 0){
			results.setHostMeasurementTotals(hostMeasurementTotals);
		}
		results.setMeasurementType(measurementType);
		
		results.updateData();
		
		FilterComputationDefUnit defUnit = createComputationDefUnit(riskWeight);
		

		if (defUnit != null){

			// For a health type "risk", the key is "risk_HostMeasurement"; interning makes equal
			// keys share one instance. The same key names the logic definition and the result
			// type, giving a result id such as "risk_HostMeasurement_h1".
			String defUnitType = (defUnit.getType()+"_HostMeasurement").intern();
			
			TotalFilterComputationLogic logic = new TotalFilterComputationLogic();
			logic.setDefUnit(defUnit);
			
			// add to computation definition units
			LogicDefData logicDef = new LogicDefData(defUnitType, logic);
			results.setLogicDef(defUnitType, logicDef);
			
			TotalComputationResult defResult = new TotalComputationResult();
			defResult.setLogic(logic);
			defResult.setType(defUnitType);
			defResult.setTotal(total);
			defResult.setId(defResult.getType() + "_" + id);
			defResult.setStartTime(startTime);
			defResult.setEndTime(endTime);
			
			results.addComputationResult(defResult);

		}
        
		return results;
		
	} // end of createHostMeasurementsResults

	/**
	 * Same steps as the info-based overload, with every value passed in directly; callers omit
	 * totals by passing a value of zero or less.
	 */
	public static ComputationResults createHostMeasurementsResults(long startTime, 
			                                                        long endTime,
			                                                        long steps,
			                                                        String measurementType,
			                                                        String measurementId,
			                                                        String id,
			                                                        String name,
			                                                        long total,
			                                                        double value,
			                                                        double minValue,
			                                                        double maxValue,
			                                                        double riskWeight){

		// create HostMeasurementComputationResults
		HostMeasurementComputationResults results = new HostMeasurementComputationResults();
		// sets start, end time , steps, id , type
		results.setStartTime    (startTime);
		results.setEndTime      (endTime);
		results.setId           (id);
		// Same naming rule as above: the measurement id is appended and a trailing "_problems" is
		// removed.
		if (measurementId != null && measurementType.equals("diskSpace")){
			name = name + " - " + measurementId;
			if (name.endsWith("_problems")){
				name = name.substring(0, name.length() - "_problems".length());
			}
		}
		results.setName         (name);
		results.setSavedData    (true);
		results.setType("HostMeasurement");
		results.setSteps        (steps);
		results.setTotal        (total);
		results.setTotalProblems(total);

		HostMeasurementTotals hostMeasurementTotals = new HostMeasurementTotals(measurementType,
				measurementId,
				value,
				minValue,
				maxValue,
				1);
		if (hostMeasurementTotals.getValue() > 0){
			results.setHostMeasurementTotals(hostMeasurementTotals);
		}
		results.setMeasurementType(measurementType);

		results.updateData();

		FilterComputationDefUnit defUnit = createComputationDefUnit(riskWeight);
		
		if (defUnit != null){

			// Same key scheme: the health type followed by "_HostMeasurement", interned and reused
			// for the logic and the result id.
			String defUnitType = (defUnit.getType()+"_HostMeasurement").intern();

			TotalFilterComputationLogic logic = new TotalFilterComputationLogic();
			logic.setDefUnit(defUnit);

			// add to computation definition units
			LogicDefData logicDef = new LogicDefData(defUnitType, logic);
			results.setLogicDef(defUnitType, logicDef);

			TotalComputationResult defResult = new TotalComputationResult();
			defResult.setLogic(logic);
			defResult.setType(defUnitType);
			defResult.setTotal(total);
			defResult.setId(defResult.getType() + "_" + id);
			defResult.setStartTime(startTime);
			defResult.setEndTime(endTime);

			results.addComputationResult(defResult);

		}

		return results;
		
	} // end of createHostMeasurementsResults

	/**
	 * Looks up the totals object registered for the info's measurement type. It returns null when
	 * none exists; otherwise it updates that object from the info, passing measurementId and
	 * useValues through.
	 */
	public static HostMeasurementTotals createHostMeasurementTotals(HostMeasurementInfo info,
			                                                         String measurementId,
			                                                         boolean useValues){
		HostMeasurementTotals hostMeasurementTotals = null;
		
		String measurementType = info.getMeasurementType();
		
		hostMeasurementTotals = 
			HostMeasurementTotals.getHostMeasurementTotals(measurementType);

		if (hostMeasurementTotals != null){
			// update from computation info
			hostMeasurementTotals.updateFromComputationInfo(info, measurementId, useValues);
		}
		
		
		return hostMeasurementTotals;
	}
	
}
