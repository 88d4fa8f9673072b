package zalmerio.eye.search.computation.function.cluster.impl.distance;

import java.util.Arrays;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.util.FastMath;

/**
 * Distance measure backed by Pearson's correlation. compute returns 1 - r, with r taken from
 * compute2, which returns the raw r.
 */
public class PearsonsCorrelationDistance implements DistanceMeasure {
    private static final long serialVersionUID = 1489353522138540229L;

    @Override
    public double compute(double[] a, double[] b) throws DimensionMismatchException {
        return 1 - compute2(a, b);
    }

    //	1 - r, with Pearson's r computed by hand
    public double compute1(double[] a, double[] b) throws DimensionMismatchException {
        // Sums of co-deviation and squared deviations for each vector, used as the numerator and
        // denominator of r.
        double mone = 0, mahaneXSum = 0, mahaneYSum = 0;
        // With an empty array this divides zero by zero and the mean is NaN.
        double meanX = Arrays.stream(a).sum() / a.length;
        double meanY = Arrays.stream(b).sum() / b.length;
        // Only a's length is walked, so a longer b is ignored and a shorter b throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < a.length; i++) {
            mone += (a[i] - meanX) * (b[i] - meanY);
            mahaneXSum += FastMath.pow((a[i] - meanX), 2);
            mahaneYSum += FastMath.pow((b[i] - meanY), 2);
        }
        double mahaneXMahaneY = mahaneXSum * mahaneYSum;
        double sqrMahaneXMahaneY = FastMath.sqrt(mahaneXMahaneY);
        // For a = {1,2,3}, b = {2,4,6}: sums 4, 2 and 8, sqrt(16) = 4, so 1 - 4/4 = 0. A constant
        // vector gives 0/0 and the result is NaN.
        return 1 - (mone / sqrMahaneXMahaneY);
    }

    /**
     * Returns r in [-1, 1], not 1 - r as compute1 does.
     */
    public double compute2(double[] a, double[] b) throws DimensionMismatchException {
        //		returns Pearson's correlation coefficient r of the two vectors
        PearsonsCorrelation distance = new PearsonsCorrelation();
        return distance.correlation(a, b);
    }
}
