/*
 * Lets a metadata object expose its child entries through an iterator and a count.
 */
package zalmerio.eye.search.computation.store;

import java.util.Iterator;

public interface SearcComputationSharedMultiMeta {
	public Iterator getMultiMetaIterator();
	public int getSize();
}
