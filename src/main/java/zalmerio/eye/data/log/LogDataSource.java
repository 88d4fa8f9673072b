/*
 * Abstract linear data source for logs. The generic next and prev steps return the results of
 * nextLogResult and prevLogResult, which subclasses implement. It also holds two flags about
 * updating at initialization, which this class only stores.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;

public abstract class LogDataSource extends LinearDataSource {
	static final long serialVersionUID = -2102571465954262778L;

	
	protected boolean doUpdateOnInit=true;	//do update on initial
	
	protected boolean overrideDoUpdateOnInit=false; //if true then use doUpdateOnInit flag 
	
	public abstract LogDataSourceResult nextLogResult() throws Exception;
	
	public abstract LogDataSourceResult prevLogResult() throws Exception;
	
	public DataSourceResult next() throws Exception {
		return nextLogResult();
	}

	public DataSourceResult prev() throws Exception {
		return prevLogResult();
	}
	
	/**
	 * Another entry point to nextLogResult; a subclass that overrides next can still reach the
	 * plain read through it.
	 */
	public LogDataSourceResult nextLogResult0() throws Exception {
		return nextLogResult();
	}

	/**
	 * No extra information by default.
	 */
	public String getInfo() {
		return null;
	}

	public boolean isDoUpdateOnInit() {
		return doUpdateOnInit;
	}

	public void setDoUpdateOnInit(boolean doUpdateOnInit) {
		this.doUpdateOnInit = doUpdateOnInit;
	}

	public boolean isOverrideDoUpdateOnInit() {
		return overrideDoUpdateOnInit;
	}

	public void setOverrideDoUpdateOnInit(boolean overrideDoUpdateOnInit) {
		this.overrideDoUpdateOnInit = overrideDoUpdateOnInit;
	}
}
