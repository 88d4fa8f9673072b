package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The anomalies one algorithm found.
 */
public class AnomalyAlgorithmResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private List<AnomalySingleResult> anomaliesResults = new ArrayList<AnomalySingleResult>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AnomalySingleResult> getAnomaliesResults() {
		return anomaliesResults;
	}

	public void setAnomaliesResults(List<AnomalySingleResult> anomaliesResults) {
		this.anomaliesResults = anomaliesResults;
	}

	public void addResult(AnomalySingleResult result) {
		anomaliesResults.add(result);
	}
}
