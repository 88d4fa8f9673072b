package zalmerio.logic.data.aggregation;

/**
 * Entry point that builds one aggregation server and starts its scheduled units.
 */
public class Aggregator {

	AggregationServer server = null;

	public Aggregator() {
		init();
	}

	private void init() {
		server = new AggregationServer();
	}

	public void startAggregationServer() {
		server.startServer();
	}
	
	public void stopAggregationServer(){
		server.stopServer();
	}
	
	public static void main(String[] args){
		Aggregator aggregator = new Aggregator();
		aggregator.startAggregationServer();
	}
}
