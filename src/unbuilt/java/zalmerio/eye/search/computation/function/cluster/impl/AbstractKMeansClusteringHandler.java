/*
 * K-means++ base for clustering handlers. It picks the cluster count and builds the clusterer with
 * the configured iteration limit and the evaluator's distance. After clustering, it writes one
 * output row per point, holding the point's distance to its cluster center, the cluster's size and
 * the cluster's index as its name.
 */
package zalmerio.eye.search.computation.function.cluster.impl;

import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.cluster.ClusteringHandler;
import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;

public abstract class AbstractKMeansClusteringHandler extends ClusteringHandler {



	protected int  getK() {
		int k = clusteringRequest.getK();
		// Negative k means derive it: rows times (original old columns minus group columns plus
		// one), integer-divided by the non-empty count, never below the configured default (5 if
		// unset); e.g. 100 rows, 6 columns, 2 group columns and 50 non-empty give 100*5/50 = 10.
		if (k < 0) {
			int defaultK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.cluster.k", 5);
			if (clusteringRequest.getNonEmptyCount().intValue() > 0) {
				k = (this.clusterableRows.size() * (clusteringRequest.getOrigNumOfOldColumns() - clusteringRequest.getGroupIndices().size() + 1) / clusteringRequest.getNonEmptyCount().intValue());
			} else {
				k = defaultK;
			}
			k = Math.max(k, defaultK);
		}
		return k;
	}

	protected KMeansPlusPlusClusterer<ClusterableRow> getkMeansPlusPlusClusterer() {
		return new KMeansPlusPlusClusterer<>(getK(), getMaxNumOfIterations(), this.getDistanceMeasure());
	}


	@Override
	public void processAllClusterablePoints() {
		// cluster() must have run first, and since clusters are sorted largest first, the name "0"
		// goes to the largest cluster.
		for(int i=0; i<this.clusters.size(); i++) {
			String clusterName = String.valueOf(i);
			// The cast relies on the clusterer returning centroid clusters, as K-means++ does.
			CentroidCluster<ClusterableRow> cluster = (CentroidCluster<ClusterableRow>) this.clusters.get(i);
			Clusterable center = getCenter(cluster);
			List<ClusterableRow> clusterPoints = cluster.getPoints();

			for (ClusterableRow clusterablePoint : clusterPoints) {
				double distance = evaluator.distance(clusterablePoint, center);
				processOneClusterablePoint(clusterablePoint, distance, clusterPoints.size(), clusterName);
			}
		}
	}

}
