/*
 * Checks data flow configurations and reports problems as a DataFlowValidationResponse rather than
 * throwing to the caller. validateAllConfigs scans every flow for missing components and repeated
 * sourceId components. validateOneConfig checks one flow in two passes: validateEachComponent
 * checks each component's name, type and buildability, then validateDataFlowConfig checks where
 * sourceId components sit. Errors from the first pass carry a character range for the bad
 * component, found by summing the JSON string lengths of the components before it. Both public
 * methods return an empty response at once when the dataflow.validate property is false.
 */
package zalmerio.eye.data.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.builder.DataFlowBuilder;
import zalmerio.eye.data.dataflow.exceptions.DataFlowConfigSyntaxException;
import zalmerio.eye.data.dataflow.exceptions.DataFlowConfigSyntaxWithPositionException;
import zalmerio.eye.data.dataflow.impl.filters.DataFlowSourceIdFilter;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.data.forwarders.extended.DataFlowsConfig;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowValidationResponse;

public class DataFlowConfigValidator {

	public DataFlowValidationResponse validateAllConfigs(DataFlowsConfig flowsConfig) {

		// The property defaults to true, so validation is skipped only when it is set to false; an
		// empty response means no errors.
		boolean validate = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.validate", true);
		if (!validate) {
			return new DataFlowValidationResponse();
		}
		
		
		
		if (flowsConfig == null || CollectionUtils.isEmpty(flowsConfig.getDataFlowConfigs())) {
			return DataFlowValidationResponse.generalError("No data flows were provided");
		}
		
		// Once any flow has a sourceId reading the default input set, an empty id list or allData,
		// this stays true and the sourceId count is skipped for every later flow.
		boolean hasAtLeastOneInputSetSource = false;
		for (DataFlowConfig dataFlowConfig : flowsConfig.getDataFlowConfigs()) {
			List<JSONObject> dataFlowComponentConfigs = dataFlowConfig.getDataFlowComponentConfigs();
			
			if (CollectionUtils.isEmpty(dataFlowComponentConfigs) || StringUtil.isNotEmpty(dataFlowConfig.getError())) {
				// A flow that already carries an error string gets the same message as a flow with
				// no components.
				return DataFlowValidationResponse.generalError("At least one data flow component should be configured for a data flow " + dataFlowConfig.getId());	
			}
			
			// Only sourceId components add their JSON length here, so a second sourceId's range
			// starts after the first sourceId's text; for example, a first sourceId 40 characters
			// long gives a range of 40 to 40 plus the second one's length.
			int charsFromTheStart = 0;
			int numOfSourceIdComponents = 0;
			if (!hasAtLeastOneInputSetSource) {
				for (JSONObject dataFlowComponent : dataFlowComponentConfigs) {
					if ("sourceId".equals(dataFlowComponent.get(DataFlowComponentConsts.NAME_KEY))) {
						if (++numOfSourceIdComponents > 1) {
							return DataFlowValidationResponse.generalError("At most one sourceId component should be configured for a data flow", charsFromTheStart, charsFromTheStart + dataFlowComponent.toJSONString().length());	
						}

						List<String> sourceIds = DataFlowSourceIdFilter.getIdsFromComponent(dataFlowComponent);
						
						// The == test matches only the DEFAULT_INPUT_SET list instance itself, not
						// an equal copy; allData is compared ignoring case.
						if (sourceIds == DataFlowSourceIdFilter.DEFAULT_INPUT_SET 
								|| CollectionUtils.isEmpty(sourceIds)
								|| sourceIds.stream().anyMatch(sourceId -> sourceId.equalsIgnoreCase("allData"))) {
							hasAtLeastOneInputSetSource = true;
						}

						charsFromTheStart += dataFlowComponent.toJSONString().length();	
					}
				}	
			}	
		}
	
		return new DataFlowValidationResponse();
	}	
	
	public DataFlowValidationResponse validateOneConfig(DataFlowConfig flowConfig) {
		DataFlowValidationResponse dataFlowValidationResponse = new DataFlowValidationResponse();
		boolean validate = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.validate", true);
		if (!validate) {
			return dataFlowValidationResponse;
		}

		// A null list fails as a syntax error with no position, while an empty list passes
		// validateEachComponent and is rejected by validateDataFlowConfig.
		try {
			List<JSONObject> dataFlowComponentConfigs = flowConfig.getDataFlowComponentConfigs();
			if (dataFlowComponentConfigs == null) {
				throw new DataFlowConfigSyntaxException("No components were provided");	
			}
			
			validateEachComponent(flowConfig, dataFlowValidationResponse);
			validateDataFlowConfig(flowConfig);
		} catch (DataFlowConfigSyntaxWithPositionException e) {
			// Caught before the plain syntax exception so that the same response object is
			// returned, keeping the error range that validateEachComponent set.
			dataFlowValidationResponse.setErrorType("Syntax");
			dataFlowValidationResponse.setDataFlowError(e.getMessage());
			return dataFlowValidationResponse;
		} catch (DataFlowConfigSyntaxException e) {
			// A new response is created here, so it carries no error range.
			dataFlowValidationResponse = DataFlowValidationResponse.syntaxError(e.getMessage());
		} catch (Exception e) {
			// Any other failure, such as a ClassCastException from a non-string name or type,
			// becomes a general build error.
			dataFlowValidationResponse = DataFlowValidationResponse.generalError("Could not build data flow");
		}
		
		return dataFlowValidationResponse;
	}
	
