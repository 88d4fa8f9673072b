package com.zalmerio.plugins.common.interfaces.functions.complex;

import java.io.Serializable;

/**
 * A computation function of a plug-in: it gets the values of its input columns event by event and
 * gives its result at the end (a JSON array of rows, or another value).
 */
public interface ComplexFunction extends Cloneable {

	public void init() throws Exception;

	public void processEventData(Object[] data);

	public Object getFinalData();

	public Object clone() throws CloneNotSupportedException;

	public boolean isMerge();

	public void mergeFunction(ComplexFunction function) throws Exception;

	public Serializable getFunctionSerialiaze() throws Exception;

	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception;
}
