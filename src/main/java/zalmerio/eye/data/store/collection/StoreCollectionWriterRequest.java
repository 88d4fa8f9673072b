/*
 * Holds a write count for one write() call, defaulting to 1.
 */
package zalmerio.eye.data.store.collection;

public class StoreCollectionWriterRequest {

	protected int numberOfWrites = 1;

	public int getNumberOfWrites() {
		return numberOfWrites;
	}

	public void setNumberOfWrites(int numberOfWrites) {
		this.numberOfWrites = numberOfWrites;
	}
	
	
}
