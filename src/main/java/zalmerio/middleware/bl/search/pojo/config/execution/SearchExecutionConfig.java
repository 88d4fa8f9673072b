/*
 * Holds three independent boolean switches for a search run (index, data, analytics), each false
 * until its setter is called.
 */
package zalmerio.middleware.bl.search.pojo.config.execution;

public class SearchExecutionConfig {
	protected boolean index;
	protected boolean data;
	protected boolean analytics;
	public boolean isIndex() {
		return index;
	}
	public void setIndex(boolean index) {
		this.index = index;
	}
	public boolean isData() {
		return data;
	}
	public void setData(boolean data) {
		this.data = data;
	}
	public boolean isAnalytics() {
		return analytics;
	}
	public void setAnalytics(boolean analytics) {
		this.analytics = analytics;
	}
	
	
}
