/*
 * Holds two time frame settings, limit and limitFromStart, as raw Strings; nothing here parses or
 * checks them, so callers must convert them.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

public class TimeFrameConfig {
	protected String limit ;
	protected String limitFromStart ;

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String getLimitFromStart() {
		return limitFromStart;
	}

	public void setLimitFromStart(String limitFromStart) {
		this.limitFromStart = limitFromStart;
	}
}
