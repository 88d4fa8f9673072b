package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The results of an anomaly function, one per algorithm.
 */
public class AnomalyResults implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<AnomalyAlgorithmResult> algorithmResults = new ArrayList<AnomalyAlgorithmResult>();

	public List<AnomalyAlgorithmResult> getAlgorithmResults() {
		return algorithmResults;
	}

	public void setAlgorithmResults(List<AnomalyAlgorithmResult> algorithmResults) {
		this.algorithmResults = algorithmResults;
	}

	public void addAlgoritmResult(AnomalyAlgorithmResult result) {
		algorithmResults.add(result);
	}
}
