/*
 * Abstract base for writers that gather MultiPersistable batches. Subclasses implement init,
 * addData for each Persistable, commit and close. The base keeps a list of queued batches, a size
 * counter and the batch in progress, and clearPersistables resets them.
 */
package zalmerio.eye.data.store;

import java.util.ArrayList;

import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.Persistable;

public abstract class ZalmerioDataWriter {
	
	protected MultiPersistable current;
	protected ArrayList<MultiPersistable> persistables = new ArrayList<MultiPersistable>();
	/**
	 * Zeroed in clearPersistables together with the list.
	 */
	protected long persistablesSize = 0;
	
	
	public abstract boolean init();
	
	
	
	public abstract boolean addData(Persistable persistable) throws Exception;
	
	public abstract void close() throws Exception ;
	
	public abstract boolean commit() throws Exception ;
	
	protected void addPersistable(MultiPersistable persistable) {
		persistables.add(persistable);
	}
	
	protected void clearPersistables() {
		clearPersistables(true);
	}
	
	/**
	 * Passing false keeps the in-progress batch while dropping the queued list and zeroing the
	 * size counter.
	 */
	protected void clearPersistables(boolean clearCurrent) {
		persistables.clear();
		persistablesSize = 0;
		if(clearCurrent) {
			current = null;
		}
		
	}
	


}
