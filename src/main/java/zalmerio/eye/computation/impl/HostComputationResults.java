/*
 * Keeps per-host measurement totals in a map keyed by the measurement key, whose first ':'
 * delimited field is the measurement type, on top of the log results kept by the base class.
 * Totals come in through addHostMeasurementTotals, through setExtraData when the extra-data string
 * is parsed, or through merges that clone or udpate matching entries. A query by bare type folds
 * every matching entry into one clone, while a query by full key looks the entry up directly.
 * updateTotal rebuilds the map from the over-time results, so each over-time entry must itself be
 * a HostComputationResults.
 */
package zalmerio.eye.computation.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.data.store.analytics.ComputationResultsPersistency;
import zalmerio.eye.data.store.analytics.HostComputationResultsPersistency;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

/**
 * A ComputationResults extension that also holds host specific information; a map of HostMeasurementTotals
 * keyed by their measurement key.
 */
public class HostComputationResults extends LogComputationResults {

	private static final long serialVersionUID = 918676527298823566L;

	// Unique Key of this class ; used for special serialization
	public static final String HOST_COMPUTATION_RESULTS_CLASS_KEY = "8";

	/**
	 * Shared, stateless comparator that every sorted array returned by this class is ordered with,
	 * so callers see totals sorted by measurement type and then id.
	 */
	public static final HostMeasurementTotalsComparator totalsComparator = new HostMeasurementTotalsComparator();
		
	// keyed by HostMeasurementTotals key (measurement type is the first ':' delimited field)
	protected HashMap<String,HostMeasurementTotals> measurements = null;

	@Override
	public String getClassKey() {

		return HOST_COMPUTATION_RESULTS_CLASS_KEY;
	}
	
	/**
	 * Asks the base class to write extra data for over-time results as well, so each over-time
	 * slice keeps its own measurement totals for updateTotal to rebuild from.
	 */
	public HostComputationResults()
	{
		super();
		
		setWriteExtraDataForOverTime(true);
	}

	/**
	 * Null input is ignored and the map is only created on the first add; an entry with the same
	 * key replaces the earlier one rather than being combined with it.
	 */
	public void addHostMeasurementTotals(HostMeasurementTotals hostMeasurementTotals) {
		if ( hostMeasurementTotals != null) {
			if ( measurements == null) measurements = new HashMap<String,HostMeasurementTotals>();
			
			measurements.put(hostMeasurementTotals.getKey(), hostMeasurementTotals);
		}
	}

	/**
	 * A type with no ':' is matched against the text before the first ':' of each key, e.g. asking
	 * for "cpu" with keys "cpu:a", "cpu:b" and "disk:x" clones one cpu entry and udpates that
	 * clone with the other, so stored entries stay unchanged. Returns null when nothing matches or
	 * the map was never created.
	 */
	public HostMeasurementTotals getHostMeasurementTotals(String measurementType) {
		
		// full measurement key given; look it up directly
		
		if ( measurementType.indexOf(":") != -1) return measurements == null ? null : measurements.get(measurementType);
		
		// join all in one
		
		Iterator it =measurements == null ? null : measurements.entrySet().iterator();
	
		HostMeasurementTotals result = null;
		
		while (it != null && it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			
			String key = (String) entry.getKey();
			
			if ( key == null) continue;
			
			int index = -1;
			if ((index = key.indexOf(":")) != -1) {
				String type = key.substring(0,index);
				
				if ( type.equals(measurementType)) {

					HostMeasurementTotals totals = (HostMeasurementTotals) entry.getValue();
					
					// The first match is cloned so that the udpate calls that follow never change
					// a stored entry; which entry is cloned depends on HashMap iteration order.
					if ( result == null)
						result = (HostMeasurementTotals)totals.clone();
					else
						result.udpate(totals);
					
				}
			}
			
		}
		
		
		
		return result;
		
	}
	
	/**
	 * Unlike the single-result lookup, this returns the matching entries themselves, not copies,
	 * sorted by totalsComparator. With a full key the array holds exactly one element, which is
	 * null when that key is absent; with no map the array is empty.
	 */
	public HostMeasurementTotals[] getHostMeasurementTotalsList(String measurementType) {
		
		if ( measurementType.indexOf(":") != -1) return measurements == null ? new HostMeasurementTotals[] {} : new HostMeasurementTotals[] { measurements.get(measurementType) };
		
		// collect all totals of this type
		
		ArrayList list = new ArrayList();
		
		Iterator<Map.Entry<String,HostMeasurementTotals>> it =measurements == null ? null : measurements.entrySet().iterator();
		
		while (it != null && it.hasNext()) {
			Map.Entry<String,HostMeasurementTotals> entry = it.next();
			
			String key = entry.getKey();
			
			if ( key == null) continue;
			
			int index = -1;
			if ((index = key.indexOf(":")) != -1) {
				String type = key.substring(0,index);
				
				if ( type.equals(measurementType)) {

					HostMeasurementTotals totals = entry.getValue();
					
					list.add(totals);
				}
			}
		}

		HostMeasurementTotals[] arr = (HostMeasurementTotals[])list.toArray(new HostMeasurementTotals[list.size()]);
		if ( arr.length > 1) Arrays.sort(arr,totalsComparator);
		
		return arr;
		
	}

