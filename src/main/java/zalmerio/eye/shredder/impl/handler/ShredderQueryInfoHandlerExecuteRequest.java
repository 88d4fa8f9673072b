/*
 * Carries the data model that a handler's handle call works on, plus a reusable Calendar and a
 * shared map. clone is Object's shallow copy, so a clone shares the same data model, calendar and
 * map with the original.
 */
package zalmerio.eye.shredder.impl.handler;

import java.util.Calendar;
import java.util.Map;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderQueryInfoHandlerExecuteRequest implements Cloneable {

	protected ShredderDataModel dataModel;
	protected Calendar reuseCal = null;
	protected Map<String, Object> sharedMap = null; 
	
	public ShredderDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public ShredderQueryInfoHandlerExecuteRequest clone() throws CloneNotSupportedException {
		return (ShredderQueryInfoHandlerExecuteRequest)super.clone();
	}

	public Calendar getReuseCal() {
		return reuseCal;
	}
	
	/**
	 * Creates the calendar on first use and keeps it, so repeated calls on one request, or on its
	 * clones made afterwards, reuse a single instance.
	 */
	public Calendar getOrCreateReuseCal() {
		if(reuseCal == null) {
			reuseCal = Calendar.getInstance();
		}
		return reuseCal;
	}
	
	public void setReuseCal(Calendar reuseCal) {
		this.reuseCal = reuseCal;
	}

	public Map<String, Object> getSharedMap() {
		return sharedMap;
	}

	public void setSharedMap(Map<String, Object> sharedMap) {
		this.sharedMap = sharedMap;
	}
	
}
