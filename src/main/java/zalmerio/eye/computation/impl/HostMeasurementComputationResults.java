/*
 * Holds the totals of one measurement type next to the base computation results, carrying them
 * through serialization, copying, cloning and merging. Extra data is the totals' own string form.
 * setExtraData builds the totals object from measurementType, so the type must be set before extra
 * data is read, or the data is ignored.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.util.ZalmeRioMemoryCache;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

/**
 * A ComputationResult extension which holds the HostMeasurementTotals of a single measurement type
 * 
 */
public class HostMeasurementComputationResults extends ComputationResults {

	public HostMeasurementComputationResults() {
		
		super();
		
		// support 'over time' for measurements
		
		setWriteExtraDataForOverTime(true);
	}

	private static final long serialVersionUID = 6205273351654284994L;

	public static final String HOST_MEASUREMENT_COMPUTATION_RESULTS_CLASS_KEY = "9";
	
	
	/**
	 * Returns null rather than a placeholder when no totals are held.
	 */
	@Override
	protected String getExtraDataAsStr() {
		
		HostMeasurementTotals totals = getHostMeasurementTotals();
		
		if ( totals != null) return totals.getAsString();
		
		return null;
	}

	/**
	 * Existing totals are replaced by a newly built object filled from the string; when
	 * HostMeasurementTotals.getHostMeasurementTotals returns null for the current type, such as an
	 * unset type, the totals already held are left as they are.
	 */
	@Override
	public void setExtraData(String extraData) {
		
		if ( extraData != null) {
			
			HostMeasurementTotals totals = HostMeasurementTotals.getHostMeasurementTotals(getMeasurementType());
			
			if ( totals != null) {
				totals.updateFromString(extraData);
				setHostMeasurementTotals(totals);
			}			
		}
	}

	/**
	 * The totals are taken by reference, so both results then hold the same HostMeasurementTotals
	 * object.
	 */
	@Override
	public void updateBasicDataFromComputationResults(ComputationResults crs) {
		super.updateBasicDataFromComputationResults(crs);
		
		if ( crs instanceof HostMeasurementComputationResults) {
			HostMeasurementComputationResults hostResults = (HostMeasurementComputationResults)crs;
			setHostMeasurementTotals(hostResults.getHostMeasurementTotals());
		}
	}
	

	@Override
	public void updateFromComputationResults(ComputationResults compResults) {
		super.updateFromComputationResults(compResults);
		
		if ( compResults instanceof HostMeasurementComputationResults) {
			HostMeasurementComputationResults hostResults = (HostMeasurementComputationResults)compResults;
			setHostMeasurementTotals(hostResults.getHostMeasurementTotals());
		}
	
	}

	/**
	 * The copy holds the same totals object as this instance; deepClone is the variant that clones
	 * it.
	 */
	@Override
	public Object clone() {
		HostMeasurementComputationResults result = (HostMeasurementComputationResults)super.clone();
		
		if ( result != null)
		{
			HostMeasurementTotals totals = getHostMeasurementTotals();
			
			result.setHostMeasurementTotals(totals);
		}

		return result;
	}

	@Override
	public Object deepClone() {
		HostMeasurementComputationResults result = (HostMeasurementComputationResults)super.deepClone();
		
		if ( result != null)
		{
			HostMeasurementTotals totals = getHostMeasurementTotals();
			
			if ( totals != null) totals = (HostMeasurementTotals)totals.clone();
			
			result.setHostMeasurementTotals(totals);
		}

		return result;
	}

	/**
	 * The base merge is run with updateData false so that updateData happens only after the
	 * measurement totals are merged.
	 */
	@Override
	public ComputationResults mergeResults(ComputationResults[] results, boolean aggregateTotals, boolean updateData) {
		ComputationResults result = super.mergeResults(results, aggregateTotals,false);
		
		mergeMeasurementTotals(result,results);
		
		if ( updateData) result.updateData();
		
		return result;
	}

	/**
	 * Values are built up in a copy of this instance's totals and set on result: without own
	 * totals a copy of the first input's totals is used, and later inputs are merged into it by
	 * udpate. Every input must be a HostMeasurementComputationResults.
	 */
	protected void mergeMeasurementTotals(ComputationResults result,ComputationResults[] results) {
		
		HostMeasurementTotals totals = getHostMeasurementTotals();
		
		if ( totals != null) totals = (HostMeasurementTotals)totals.clone();
		
		for ( int i=0;i<results.length;i++) {
			HostMeasurementComputationResults hostCompResults = (HostMeasurementComputationResults)results[i];
			
			HostMeasurementTotals measurementTotals = hostCompResults.getHostMeasurementTotals();
			
			if ( totals == null)
				totals = measurementTotals == null ? null : (HostMeasurementTotals)measurementTotals.clone();
			else
				totals.udpate(measurementTotals);
			
			((HostMeasurementComputationResults)result).setHostMeasurementTotals(totals);
		}
	}

	
	@Override
	public String getClassKey() {

		return HOST_MEASUREMENT_COMPUTATION_RESULTS_CLASS_KEY;
	}
	
	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public HostMeasurementTotals getHostMeasurementTotals() {
		return hostMeasurementTotals;
	}

	public void setHostMeasurementTotals(
			HostMeasurementTotals hostMeasurementTotals) {
		this.hostMeasurementTotals = hostMeasurementTotals;
	}

	/**
	 * Chooses which totals subclass setExtraData builds and is reset to a cached instance by
	 * updateMemoryCache.
	 */
	protected String measurementType;
	
	protected HostMeasurementTotals hostMeasurementTotals;

	/**
	 * Totals restored by deserialization run their own post-read setup here; null totals are
	 * skipped.
	 */
	@Override
	public void postReadSerializableBasic() {
		super.postReadSerializableBasic();

		// initialize measurement totals post serializable. 
		
		if ( hostMeasurementTotals != null) hostMeasurementTotals.postReadSerializable();
		
	}

	/**
	 * Replaces measurementType with the String that ZalmeRioMemoryCache returns for it.
	 */
	protected void updateMemoryCache() {

		ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();
		
		measurementType = (String)memory.getObject(measurementType, measurementType, 1, true);
	}

}
