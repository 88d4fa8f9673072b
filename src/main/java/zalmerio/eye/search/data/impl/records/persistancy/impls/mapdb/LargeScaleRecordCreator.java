/*
 * Creates records of type E from a record id, data-reference id and timestamp, or from another
 * object, and holds compressed-data and force-expand flags; dispose does nothing by default.
 */
package zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb;

public interface LargeScaleRecordCreator<E> {
	
	public E createRecord(String recId, String dataRefId, long time);
	
	public E createRecord(String recId, String dataRefId, long time, boolean forceExpandData);

	public E createRecord(Object obj);
	
	public boolean isCompressedData();
	
	public void setCompressedData(boolean b);
	
	public boolean isForceExpandEvent();

	public void setForceExpandEvent(boolean b);
	
	public default void dispose() {
    	
    }
	
}
