package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;

/**
 * The values of the meta columns (such as the host) that go with one metric.
 */
public class ZalmeRioAnomalyMetricMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object[] metaDataColumns;

	public Object[] getMetaDataColumns() {
		return metaDataColumns;
	}

	public void setMetaDataColumns(Object[] metaDataColumns) {
		this.metaDataColumns = metaDataColumns;
	}
}
