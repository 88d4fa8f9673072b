/*
 * Scores clusterings by the sum of cluster variances under a chosen distance measure. It makes the
 * distance and centroid helpers public, which the library keeps protected, so handlers in other
 * packages can measure each point against its cluster centre.
 */
package zalmerio.eye.search.computation.function.cluster;

import org.apache.commons.math3.ml.clustering.Cluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.evaluation.SumOfClusterVariances;
import org.apache.commons.math3.ml.distance.DistanceMeasure;

import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;

public class DefaultClusterEvaluator extends SumOfClusterVariances<ClusterableRow> {
	/**
	 * Kept here because the parent holds its measure privately; the getter hands back this same
	 * instance.
	 */
	protected DistanceMeasure distanceMeasure;
	public DefaultClusterEvaluator(DistanceMeasure measure) {
		super(measure);
		this.distanceMeasure = measure;
	}

	@Override
	public boolean isBetterScore(double score1, double score2) {
		// Inherited rule: the lower variance sum counts as the better score.
		return super.isBetterScore(score1, score2);
	}

	@Override
	public double distance(Clusterable p1, Clusterable p2) {
		return super.distance(p1, p2);
	}

	@Override
	public Clusterable centroidOf(Cluster<ClusterableRow> cluster) {
		return super.centroidOf(cluster);
	}

	public DistanceMeasure getDistanceMeasure() {
		return distanceMeasure;
	}
}
