/*
 * Plain model carrying one flag that marks whether a log type is accessible to the current caller.
 */
package zalmerio.middleware.bl.plugins.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

public class LogTypeDesc extends PlainModel {

	protected boolean isAccessible;

	public boolean isAccessible() {
		return isAccessible;
	}

	public void setAccessible(boolean accessible) {
		isAccessible = accessible;
	}

}
