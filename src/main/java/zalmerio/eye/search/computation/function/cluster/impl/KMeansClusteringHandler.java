/*
 * Runs a single k-means++ clustering, with k and the distance measure taken from the shared
 * k-means logic, and reports Kmeans as its debug info.
 */
package zalmerio.eye.search.computation.function.cluster.impl;

import org.apache.commons.math3.ml.clustering.Clusterer;

import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;

public class KMeansClusteringHandler extends AbstractKMeansClusteringHandler {
	@Override
	protected Clusterer<ClusterableRow> getClusterer() {
		return getkMeansPlusPlusClusterer();
	}

	@Override
	protected String debugInfo() {
		return "Kmeans";
	}
}
