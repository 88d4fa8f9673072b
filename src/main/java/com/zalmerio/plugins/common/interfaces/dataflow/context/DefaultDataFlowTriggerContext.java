package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowAddListenerRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowListener;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps the listeners of a flow run by trigger type and tells them of each trigger. A listener that
 * fails is logged; the others are still told.
 */
public class DefaultDataFlowTriggerContext {
	protected static final Logger log = Logger.getLogger(DefaultDataFlowTriggerContext.class);

	protected Map<DataFlowTriggerType, List<DataFlowListener>> typeToListeners = new EnumMap<DataFlowTriggerType, List<DataFlowListener>>(DataFlowTriggerType.class);

	public synchronized void addListener(DataFlowAddListenerRequest request) {
		if (request == null || request.getListener() == null || request.getTriggerTypes() == null) {
			return;
		}
		for (DataFlowTriggerType type : request.getTriggerTypes()) {
			if (type == null) {
				continue;
			}
			List<DataFlowListener> listeners = typeToListeners.get(type);
			if (listeners == null) {
				listeners = new CopyOnWriteArrayList<DataFlowListener>();
				typeToListeners.put(type, listeners);
			}
			if (!listeners.contains(request.getListener())) {
				listeners.add(request.getListener());
			}
		}
	}

	public synchronized void removeListener(DataFlowListener listener) {
		for (List<DataFlowListener> listeners : typeToListeners.values()) {
			listeners.remove(listener);
		}
	}

	public boolean hasListeners(DataFlowTriggerType type) {
		List<DataFlowListener> listeners = typeToListeners.get(type);
		return listeners != null && !listeners.isEmpty();
	}

	public void trigger(DataFlowTriggerEvent triggerEvent) {
		if (triggerEvent == null) {
			return;
		}
		List<DataFlowListener> listeners;
		synchronized (this) {
			List<DataFlowListener> registered = typeToListeners.get(triggerEvent.getType());
			if (registered == null) {
				return;
			}
			listeners = new ArrayList<DataFlowListener>(registered);
		}
		for (DataFlowListener listener : listeners) {
			try {
				listener.trigger(triggerEvent);
			} catch (Exception e) {
				log.error("Data flow listener failed on trigger " + triggerEvent.getType(), e);
			}
		}
	}

	public synchronized void close() {
		typeToListeners.clear();
	}
}
