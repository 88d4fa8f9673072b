package zalmerio.logic.data.aggregation;

import zalmerio.logic.data.DataServicesConfiguration;

/**
 * Entry point that builds one aggregation server on the aggregation service of the logic data
 * configuration and starts its scheduled units.
 */
public class Aggregator {

	AggregationServer server = null;

	public Aggregator() {
		init();
	}

	private void init() {
		server = new AggregationServer();
		server.setDataService(AggregationConfiguration.getInstance());
		server.init();
	}

	public void startAggregationServer() {
		server.startServer();
	}
	
	public void stopAggregationServer(){
		server.stopServer();
	}
	
	public static void main(String[] args){
		DataServicesConfiguration.getInstance().loadConfiguration();
		Aggregator aggregator = new Aggregator();
		aggregator.startAggregationServer();
	}
}
