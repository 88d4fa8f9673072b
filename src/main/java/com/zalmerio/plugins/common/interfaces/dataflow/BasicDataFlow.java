package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyStatus;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowTriggerContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A flow of components in a tree. Each event is applied to every root; where a component lets it
 * continue, it goes on to that component's children.
 *
 * Where the event is shared by more than one branch and the context's cloner says the flow needs
 * it, the components below the branching are told so, and a transform then works on a copy.
 *
 * The answer for the whole tree: Finished when any branch finished the event (sent it), else Error
 * when any branch failed, else Continue when any branch let it through to its end, else Filtered.
 * Each component error is told to the Error listeners of the context's trigger context.
 */
public class BasicDataFlow implements DataFlow {
	protected static final Logger log = Logger.getLogger(BasicDataFlow.class);

	protected String id = null;
	protected String name = null;
	protected List<DataFlowTreeComponent> flowTreeComponents = new ArrayList<DataFlowTreeComponent>();
	protected JSONObject jsonConf = null;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The configuration with the flow's current id and name. The component configurations in it
	 * are those the components hold, so ids given to components later are in it too.
	 */
	@SuppressWarnings("unchecked")
	@JsonIgnore
	@Override
	public JSONObject getJsonConf() {
		if (jsonConf != null) {
			if (id != null) {
				jsonConf.put("id", id);
			}
			if (name != null) {
				jsonConf.put("name", name);
			}
		}
		return jsonConf;
	}

	@JsonProperty("dataflow")
	@Override
	public List<DataFlowTreeComponent> getFlowTreeComponents() {
		return flowTreeComponents;
	}

	@Override
	public void setFlowTreeComponents(List<DataFlowTreeComponent> flowTreeComponents) {
		this.flowTreeComponents = flowTreeComponents;
	}

	@Override
	public void addFlowTreeComponent(DataFlowTreeComponent flowTreeComponent) {
		if (flowTreeComponent == null) {
			return;
		}
		if (flowTreeComponents == null) {
			flowTreeComponents = new ArrayList<DataFlowTreeComponent>();
		}
		flowTreeComponents.add(flowTreeComponent);
	}

