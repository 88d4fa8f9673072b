/*
 * Serializable holder that carries a computation's data result, its model info and an untyped meta
 * object back from a bridge service; every field starts null and is set only through its setter.
 */
package zalmerio.eye.enhancements.bridge.computations;

import java.io.Serializable;

public class ComputationsServiceBridgeResponse implements Serializable{

	private static final long serialVersionUID = 614419778690041374L;
	
	protected ComputationsServiceDataResult dataResult = null;
	protected BridgeServiceComputationsModelInfo modelInfo = null;
	/**
	 * Untyped, so any extra payload can ride along, but it must itself be serializable for the
	 * whole response to serialize.
	 */
	protected Object meta = null;
	
	public ComputationsServiceBridgeResponse() {
		super();
	}

	public ComputationsServiceDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(ComputationsServiceDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public BridgeServiceComputationsModelInfo getModelInfo() {
		return modelInfo;
	}

	public void setModelInfo(BridgeServiceComputationsModelInfo modelInfo) {
		this.modelInfo = modelInfo;
	}

	public Object getMeta() {
		return meta;
	}

	public void setMeta(Object meta) {
		this.meta = meta;
	}
	

}