	/**
	 * Never returns null: an empty array when no map exists, otherwise the stored instances in
	 * comparator order.
	 */
	public HostMeasurementTotals[] getHostMeasurementTotals() {
		
		HostMeasurementTotals[] totals = measurements == null ? new HostMeasurementTotals[] {} : measurements.values().toArray(new HostMeasurementTotals[measurements.size()]);
		
		if ( totals.length > 1) Arrays.sort(totals,totalsComparator);
		
		return totals;
	}

	@Override
	public void resetData(boolean resetAll) {
		super.resetData(resetAll);
		
		// Measurements are cleared on every reset, whatever resetAll is.
		clearMeasurements();
	}

	public void clearMeasurements() {
		if ( measurements != null) measurements.clear();
	}

	/**
	 * After the base totals are refreshed, the measurement map is rebuilt only when over-time
	 * results exist; otherwise the current measurements are kept as they are.
	 */
	@Override
	protected void updateTotal() {
		super.updateTotal();
		
		// recompute measurements from all over time data (if available)
		
		ComputationResults[] results =  getResultsOverTime();
		
		if ( results != null && results.length > 0) {
			
			// Clearing is required because updateMeasurementTotals udpates existing entries;
			// keeping them would add the over-time values on top of totals that already include
			// them.
			clearMeasurements();
			
			// over time data is available ;recompute totals
			for ( int i=0;i<results.length;i++) {
				HostComputationResults overTime = (HostComputationResults)results[i];
				HostMeasurementTotals[] overTimeHostMeasurementTotals = overTime.getHostMeasurementTotals();
				
				if ( overTimeHostMeasurementTotals != null) {
					updateMeasurementTotals(overTimeHostMeasurementTotals);
				}
			}	
		}				
	}

	/**
	 * Each incoming entry is looked up by its full key: a match is udpated in place, and a new key
	 * is stored as a clone so this map never shares an instance with the source.
	 */
	protected void updateMeasurementTotals(HostMeasurementTotals[] hostMeasurementTotalsArr) {
		for ( int j=0;j<hostMeasurementTotalsArr.length;j++) {	
			
			HostMeasurementTotals hostMeasurementTotals = getHostMeasurementTotals(hostMeasurementTotalsArr[j].getKey());
			
			if ( hostMeasurementTotals != null) {
				hostMeasurementTotals.udpate(hostMeasurementTotalsArr[j]);
			} else {
				addHostMeasurementTotals((HostMeasurementTotals)hostMeasurementTotalsArr[j].clone());							
			}
			
		}
	}

	@Override
	public ComputationResults mergeResults(ComputationResults[] results, boolean aggregateTotals, boolean updateData) {
				
		// The base merge runs with updateData false so that updateData is called only once the
		// measurement totals have been merged into the result too.
		ComputationResults result = super.mergeResults(results, aggregateTotals,false);
		
		mergeMeasurementTotals(result,results);
		
		if ( updateData) result.updateData();
		
		return result;
	}

	/**
	 * Every input and the result must be HostComputationResults or the casts throw; totals from
	 * all inputs are accumulated into the result's map by key.
	 */
	protected void mergeMeasurementTotals(ComputationResults result,ComputationResults[] results) {
		
		for ( int i=0;i<results.length;i++) {
			HostComputationResults hostCompResults = (HostComputationResults)results[i];
			
			HostMeasurementTotals[] measurementTotals = hostCompResults.getHostMeasurementTotals();
			
			((HostComputationResults)result).updateMeasurementTotals(measurementTotals);
		}
		
	}

	/**
	 * The copy gets a new map holding the same HostMeasurementTotals instances as this object, so
	 * changing a total through either object is seen by both.
	 */
	@Override
	public Object clone() {
		HostComputationResults result = (HostComputationResults)super.clone();
		
		if ( result != null) {
			HostMeasurementTotals[] hostMeasurementTotals = getHostMeasurementTotals();
			
			// Dropping whatever map the base clone left on the copy makes the re-adds below fill a
			// map that belongs to the copy alone.
			result.measurements = null;
			 
			if ( hostMeasurementTotals != null && hostMeasurementTotals.length > 0) {
				for ( int i=0;i<hostMeasurementTotals.length;i++) {
					result.addHostMeasurementTotals(hostMeasurementTotals[i]);
				}
			}
		}
		
		return result;
	}

