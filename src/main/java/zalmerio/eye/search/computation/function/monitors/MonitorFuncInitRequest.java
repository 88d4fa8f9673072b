/*
 * Serializable, cloneable request holding a single flag for initializing a monitor function. The
 * no-argument constructor leaves the flag false.
 */
package zalmerio.eye.search.computation.function.monitors;

import java.io.Serializable;

public class MonitorFuncInitRequest implements Cloneable,Serializable {

	private static final long serialVersionUID = -3268004878417048792L;
	protected boolean shouldShowOnlyMonitorsWithExecutions;

	public MonitorFuncInitRequest() {
	}

	public MonitorFuncInitRequest(boolean shouldShowOnlyMonitorsWithExecutions) {
		this.shouldShowOnlyMonitorsWithExecutions = shouldShowOnlyMonitorsWithExecutions;
	}

	public boolean isShouldShowOnlyMonitorsWithExecutions() {
		return shouldShowOnlyMonitorsWithExecutions;
	}

	public void setShouldShowOnlyMonitorsWithExecutions(boolean shouldShowOnlyMonitorsWithExecutions) {
		this.shouldShowOnlyMonitorsWithExecutions = shouldShowOnlyMonitorsWithExecutions;
	}

	/**
	 * The default shallow copy is a complete copy here, since the only state is a primitive
	 * boolean.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
