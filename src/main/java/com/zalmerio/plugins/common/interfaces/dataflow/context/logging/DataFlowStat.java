package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

/**
 * One statistics entry of a flow run: its level, its source (for example the log id) and its data.
 */
public class DataFlowStat {
	protected LoggingLevel level;
	protected String source;
	protected Object dataObj;

	public DataFlowStat() {
	}

	public DataFlowStat(LoggingLevel level, String source, Object dataObj) {
		this.level = level;
		this.source = source;
		this.dataObj = dataObj;
	}

	public LoggingLevel getLevel() {
		return level;
	}

	public void setLevel(LoggingLevel level) {
		this.level = level;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Object getDataObj() {
		return dataObj;
	}

	public void setDataObj(Object dataObj) {
		this.dataObj = dataObj;
	}
}
