/*
 * Clusters rows with DBSCAN, taking the radius and minimum neighbours from the request or from
 * configuration, then reports each clustered row with its distance to its cluster centre. Rows
 * that DBSCAN placed in no cluster are found afterwards by index and reported under the no-cluster
 * name.
 */
package zalmerio.eye.search.computation.function.cluster.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.ml.clustering.Cluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.Clusterer;
import org.apache.commons.math3.ml.clustering.DBSCANClusterer;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.cluster.ClusteringHandler;
import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;

public class DBScanClusteringHandler extends ClusteringHandler {
	@Override
	protected Clusterer<ClusterableRow> getClusterer() {
		// A negative radius means unset, and configuration supplies it, defaulting to 10; minimum
		// points work the same way, defaulting to 3.
		double eps = clusteringRequest.getEps();
		if(eps < 0) {
			eps = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.cluster.eps", 10d);
		}
		int minPoints = clusteringRequest.getMinPoints();
		if(minPoints < 0) {
			minPoints = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.cluster.minPoints", 3);
		}

		return new DBSCANClusterer<>(eps, minPoints, getDistanceMeasure());
	}

	@Override
	public void processAllClusterablePoints() {
		Set<Integer> nonAnomalyPointIndices = new HashSet<>();
		for (int i = 0; i < clusters.size(); i++) {
			String clusterName = String.valueOf(i);
			// DBSCAN yields plain clusters rather than centroid clusters, so, unlike the k-means
			// path, there is no cast here.
			Cluster<ClusterableRow> cluster = clusters.get(i);
			Clusterable center = getCenter(cluster);
			List<ClusterableRow> clusterPoints = cluster.getPoints();
			for (ClusterableRow clusterablePoint : clusterPoints) {
				// The noise pass below looks rows up by list position, so each row's index must
				// equal its position in clusterableRows.
				nonAnomalyPointIndices.add(clusterablePoint.getIndex());
				double distance = evaluator.distance(clusterablePoint, center);
				processOneClusterablePoint(clusterablePoint, distance, clusterPoints.size(), clusterName);
			}
		}
		// Equal counts mean every row landed in a cluster, provided the row indices are distinct.
		if(clusterableRows.size() == nonAnomalyPointIndices.size()) {
			return;
		}
		// Rows that DBSCAN left out of every cluster are reported as noise
		for(int i = 0; i < clusterableRows.size(); i++) {
			if(! nonAnomalyPointIndices.contains(i)) {
				ClusterableRow anomalyClusterableRow = clusterableRows.get(i);
				// A noise row gets Integer.MAX_VALUE as its distance and the total row count as
				// its group size.
				processOneClusterablePoint(anomalyClusterableRow, Integer.MAX_VALUE, clusterableRows.size(), NO_CLUSTER_NAME);
			}
		}
	}

	@Override
	protected String debugInfo() {
		return "DBScan";
	}
}
