package zalmerio.eye.search.computation.function.cluster.impl;

import org.apache.commons.math3.ml.clustering.Clusterer;
import org.apache.commons.math3.ml.clustering.FuzzyKMeansClusterer;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;

public class FuzzyKMeansClusteringHandler extends AbstractKMeansClusteringHandler {
	@Override
	protected Clusterer<ClusterableRow> getClusterer() {
		// A negative request value uses the configured value. If the result is still not positive,
		// or not above 1, it becomes 2.0. It is then clamped to the range 1 to 4.
		double fuzziness = clusteringRequest.getFuzziness();
		if(fuzziness < 0) {
			fuzziness = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.cluster.fuzziness", -1d);
		}
		if(fuzziness <= 1) {
			fuzziness = 2.0;
		}
		fuzziness = Math.max(fuzziness, 1);
		fuzziness = Math.min(fuzziness, 4);
		return new FuzzyKMeansClusterer<>(getK(), fuzziness, getMaxNumOfIterations(), getDistanceMeasure());
	}

	@Override
	protected String debugInfo() {
		return "Fuzzy";
	}
}
