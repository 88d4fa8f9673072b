package zalmerio.logic.sources;

/**
 * Interface for listener/consumer of new DataObj objects
 * 
 */
public interface ModelListener {
	
	/**
	 * Mehtod called by sampler as a callback there is a new DataObj to
	 * consume
	 * 
	 * @param obj
	 *            New DataObj
	 * @param id
	 *            is the data source id
	 */
	public  void dataObjArrived(DataObj obj,String id);
}
