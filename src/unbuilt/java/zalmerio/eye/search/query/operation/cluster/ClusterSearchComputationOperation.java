/*
 * Reads clustering settings from the operation text into a ClusteringRequest and hands that
 * request to a ClusterSearchDataComputationFunction. updateData must run before
 * createSearchDataComputationFunction, or the function receives a null request. The text is split
 * on ';' into key=value pairs. The boolean flags fall back to configuration properties and then to
 * false. Numeric parameters that are absent stay at -1. Validation passes every input column
 * through to the outputs, on top of the parent's output columns.
 */
package zalmerio.eye.search.query.operation.cluster;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.common.PropsWrapper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.cluster.ClusterSearchDataComputationFunction;
import zalmerio.eye.search.computation.function.cluster.ClusteringRequest;
import zalmerio.eye.search.computation.function.cluster.common.ClusteringType;
import zalmerio.eye.search.computation.function.cluster.common.DistanceType;
import zalmerio.eye.search.query.operation.predefined.PredefinedFunctionSearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ClusterSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {

	private static final long serialVersionUID = 3537641325004518100L;

	private ClusteringRequest clusteringRequest;

	public void updateData() throws Exception {
		super.updateData();

		// A new request is made on each call, so empty operation text gives a request with its own
		// defaults instead of keeping earlier settings.
		clusteringRequest = new ClusteringRequest();
		if (StringUtil.isEmpty(operationData)) {
			return;
		}
		String opData = operationData.trim();

		// Pairs use '=' here, not the ':' used by the anomaly operations; for example
		// "k=3;eps=0.5" sets k to 3 and eps to 0.5 and leaves the other numbers at -1.
		Properties prop = ZalmerioUtil.getPropertiesFromString(opData, ";", "=", true);

		PropsWrapper propsWrapper = new PropsWrapper(prop);

		PropertyManager propMng = Configuration.getInstance().getPropertiesManager();

		// Missing algo or distance keys pass "" to the fromString parsers.
		clusteringRequest.setClusteringType(ClusteringType.fromString(propsWrapper.get("algo", "")));
		clusteringRequest.setDistanceType(DistanceType.fromString(propsWrapper.get("distance", "")));
		// The query value wins; without it the configuration property is used, and without that,
		// false.
		clusteringRequest
				.setShowOnlyGroup(propsWrapper.get("showOnlyGroup", propMng.getPropertyAsBoolean("complexQuery.computation.cluster.showOnlyGroup", false)).booleanValue());
		clusteringRequest.setDebug(propsWrapper.get("debug", propMng.getPropertyAsBoolean("complexQuery.computation.cluster.debug", false)).booleanValue());
		// -1 is the value used for every numeric parameter the text leaves out.
		clusteringRequest.setK(propsWrapper.get("k", -1).intValue());
		clusteringRequest.setNumTrials(propsWrapper.get("numTrials", -1).intValue());
		clusteringRequest.setFuzziness(propsWrapper.get("fuzziness", -1d).doubleValue());
		clusteringRequest.setMaxNumOfIterations(propsWrapper.get("maxNumOfIterations", -1).intValue());
		clusteringRequest.setEps(propsWrapper.get("eps", -1d).doubleValue());
		clusteringRequest.setMinPoints(propsWrapper.get("minPoints", -1).intValue());
	}

	public SearchDataComputationFunction createSearchDataComputationFunction() {
		ClusterSearchDataComputationFunction clusterSearchDataComputationFunction = new ClusterSearchDataComputationFunction(clusteringRequest);
		return clusterSearchDataComputationFunction;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void validateQueryOperarion(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames) throws Exception {
		super.validateQueryOperarion(globalResultsToColumnNames, inputColumnNames, outputColumnNames);
		// Clustering keeps the input rows' columns, so all of them are reported as outputs
		// alongside those the parent added.
		outputColumnNames.addAll(inputColumnNames);
	}

	@Override
	public String getType() {
		return "cluster";
	}

}