	/**
	 * Stops at the first bad component, after writing that component's character range onto the
	 * given response.
	 */
	private void validateEachComponent(DataFlowConfig flowConfig, DataFlowValidationResponse dataFlowValidationResponse) {
		List<JSONObject> dataFlowComponentConfigs = flowConfig.getDataFlowComponentConfigs();
		int charsFromTheStart = 0;
		// One scratch config with the flow's id is reused, and its component list is replaced for
		// each component that gets built.
		DataFlowConfig tmpDataFlowConfig = new DataFlowConfig();
		tmpDataFlowConfig.setId(flowConfig.getId());
		
		for (JSONObject dataFlowComponentConfig : dataFlowComponentConfigs) {
			try {
				
				String componentName = (String) dataFlowComponentConfig.get(DataFlowComponentConsts.NAME_KEY);
				if (!DataFlowManager.getInstance().hasComponentFactory(componentName)) {
					throw new DataFlowConfigSyntaxException("There is no component with name: " + componentName);
				}
				
				String componentType = (String) dataFlowComponentConfig.get(DataFlowComponentConsts.TYPE_KEY);
				if (!hasComponentType(componentType)) {
					throw new DataFlowConfigSyntaxException("There is no component with type: " + componentType);
				}
	
				// sourceId components are checked by name and type only and are not built on their
				// own.
				if (!"sourceId".equals(componentName)) {
					// Build a flow holding only this component to check that it can be built
					tmpDataFlowConfig.setDataFlowComponentConfigs(Arrays.asList(dataFlowComponentConfig));
					tryToBuildDataFlowFromFlowConfig(tmpDataFlowConfig);
				}
				// Runs only after a component passes, so at a failure the offset is the total JSON
				// length of the components before it.
				charsFromTheStart += dataFlowComponentConfig.toJSONString().length();
			} catch (DataFlowConfigSyntaxException e) {
				// For example, earlier components of 30 and 45 characters and a failing one of 20
				// give the range 75 to 95.
				dataFlowValidationResponse.setErrorIndexStart(charsFromTheStart);
				dataFlowValidationResponse.setErrorIndexEnd(charsFromTheStart + dataFlowComponentConfig.toJSONString().length());
				throw new DataFlowConfigSyntaxWithPositionException(e.getMessage());
			}
		}
		
	}

	private boolean hasComponentType(String componentType) {
		boolean hasComponentType = false;
		try {
			// Enum valueOf throws for an unknown name and for null, so both cases give false.
			DataFlowComponentType.valueOf(componentType);
			hasComponentType = true;
		} catch (Exception e) {
			hasComponentType = false;
		}
		return hasComponentType;
	}
	
	
	/**
	 * Validating that we have at least one component, that the first one is a sourceId and that there is no other sourceId
	 */
	private void validateDataFlowConfig(DataFlowConfig flowConfig) {
		// A null config or list passes silently here, because validateOneConfig has already
		// rejected a null list.
		if (flowConfig != null && flowConfig.getDataFlowComponentConfigs() != null) {
			int numOfComponents = flowConfig.getDataFlowComponentConfigs().size();
			if (numOfComponents < 1) {
				throw new DataFlowConfigSyntaxException("There should be at least one data flow component");
			}
			
			
			List<JSONObject> dataFlowComponentConfigs = flowConfig.getDataFlowComponentConfigs();
			JSONObject firstComponent = dataFlowComponentConfigs.get(0);
			
			
			if (!"sourceId".equals(firstComponent.get(DataFlowComponentConsts.NAME_KEY))) {
				throw new DataFlowConfigSyntaxException("There first component should be a Flow Source component");	
			}
			
			if (numOfComponents == 1) {
				return;
			}
			
			// Starts at index 1 because index 0 has already been checked to be the sourceId.
			for (int i = 1; i < dataFlowComponentConfigs.size(); i++) {
				JSONObject dataFlowComponentConfig = dataFlowComponentConfigs.get(i);
				
				if ("sourceId".equals(dataFlowComponentConfig.get(DataFlowComponentConsts.NAME_KEY))) {
					throw new DataFlowConfigSyntaxException("There should be only one Flow Source component");	
				}
			}
		}

	}
	
	private void tryToBuildDataFlowFromFlowConfig(DataFlowConfig flowConfig) {
		DataFlow dataFlow = DataFlowBuilder.builder().config(flowConfig).build();
		// A null build result becomes a syntax error with no message, which validateEachComponent
		// then wraps with the component's range.
		if (dataFlow == null) {
			throw new DataFlowConfigSyntaxException();
		}
	}

	
	/**
	 * Reads a data flows JSON file from a fixed local path, validates all of its flows, prints the
	 * response and exits the JVM.
	 */
	public static void main(String[] args) {
		String path = "C:\\git\\Git_Intellij\\ZalmeRioCenter\\src\\test\\xpolog\\dataflow\\api\\data-flow-builder-error3.json";
		
		DataFlowsConfig dataFlowsConfig = JSONUtil.parseJSONWithMapper(new DataFlowsConfig(), path);
		
		DataFlowConfigValidator dataFlowConfigValidator = new DataFlowConfigValidator();
		DataFlowValidationResponse dataFlowValidationResponse = dataFlowConfigValidator.validateAllConfigs(dataFlowsConfig);
		
		JSONUtil.stringify(dataFlowsConfig.getDataFlowConfigs().get(0), false);
		System.out.println(dataFlowValidationResponse);
		System.exit(0);
	}
}
