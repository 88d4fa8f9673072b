package zalmerio.eye.search.computation.function.anomaly;

import java.io.Serializable;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

/**
 * One time bucket of SearchDataComputationAnomalyOverTimeFunction: the bucket time, its own copy
 * of the function that collects the bucket's events, and whether the bucket holds new data.
 */
public class AnomalyOverTimeFunctionSlot implements Serializable, Cloneable {

	private static final long serialVersionUID = -3710580945212734421L;

	protected long time;
	protected SearchDataComputationFunction function;
	protected boolean newData = true;

	public AnomalyOverTimeFunctionSlot(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public SearchDataComputationFunction getFunction() {
		return function;
	}

	public void setFunction(SearchDataComputationFunction function) {
		this.function = function;
	}

	public boolean isNewData() {
		return newData;
	}

	public void setNewData(boolean newData) {
		this.newData = newData;
	}

	/**
	 * The copy gets its own clone of the function, so the two slots do not share collected state.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		AnomalyOverTimeFunctionSlot result = (AnomalyOverTimeFunctionSlot) super.clone();
		if (function != null) {
			result.function = (SearchDataComputationFunction) function.clone();
		}
		return result;
	}
}
