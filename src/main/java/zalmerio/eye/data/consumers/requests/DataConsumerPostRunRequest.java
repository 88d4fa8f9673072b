package zalmerio.eye.data.consumers.requests;

import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.data.source.DataReference;

/**
 * This class is a request for data consumer to run after all records were passed to him
 */
public class DataConsumerPostRunRequest {
	
	/**
	 * Here we keep the last data ref that this data consumer reached post his operation 
	 * (the best place to start next optimization, transfer etc)
	 */
	protected DataConsumerRef consumerRef; 
	
	
	/**
	 * Consumer can get this flag from an upstream data consumer
	 */
	protected boolean doMaintenance = false;
	
	/**
	 * Only set through its setter, so it stays null unless a caller supplies a first reference for
	 * maintenance.
	 */
	protected DataReference mainetenanceFirstRef = null;
	
	
	public DataConsumerPostRunRequest() {};
	
	/**
	 * Maintenance is off by default and has to be switched on with setDoMaintenance.
	 */
	public DataConsumerPostRunRequest(DataConsumerRef consumerRef){
		this.consumerRef = consumerRef;
	};
	
		
	/**
	 * Gives null when the consumer ref is null rather than throwing.
	 */
	public String getLastRefKey(){
		return consumerRef == null ? null : consumerRef.getLastDataRefKey();
	}
	

	
	public DataConsumerRef getConsumerRef() {
		return consumerRef;
	}

	public void setConsumerRef(DataConsumerRef consumerRef) {
		this.consumerRef = consumerRef;
	}

	public boolean isDoMaintenance() {
		return doMaintenance;
	}

	public void setDoMaintenance(boolean doMaintenance) {
		this.doMaintenance = doMaintenance;
	}

	public DataReference getMainetenanceFirstRef() {
		return mainetenanceFirstRef;
	}

	public void setMainetenanceFirstRef(DataReference mainetenanceFirstRef) {
		this.mainetenanceFirstRef = mainetenanceFirstRef;
	}
}
