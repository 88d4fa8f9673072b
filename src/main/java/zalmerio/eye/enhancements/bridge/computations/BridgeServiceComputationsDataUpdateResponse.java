/*
 * Reply to a data-model update, holding an error text, untyped metadata and model info, all null
 * until set. The base service's default update returns null instead of an instance, so callers
 * must handle a missing response.
 */
package zalmerio.eye.enhancements.bridge.computations;

import java.io.Serializable;

public class BridgeServiceComputationsDataUpdateResponse implements Serializable {

	private static final long serialVersionUID = 3843552046402804163L;

	protected String error = null;
	protected Object dataModelMeta = null;
	protected BridgeServiceComputationsModelInfo modelInfo = null;
	
	public BridgeServiceComputationsDataUpdateResponse() {
		
	}
	
	public Object getDataModelMeta() {
		return dataModelMeta;
	}

	public void setDataModelMeta(Object dataModelMeta) {
		this.dataModelMeta = dataModelMeta;
	}

	public BridgeServiceComputationsModelInfo getModelInfo() {
		return modelInfo;
	}

	public void setModelInfo(BridgeServiceComputationsModelInfo modelInfo) {
		this.modelInfo = modelInfo;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
