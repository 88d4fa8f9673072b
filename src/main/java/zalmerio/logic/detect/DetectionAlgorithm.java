package zalmerio.logic.detect;

/**
 * A step of transaction detection: reads the events the detector sampled into its repository and
 * adds the transactions it finds to the results graph.
 */
public interface DetectionAlgorithm {

	public void runDetection (TXDetector detector , TXDetectedResults results);
}