	/**
	 * The components are initialized as they are created; the flow keeps the configuration and
	 * takes its name and id from it where it has none yet.
	 */
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		JSONObject conf = initRequest != null ? initRequest.getConf() : null;
		if (conf != null) {
			jsonConf = conf;
			if (name == null && conf.get("name") instanceof String) {
				name = (String) conf.get("name");
			}
			if (id == null && conf.get("id") instanceof String) {
				id = (String) conf.get("id");
			}
		}
		return DataFlowComponentInitResponse.ok();
	}

	@Override
	public DataFlowApplyResponse apply(DataFlowApplyRequest request) {
		if (request == null || request.getEvent() == null) {
			return DataFlowApplyResponse.error();
		}
		if (flowTreeComponents == null || flowTreeComponents.isEmpty()) {
			// nothing to do: the event passes as it came
			return DataFlowApplyResponse.continueWithoutCloning(request.getEvent());
		}
		DataFlowContext context = request.getContext();
		boolean cloneNeeded = request.isCloneNeeded();
		if (context != null && context.getEventCloner() != null) {
			cloneNeeded = cloneNeeded || context.getEventCloner().isCloneNeeded(this);
		}
		return applyOnComponents(flowTreeComponents, request.getEvent(), context, cloneNeeded,
				request.isCloneNeeded() || (cloneNeeded && flowTreeComponents.size() > 1));
	}

	protected DataFlowApplyResponse applyOnComponents(List<DataFlowTreeComponent> treeComponents, DataFlowEvent event, DataFlowContext context,
			boolean cloneNeeded, boolean shared) {
		DataFlowApplyResponse finished = null;
		DataFlowApplyResponse error = null;
		DataFlowApplyResponse passed = null;
		DataFlowApplyResponse filtered = null;
		for (DataFlowTreeComponent treeComponent : treeComponents) {
			DataFlowApplyResponse response = applyOnComponent(treeComponent, event, context, cloneNeeded, shared);
			DataFlowApplyStatus status = response != null ? response.getApplyStatus() : DataFlowApplyStatus.Error;
			if (status == DataFlowApplyStatus.Finished) {
				if (finished == null) {
					finished = response;
				}
			} else if (status == DataFlowApplyStatus.Continue) {
				passed = response;
			} else if (status == DataFlowApplyStatus.Filtered) {
				filtered = response;
			} else if (error == null) {
				error = response != null ? response : DataFlowApplyResponse.error();
			}
		}
		if (finished != null) {
			return finished;
		}
		if (error != null) {
			return error;
		}
		if (passed != null) {
			return passed;
		}
		if (filtered != null) {
			return filtered;
		}
		return DataFlowApplyResponse.filtered(event);
	}

	protected DataFlowApplyResponse applyOnComponent(DataFlowTreeComponent treeComponent, DataFlowEvent event, DataFlowContext context,
			boolean cloneNeeded, boolean shared) {
		DataFlowComponent component = treeComponent != null ? treeComponent.getDataFlowComponent() : null;
		if (component == null) {
			return DataFlowApplyResponse.error();
		}
		DataFlowApplyResponse response;
		try {
			response = component.apply(new DataFlowApplyRequest(event, context, shared));
		} catch (Exception e) {
			log(context, "Component " + component.getName() + " failed to apply an event", e);
			response = DataFlowApplyResponse.error();
		}
		if (response == null) {
			response = DataFlowApplyResponse.error();
		}
		if (response.getApplyStatus() == DataFlowApplyStatus.Error) {
			trigger(context, DataFlowTriggerType.Error, component, event);
			return response;
		}
		if (response.getApplyStatus() != DataFlowApplyStatus.Continue) {
			return response;
		}
		List<DataFlowTreeComponent> children = treeComponent.getChildDataFlowTreeComponents();
		DataFlowEvent outEvent = response.getEvent() != null ? response.getEvent() : event;
		if (children == null || children.isEmpty()) {
			return DataFlowApplyResponse.continueWithoutCloning(outEvent);
		}
		// An event handed on as it came stays shared; a copy made by the component is its own
		// until it branches again.
		boolean childShared = cloneNeeded && (children.size() > 1 || (shared && outEvent == event));
		return applyOnComponents(children, outEvent, context, cloneNeeded, childShared);
	}

	protected void trigger(DataFlowContext context, DataFlowTriggerType type, Object source, DataFlowEvent event) {
		DefaultDataFlowTriggerContext triggerContext = context != null ? context.getTriggerContext() : null;
		if (triggerContext != null) {
			triggerContext.trigger(new DataFlowTriggerEvent(type, source, event));
		}
	}

	protected void log(DataFlowContext context, String message, Throwable t) {
		DataFlowLoggingContext loggingContext = context != null ? context.getLoggingContext() : null;
		String fullMessage = "[dataflow:" + name + (id != null ? ":" + id : "") + "] " + message;
		if (loggingContext != null) {
			loggingContext.log(fullMessage, LoggingLevel.ERROR, t);
		} else {
			log.error(fullMessage, t);
		}
	}

	/**
	 * Closes each component once, also one that hangs under more than one node.
	 */
	@Override
	public void close(DataFlowComponentCloseRequest closeRequest) {
		if (flowTreeComponents == null) {
			return;
		}
		Set<DataFlowComponent> closed = Collections.newSetFromMap(new IdentityHashMap<DataFlowComponent, Boolean>());
		for (DataFlowTreeComponent treeComponent : flowTreeComponents) {
			close(treeComponent, closeRequest, closed);
		}
	}

	protected void close(DataFlowTreeComponent treeComponent, DataFlowComponentCloseRequest closeRequest, Set<DataFlowComponent> closed) {
		if (treeComponent == null) {
			return;
		}
		DataFlowComponent component = treeComponent.getDataFlowComponent();
		if (component != null && closed.add(component)) {
			try {
				component.close(closeRequest);
			} catch (Exception e) {
				log(closeRequest != null ? closeRequest.getContext() : null, "Could not close component " + component.getName(), e);
			}
		}
		List<DataFlowTreeComponent> children = treeComponent.getChildDataFlowTreeComponents();
		if (children != null) {
			for (DataFlowTreeComponent child : children) {
				close(child, closeRequest, closed);
			}
		}
	}
}
