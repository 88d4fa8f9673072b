/*
 * Two-way contract: serialize writes an object to a DataOutput, and deserialize reads one back
 * given an index.
 */
package zalmerio.eye.search.computation.store;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface SearcComputationSerializer {
	void serialize(DataOutput out, Object type) throws IOException;

	Object deserialize(DataInput in, int dataIndex) throws IOException;

}
