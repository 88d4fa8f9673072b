package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * What the filter, transform and send components share: id, name, the configuration they were
 * initialized with, and logging into the flow's logging context.
 */
public abstract class AbstractDataFlowComponent implements DataFlowComponent {
	private static final Logger logger = Logger.getLogger(AbstractDataFlowComponent.class);

	public static final String ID_JSON_KEY = "id";

	protected String id = null;
	protected String name = null;
	protected JSONObject conf = null;

	/**
	 * Keeps the configuration and takes the id from it when it has one. Subclasses call this first
	 * and read their own keys after.
	 */
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		if (initRequest != null) {
			this.conf = initRequest.getConf();
			if (this.conf != null) {
				Object idObj = this.conf.get(ID_JSON_KEY);
				if (idObj instanceof String && !((String) idObj).isEmpty()) {
					this.id = (String) idObj;
				}
			}
		}
		return DataFlowComponentInitResponse.ok();
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * The id is also written into the kept configuration, so a flow saved from its configuration
	 * keeps the ids given to its components.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setId(String id) {
		this.id = id;
		if (conf != null && id != null) {
			conf.put(ID_JSON_KEY, id);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public JSONObject getConf() {
		return conf;
	}

	/**
	 * A component holds nothing that needs releasing unless a subclass says so; the configuration
	 * is dropped.
	 */
	@Override
	public void close(DataFlowComponentCloseRequest closeRequest) {
		this.conf = null;
	}

	/**
	 * Logs into the context's logging context, or into this class's logger when there is none.
	 */
	protected void log(String message, LoggingLevel level, Throwable t, DataFlowContext context) {
		String fullMessage = "[" + getType() + ":" + getName() + (id != null ? ":" + id : "") + "] " + message;
		DataFlowLoggingContext loggingContext = context != null ? context.getLoggingContext() : null;
		if (loggingContext != null) {
			loggingContext.log(fullMessage, level, t);
			return;
		}
		LoggingLevel chosenLevel = level != null ? level : LoggingLevel.ERROR;
		switch (chosenLevel) {
		case DEBUG:
			logger.debug(fullMessage, t);
			break;
		case INFO:
			logger.info(fullMessage, t);
			break;
		case WARN:
			logger.warn(fullMessage, t);
			break;
		default:
			logger.error(fullMessage, t);
			break;
		}
	}
}
