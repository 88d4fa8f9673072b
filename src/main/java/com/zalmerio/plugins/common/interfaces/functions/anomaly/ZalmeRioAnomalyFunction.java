package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;

/**
 * An anomaly detection function of a plug-in: initialized with the meta of the data, it gets the
 * metrics one by one and gives its anomalies at the end. Functions that can be merged (of several
 * parts of the data) say so.
 */
public interface ZalmeRioAnomalyFunction {

	public void init(ZalmeRioAnomalyFunctionMeta meta) throws Exception;

	public void processMetric(ZalmeRioAnomalyMetric metric);

	public AnomalyResults getFinalData(FinalAnomalyRequest request);

	public ZalmeRioAnomalyFunction cloneFunction() throws CloneNotSupportedException;

	public boolean isMerge();

	public void mergeFunction(Object functionObject);

	public Serializable getFunctionSerialiaze() throws Exception;

	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception;
}
