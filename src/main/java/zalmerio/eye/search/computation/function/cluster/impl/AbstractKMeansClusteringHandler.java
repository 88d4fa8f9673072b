/*
 * Shared k-means logic: works out k for a request and turns each centroid cluster into per-row
 * results. Subclasses supply the clusterer, and this class then walks the clusters it produced,
 * measuring every member against its cluster centre.
 */
package zalmerio.eye.search.computation.function.cluster.impl;

import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;

import zalmerio.eye.search.computation.function.cluster.ClusteringHandler;
import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;

public abstract class AbstractKMeansClusteringHandler extends ClusteringHandler {
	public static final int DEFAULT_K_VALUE = 5;

	// When no k was requested, estimate it from the number of rows relative to the non-empty values
	protected int getK() {
		int k = clusteringRequest.getK();
		if(k < 0) {
			if (clusteringRequest.getNonEmptyCount() > 0) {
				// Example: 100 rows, 6 original columns and 2 group indices give a factor of 5;
				// with 50 non-empty values, k = 100 * 5 / 50 = 10. Integer division truncates.
				k = (clusterableRows.size() * (clusteringRequest.getOrigNumOfOldColumns() - clusteringRequest.getGroupIndices().size() + 1)) / clusteringRequest.getNonEmptyCount();
			} else {
				k = DEFAULT_K_VALUE;
			}
			// The estimate never drops below 5.
			k = Math.max(k, DEFAULT_K_VALUE);
		}
		// Applies to requested values too: with 3 rows, a requested or estimated k of 5 becomes 3,
		// and no rows gives 0.
		k = Math.min(k, clusterableRows.size());
		return k;
	}

	protected KMeansPlusPlusClusterer<ClusterableRow> getkMeansPlusPlusClusterer() {
		// Built anew on each call, so k reflects the rows present at that moment.
		return new KMeansPlusPlusClusterer<>(getK(), getMaxNumOfIterations(), getDistanceMeasure());
	}

	@Override
	public void processAllClusterablePoints() {
		for (int i = 0; i < clusters.size(); i++) {
			String clusterName = String.valueOf(i);
			// Every subclass's clusterer must return CentroidCluster instances, or this cast
			// throws ClassCastException. Clusters are named by their list position: "0", "1" and
			// so on.
			CentroidCluster<ClusterableRow> cluster = (CentroidCluster<ClusterableRow>) clusters.get(i);
			Clusterable center = getCenter(cluster);
			List<ClusterableRow> clusterPoints = cluster.getPoints();
			for (ClusterableRow clusterablePoint : clusterPoints) {
				double distance = evaluator.distance(clusterablePoint, center);
				processOneClusterablePoint(clusterablePoint, distance, clusterPoints.size(), clusterName);
			}
		}
	}

}
