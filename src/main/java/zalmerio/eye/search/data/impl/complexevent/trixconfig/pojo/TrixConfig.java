/*
 * Groups two ComplexFields objects, uniqueIds and uniqueSubIds, behind plain accessors; references
 * are stored and returned as given, and either may be null.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

public class TrixConfig {
	

	protected ComplexFields uniqueIds;
	protected ComplexFields uniqueSubIds;
	
	public ComplexFields getUniqueIds() {
		return uniqueIds;
	}
	public void setUniqueIds(ComplexFields uniqueIds) {
		this.uniqueIds = uniqueIds;
	}
	public ComplexFields getUniqueSubIds() {
		return uniqueSubIds;
	}
	public void setUniqueSubIds(ComplexFields uniqueSubIds) {
		this.uniqueSubIds = uniqueSubIds;
	}

}
