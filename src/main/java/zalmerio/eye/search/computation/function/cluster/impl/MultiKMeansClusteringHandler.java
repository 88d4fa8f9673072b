/*
 * Runs the shared k-means++ clusterer several times and keeps the best run, which the library
 * judges by the smallest sum of cluster variances. The trial count comes from the request, or from
 * configuration when it is negative, defaulting to 3.
 */
package zalmerio.eye.search.computation.function.cluster.impl;

import org.apache.commons.math3.ml.clustering.Clusterer;
import org.apache.commons.math3.ml.clustering.MultiKMeansPlusPlusClusterer;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;

public class MultiKMeansClusteringHandler extends AbstractKMeansClusteringHandler {
	@Override
	protected Clusterer<ClusterableRow> getClusterer() {
		int numTrials = clusteringRequest.getNumTrials();
		if(numTrials < 0) {
			numTrials = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.cluster.numTrials", 3);
		}
		return new MultiKMeansPlusPlusClusterer<>(getkMeansPlusPlusClusterer(), numTrials);
	}

	@Override
	protected String debugInfo() {
		return "MultiKMeans";
	}
}
