package zalmerio.eye.data.store.file;

/**
 * A plain result holder; it is not Serializable. deletionSummary stays null unless it is set.
 */
public class DeletionResponse {

	/**
	 * The number of data units deleted 
	 */
	protected int numberOfDataUnitsDeleted = 0;
	
	/**
	 * The amount of data removed
	 */
	protected long dataSizeDeleted = 0l;
	
	/**
	 * The summary of the deletion: how many and through which criteria
	 */
	protected String deletionSummary;
	
	public DeletionResponse() {
		super();
	}

	public DeletionResponse(int numberOfDataUnitsDeleted, long dataSizeDeleted) {
		super();
		this.numberOfDataUnitsDeleted = numberOfDataUnitsDeleted;
		this.dataSizeDeleted = dataSizeDeleted;
	}

	/**
	 * @return the numberOfDataUnitsDeleted
	 */
	public int getNumberOfDataUnitsDeleted() {
		return numberOfDataUnitsDeleted;
	}

	/**
	 * @param numberOfDataUnitsDeleted the numberOfDataUnitsDeleted to set
	 */
	public void setNumberOfDataUnitsDeleted(int numberOfDataUnitsDeleted) {
		this.numberOfDataUnitsDeleted = numberOfDataUnitsDeleted;
	}

	/**
	 * @return the dataSizeDeleted
	 */
	public long getDataSizeDeleted() {
		return dataSizeDeleted;
	}

	/**
	 * @param dataSizeDeleted the dataSizeDeleted to set
	 */
	public void setDataSizeDeleted(long dataSizeDeleted) {
		this.dataSizeDeleted = dataSizeDeleted;
	}

	/**
	 * @return the deletionSummary
	 */
	public String getDeletionSummary() {
		return deletionSummary;
	}

	/**
	 * @param deletionSummary the deletionSummary to set
	 */
	public void setDeletionSummary(String deletionSummary) {
		this.deletionSummary = deletionSummary;
	}
	
}
