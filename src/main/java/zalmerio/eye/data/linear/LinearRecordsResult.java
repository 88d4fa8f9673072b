/*
 * A records result that also keeps the data references where the read started and ended.
 */
package zalmerio.eye.data.linear;

import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.source.DataReference;

public class LinearRecordsResult extends RecordsResult {

	private static final long serialVersionUID = 12201887695153035L;

	protected DataReference startRef;
	protected DataReference endRef;

	public void setStartDataRef(DataReference ref) {
		this.startRef = ref;
	}

	public DataReference getStartDataRef() {
		return startRef;
	}

	public void setEndDataRef(DataReference ref) {
		this.endRef = ref;
	}

	public DataReference getEndDataRef() {
		return endRef;
	}
	
	@Override
	public void append(RecordsResult result)
	{
		// Keeps the start and takes the appended result's end, so A..C plus one ending at B gives
		// A..B; a null end from it clears ours, and a non-linear result changes neither.
		super.append(result);
		if(result instanceof LinearRecordsResult)
		{
			LinearRecordsResult linResult=(LinearRecordsResult) result;
			setEndDataRef(linResult.getEndDataRef());
		}
	}

}
