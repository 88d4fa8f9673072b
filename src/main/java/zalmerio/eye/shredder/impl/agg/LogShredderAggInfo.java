/*
 * Result holder filled by needToAgg: the block whose data key matches the last aggregate's data
 * key, and that block's list index, which stays -1 when nothing matched.
 */
package zalmerio.eye.shredder.impl.agg;

import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;

public class LogShredderAggInfo {
	protected LogShredderDataConsumerRef lastAggRef = null;
	protected int lastAggRefIndex = -1;

	public LogShredderDataConsumerRef getLastAggRef() {
		return lastAggRef;
	}

	public void setLastAggRef(LogShredderDataConsumerRef lastAggRef) {
		this.lastAggRef = lastAggRef;
	}

	public int getLastAggRefIndex() {
		return lastAggRefIndex;
	}

	public void setLastAggRefIndex(int lastAggRefIndex) {
		this.lastAggRefIndex = lastAggRefIndex;
	}


}
