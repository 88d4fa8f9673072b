package zalmerio.eye.search.computation.function.cluster.impl.distance;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

/**
 * Distance measure backed by Spearman's rank correlation. The value is one minus the coefficient,
 * in [0, 2], so more similar vectors score lower.
 */
public class SpearmansCorrelationDistance implements DistanceMeasure {
    private static final long serialVersionUID = 5328314133052136562L;

    @Override
    public double compute(double[] a, double[] b) throws DimensionMismatchException {
        //		returns one minus Spearman's rank correlation coefficient of the two vectors
        SpearmansCorrelation distance = new SpearmansCorrelation();
        // Needs equal-length arrays with at least two entries; the library throws otherwise.
        return 1.0 - distance.correlation(a, b);
    }
}
