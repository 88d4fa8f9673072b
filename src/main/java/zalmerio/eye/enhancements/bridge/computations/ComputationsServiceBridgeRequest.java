/*
 * Flags that choose which parts the computation service returns, plus an optional time-frame
 * filter.
 */
package zalmerio.eye.enhancements.bridge.computations;

import java.io.Serializable;

public class ComputationsServiceBridgeRequest implements Serializable {
	
	private static final long serialVersionUID = 860401155901600479L;
	
	
	/**
	 * Defaults are data and info on, metadata off. getComputationDataModel runs each enabled step
	 * in the order data, meta, info.
	 */
	protected boolean addData = true;
	protected boolean addMeta = false;
	protected boolean addView = true;
	protected boolean addInfo = true;
	
	/**
	 * Null means no filter.
	 */
	protected ComputationsServiceBridgeRequestFilter filter = null;


	public boolean isAddData() {
		return addData;
	}


	public void setAddData(boolean addData) {
		this.addData = addData;
	}


	public boolean isAddMeta() {
		return addMeta;
	}


	public void setAddMeta(boolean addMeta) {
		this.addMeta = addMeta;
	}


	public boolean isAddView() {
		return addView;
	}


	public void setAddView(boolean addView) {
		this.addView = addView;
	}


	public ComputationsServiceBridgeRequestFilter getFilter() {
		return filter;
	}


	public void setFilter(ComputationsServiceBridgeRequestFilter filter) {
		this.filter = filter;
	}


	public boolean isAddInfo() {
		return addInfo;
	}


	public void setAddInfo(boolean addInfo) {
		this.addInfo = addInfo;
	}
	
}
