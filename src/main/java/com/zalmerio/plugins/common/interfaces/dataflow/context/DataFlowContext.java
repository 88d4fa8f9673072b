package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowEventCloner;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DataFlowSandBoxContext;

/**
 * What the components of one flow run share: how to read events, how to copy them, where to log,
 * where to keep state (the sand box) and who to tell of errors (the trigger context).
 */
public class DataFlowContext {
	protected DataFlowEventDataExtractor dataExtractor;
	protected DefaultDataFlowTriggerContext triggerContext;
	protected DataFlowSandBoxContext sandBox;
	protected DataFlowLoggingContext loggingContext;
	protected DataFlowEventCloner eventCloner;

	public DataFlowEventDataExtractor getDataExtractor() {
		return dataExtractor;
	}

	public void setDataExtractor(DataFlowEventDataExtractor dataExtractor) {
		this.dataExtractor = dataExtractor;
	}

	public DefaultDataFlowTriggerContext getTriggerContext() {
		return triggerContext;
	}

	public void setTriggerContext(DefaultDataFlowTriggerContext triggerContext) {
		this.triggerContext = triggerContext;
	}

	public DataFlowSandBoxContext getSandBox() {
		return sandBox;
	}

	public void setSandBox(DataFlowSandBoxContext sandBox) {
		this.sandBox = sandBox;
	}

	public DataFlowLoggingContext getLoggingContext() {
		return loggingContext;
	}

	public void setLoggingContext(DataFlowLoggingContext loggingContext) {
		this.loggingContext = loggingContext;
	}

	public DataFlowEventCloner getEventCloner() {
		return eventCloner;
	}

	public void setEventCloner(DataFlowEventCloner eventCloner) {
		this.eventCloner = eventCloner;
	}

	/**
	 * Drops the listeners and the sand box state of this run. The logging context, the extractor
	 * and the cloner may be shared by other runs, so they stay open.
	 */
	public void close() {
		if (triggerContext != null) {
			triggerContext.close();
		}
		if (sandBox != null) {
			sandBox.close();
		}
	}
}
