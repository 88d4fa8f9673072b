/*
 * Extends the log results persistency with a map of host measurement totals, carried as the extra
 * data block ahead of the standard fields. On write it takes the map from HostComputationResults,
 * or writes an empty map, so a reader always finds exactly one object to read. On read,
 * readVersion1Full creates a HostComputationResults through createComputationResults before it
 * calls readExtraData, so the map can be attached at once. Over-time entries are created through
 * createComputationResultsPersistency, so each one also reads its own map.
 */
package zalmerio.eye.data.store.analytics;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

public class HostComputationResultsPersistency extends LogComputationResultsPersistency {

	private static final long serialVersionUID = -6162714797653543202L;
	
	/**
	 * Holds the last map read from the stream. It is null until readExtraData runs or the setter
	 * is used.
	 */
	protected HashMap<String, HostMeasurementTotals> measurements = null;
	
	public static final byte HOST_COMPUTATION_RESULTS_PERSISTENCY_VERSION_1 = 1;
	public static final byte HOST_COMPUTATION_RESULTS_PERSISTENCY_CURRENT_VERSION = 1;
	
	public HostComputationResultsPersistency() {
		
	}
	
	public HostComputationResultsPersistency(ComputationResults logComputationResults) {
		super(logComputationResults);
	}
	
	public ComputationResults createComputationResults() {
		return new HostComputationResults();
	}
	
	public ComputationResultsPersistency createComputationResultsPersistency() {
		return new HostComputationResultsPersistency();
	}
	
	public void setComputationResults(ComputationResults computationResults) {
		super.setComputationResults(computationResults);
		
	}
	
	protected void writeExtraData(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		HashMap<String, HostMeasurementTotals> measurements = null;
		
		if (computationResults instanceof HostComputationResults) {
			HostComputationResults hostCompResults = (HostComputationResults) computationResults;
			measurements = hostCompResults.getMeasurements();
		}
		
		// Writing an empty map instead of null keeps one object in the stream for readExtraData to
		// consume.
		if (measurements == null) {
			measurements = new HashMap<String, HostMeasurementTotals>();
		}
		
		out.writeObject(measurements);
	}
	
	@SuppressWarnings("unchecked")
	protected void readExtraData(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		// The map is kept in the field as well, even when the results are of another type and
		// nothing is attached.
		measurements = (HashMap<String, HostMeasurementTotals>)in.readObject();
		
		if (computationResults instanceof HostComputationResults) {
			((HostComputationResults)computationResults).setMeasurements(measurements);
		}
	}
	
	protected void _updateExtraData(ComputationResults computationResults) {
		if (computationResults instanceof HostComputationResults) {
			((HostComputationResults)computationResults).setMeasurements(measurements);
		}
	}
	
	public HashMap<String, HostMeasurementTotals> getMeasurements() {
		return measurements;
	}
	
	public void setMeasurements(HashMap<String, HostMeasurementTotals> measurements) {
		this.measurements = measurements;
	}
	
}
