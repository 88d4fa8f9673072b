/*
 * Abstract holder for an enrichment column's ftype name, its position and whether it is an input;
 * place starts at -1 until it is set.
 */
package zalmerio.eye.data.enrichment;

public abstract class EnrichmentModel {

	String fType = null;
	int place = -1;
	boolean isInput;
	
	public String getfType() {
		return fType;
	}
	public void setfType(String fType) {
		this.fType = fType;
	}
	public int getPlace() {
		return place;
	}
	public void setPlace(int place) {
		this.place = place;
	}
	public boolean isInput() {
		return isInput;
	}
	public void setInput(boolean isInput) {
		this.isInput = isInput;
	}
	
	
}
