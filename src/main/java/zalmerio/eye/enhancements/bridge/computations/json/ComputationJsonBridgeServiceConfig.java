/*
 * JSON-typed bridge service configuration: the constructor fixes the type to "json", so
 * createService resolves the JSON service class from the shared map unless serviceClass is set.
 * The extra fields hold a file path, result and data template paths and a default update action
 * type, all null until set.
 */
package zalmerio.eye.enhancements.bridge.computations.json;

import zalmerio.eye.enhancements.bridge.computations.config.ComputationEnhancementsBridgeServiceConfig;

public class ComputationJsonBridgeServiceConfig extends ComputationEnhancementsBridgeServiceConfig{

	protected String filePath = null;
	protected String resultTemplatePath = null;
	protected String dataTemplatePath = null;
	protected String updateDefaultActionType = null;
	
	public ComputationJsonBridgeServiceConfig() {
		super();
		setType("json"); 
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getResultTemplatePath() {
		return resultTemplatePath;
	}

	public void setResultTemplatePath(String resultTemplatePath) {
		this.resultTemplatePath = resultTemplatePath;
	}

	public String getDataTemplatePath() {
		return dataTemplatePath;
	}

	public void setDataTemplatePath(String dataTemplatePath) {
		this.dataTemplatePath = dataTemplatePath;
	}

	public String getUpdateDefaultActionType() {
		return updateDefaultActionType;
	}

	public void setUpdateDefaultActionType(String updateDefaultActionType) {
		this.updateDefaultActionType = updateDefaultActionType;
	}
	
	
}
