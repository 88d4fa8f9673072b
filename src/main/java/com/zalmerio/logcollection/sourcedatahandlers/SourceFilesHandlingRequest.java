/*
 * Holds three values passed together to source-file handling: a LinearMultiDataSourceManager, a
 * reference time and a current data-source position. Each has a getter and a setter, and none of
 * the values is checked.
 */
package com.zalmerio.logcollection.sourcedatahandlers;

import zalmerio.eye.data.source.LinearMultiDataSourceManager;

public class SourceFilesHandlingRequest {
	
	protected LinearMultiDataSourceManager lmdsm;
	/**
	 * Both numeric fields stay at -1 when the no-argument constructor is used and no setter is
	 * called.
	 */
	protected long refrenceTime = -1;
	protected int currDsPosition = -1;
	public SourceFilesHandlingRequest() {
		
	}
	public SourceFilesHandlingRequest(LinearMultiDataSourceManager lmdsm,
			long refrenceTime, int currDsPosition) {
		this.lmdsm = lmdsm;
		this.refrenceTime = refrenceTime;
		this.currDsPosition = currDsPosition;
	}
	public LinearMultiDataSourceManager getLmdsm() {
		return lmdsm;
	}
	public void setLmdsm(LinearMultiDataSourceManager lmdsm) {
		this.lmdsm = lmdsm;
	}
	public long getRefrenceTime() {
		return refrenceTime;
	}
	public void setRefrenceTime(long refrenceTime) {
		this.refrenceTime = refrenceTime;
	}
	public int getCurrDsPosition() {
		return currDsPosition;
	}
	public void setCurrDsPosition(int currDsPosition) {
		this.currDsPosition = currDsPosition;
	}

	
	
}