	/**
	 * Like clone, but each total is cloned before being added, so the copy does not share totals
	 * with this object.
	 */
	@Override
	public Object deepClone() {
		HostComputationResults result = (HostComputationResults)super.deepClone();
		
		if ( result != null) {
			HostMeasurementTotals[] hostMeasurementTotals = getHostMeasurementTotals();
			
			result.measurements = null;
			 
			if ( hostMeasurementTotals != null && hostMeasurementTotals.length > 0) {
				for ( int i=0;i<hostMeasurementTotals.length;i++) {
					result.addHostMeasurementTotals((HostMeasurementTotals)hostMeasurementTotals[i].clone());
				}
			}
		}
		
		return result;
	}

	/**
	 * Entries are joined with "#;#" in HashMap order, each written by getAsString; "-" stands for
	 * no measurements and is skipped by setExtraData because it has no ';'.
	 */
	protected String getExtraDataAsStr() {
		StringBuffer sb = new StringBuffer();
		
		if ( measurements == null || measurements.isEmpty()) return "-";
		
		Iterator it = measurements.values().iterator();
		
		while (it.hasNext()) {
			
			if ( sb.length() > 0) sb.append("#;#");
			
			HostMeasurementTotals hostMeasurementTotals = (HostMeasurementTotals)it.next();
			
			sb.append(hostMeasurementTotals.getAsString());
		}
		
		return sb.toString();
		
	}

	/**
	 * Reads the format written by getExtraDataAsStr and adds to the existing map without clearing
	 * it, so entries with keys already present are replaced.
	 */
	public void setExtraData(String extraData) {
		
		if ( extraData != null) {
			
			// measurements totals are '#;#' delimited

			String[] measurementTotalsDatas = extraData.split("#;#");
						
			for ( int i=0;i<measurementTotalsDatas.length;i++) {
				
				HostMeasurementTotals hostMeasurementTotals = null;

				// Get measurement type data as the first field before ';'
				
				int index = measurementTotalsDatas[i].indexOf(";");
				
				// Chunks without ';' are skipped, as are types that
				// HostMeasurementTotals.getHostMeasurementTotals returns null for, so unknown
				// types are silently dropped.
				if ( index != -1) {
					String measurementType = measurementTotalsDatas[i].substring(0,index);
					
					hostMeasurementTotals = HostMeasurementTotals.getHostMeasurementTotals(measurementType);

					if ( hostMeasurementTotals != null) {
						hostMeasurementTotals.updateFromString(measurementTotalsDatas[i]);
						addHostMeasurementTotals(hostMeasurementTotals);
					}
				}
				
			}				
			
		}
	}
	

	@Override
	protected MultiComputationResults createEmptyResults() {
		return new HostComputationResults();
	}

	@Override
	public void postReadSerializableBasic() {
		super.postReadSerializableBasic();
	}

	/**
	 * Returns whichever key the HashMap iterator yields first, so with more than one measurement
	 * the choice is not fixed.
	 */
	public String getMeasurement() {
		
		if ( measurements == null || measurements.isEmpty()) return null;
		
		Iterator it = measurements.keySet().iterator();
				
		return (String)it.next();
	}
	
	public String getHost() {
		return getName();
	}

	@Override
	public void postReadSerializable() {
		super.postReadSerializable();
		
		postReadMeasurmentsSerializable();
	}
	
	/**
	 * Lets each deserialized total finish its own post-read setup; getHostMeasurementTotals never
	 * returns null, so only the empty case returns early.
	 */
	public void postReadMeasurmentsSerializable() {

		HostMeasurementTotals[] hostMeasurementTotals = getHostMeasurementTotals();
		
		if ( hostMeasurementTotals == null || hostMeasurementTotals.length == 0) return;
		
		HostMeasurementTotals totals = null;
		
		for ( int i=0;i<hostMeasurementTotals.length;i++) {
			totals = hostMeasurementTotals[i];
			
			totals.postReadSerializable();
		}
		
	}
	
	@Override
	public HostComputationResultsPersistency createComputationResultsPersistency(boolean isOverTime) {
		
		return (HostComputationResultsPersistency)super.createComputationResultsPersistency(isOverTime);
	}
	
	@Override
	public ComputationResultsPersistency createComputationResultsPeristency() {
		return new HostComputationResultsPersistency(this);
	}

	/**
	 * Returns the live map, not a copy, and the setter replaces it outright, null included.
	 */
	public HashMap<String, HostMeasurementTotals> getMeasurements() {
		return measurements;
	}

	public void setMeasurements(HashMap<String, HostMeasurementTotals> measurements) {
		this.measurements = measurements;
	}

}
