/*
 * Reads a semicolon-separated list of key=value options from the operation text into a
 * ClusteringRequest, then hands that request to a ClusterSearchDataComputationFunction. updateData
 * has to run before createSearchDataComputationFunction, because the function is built from the
 * request it stores; until then the request field is null. During validation, every input column
 * name is also added to the output column set.
 */
package zalmerio.eye.search.query.operation.cluster;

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

public class ClusterSearchComputationOperation extends PredefinedFunctionSearchComputationOperation
{
	private static final long serialVersionUID = 3537641325004518100L;
	/**
	 * Replaced on every updateData call, so it reflects only the latest operation text.
	 */
	private ClusteringRequest clusteringRequest;

	@Override
	public void updateData() throws Exception
	{
		super.updateData();
		// Created before the empty check, so empty operation text still leaves a non-null request
		// with its default settings.
		clusteringRequest = new ClusteringRequest();
		if (StringUtil.isEmpty(operationData))
		{
			return;
		}

		String opData = operationData.trim();

		// Example: "k=3;eps=0.5" gives the properties k=3 and eps=0.5; keys that are absent fall
		// back to the defaults below.
		Properties prop = ZalmerioUtil.getPropertiesFromString(opData, ";", "=", true);
		PropsWrapper propsWrapper = new PropsWrapper(prop);
		PropertyManager propMng = Configuration.getInstance().getPropertiesManager();

		clusteringRequest.setClusteringType(ClusteringType.fromString(propsWrapper.get("algo", "")));
		clusteringRequest.setDistanceType(DistanceType.fromString(propsWrapper.get("distance", "")));
		// For showOnlyGroup and debug, an explicit key wins; otherwise the configured property is
		// used, and false if that is not set either.
		clusteringRequest.setShowOnlyGroup(propsWrapper.get("showOnlyGroup", propMng.getPropertyAsBoolean("complexQuery.computation.cluster.showOnlyGroup", false)));
		clusteringRequest.setDebug(propsWrapper.get("debug", propMng.getPropertyAsBoolean("complexQuery.computation.cluster.debug", false)));
		// Numeric options default to -1 or -1.0 when their key is absent, marking them as not
		// supplied in the operation text.
		clusteringRequest.setK(propsWrapper.get("k", -1));
		clusteringRequest.setNumTrials(propsWrapper.get("numTrials", -1));
		clusteringRequest.setFuzziness(propsWrapper.get("fuzziness", -1.0));
		clusteringRequest.setMaxNumOfIterations(propsWrapper.get("maxNumOfIterations", -1));
		clusteringRequest.setEps(propsWrapper.get("eps", -1.0));
		clusteringRequest.setMinPoints(propsWrapper.get("minPoints", -1));
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		ClusterSearchDataComputationFunction clusterSearchDataComputationFunction = new ClusterSearchDataComputationFunction(clusteringRequest);
		return clusterSearchDataComputationFunction;
	}

	@Override
	public void validateQueryOperarion(Set<String> inputColumnNames, Set<String> outputColumnNames) throws Exception
	{
		super.validateQueryOperarion(inputColumnNames, outputColumnNames);
		// All input column names are carried through to the output set.
		outputColumnNames.addAll(inputColumnNames);
	}

	@Override
	public String getType()
	{
		return "cluster";
	}
}
