package zalmerio.eye.search.computation.function.cluster.impl.distance;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;

/**
 * Distance measure backed by Kendall's tau. The value is one minus the coefficient, in [0, 2], so more
 * similar vectors score lower.
 */
public class KendallsCorrelationDistance implements DistanceMeasure {
    private static final long serialVersionUID = -6540161964361500381L;

    @Override
    public double compute(double[] a, double[] b) throws DimensionMismatchException {
        //		computes Kendall's tau correlation coefficient of the two vectors
        KendallsCorrelation distance = new KendallsCorrelation();
        // Needs two arrays of equal length and at least two entries; the library throws otherwise.
        double result = distance.correlation(a, b);
        return 1 - result;
    }
}
