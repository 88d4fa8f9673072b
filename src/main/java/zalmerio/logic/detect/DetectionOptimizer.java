package zalmerio.logic.detect;

/**
 * Runs after all detection algorithms, to refine the results graph they built.
 */
public interface DetectionOptimizer {

	public void runOptimization (TXDetector detector , TXDetectedResults results);
}
