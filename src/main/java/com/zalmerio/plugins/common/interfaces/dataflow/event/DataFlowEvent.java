package com.zalmerio.plugins.common.interfaces.dataflow.event;

import java.io.Serializable;

import org.json.simple.JSONObject;

/**
 * An event that runs through a data flow.
 * <ul>
 * <li>meta: what describes the source (lbmId, columns, ftypes, exts)</li>
 * <li>data: "origData" (origMessage, origDate, origHost, origRef) and "eventData" (column name to value)</li>
 * <li>result: what the flow makes of the event; a sender forwards its text</li>
 * </ul>
 * clone() is shallow: meta, data and result are shared with the original.
 */
public interface DataFlowEvent extends Cloneable, Serializable {

	public JSONObject getMeta();

	public void setMeta(JSONObject meta);

	public JSONObject getData();

	public void setData(JSONObject data);

	public Object getResult();

	public void setResult(Object result);

	public Object clone() throws CloneNotSupportedException;
}
