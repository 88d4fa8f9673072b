/*
 * Forecast operation that takes all its parsing and behaviour from
 * AnomalySearchComputationOperation.
 */
package zalmerio.eye.search.query.operation.anomaly;

public class ForecastSearchComputationOperation extends AnomalySearchComputationOperation {

	private static final long serialVersionUID = -6084993796573906703L;
}
