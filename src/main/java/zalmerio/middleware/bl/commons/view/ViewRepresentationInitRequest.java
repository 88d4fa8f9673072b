/*
 * Holds the model configuration key that ViewRepresentationFactory copies onto each representation
 * it builds; the key starts out null.
 */
package zalmerio.middleware.bl.commons.view;

public class ViewRepresentationInitRequest {
	protected String modelConfKey = null;
	
	public ViewRepresentationInitRequest() {
		
	}
	
	public ViewRepresentationInitRequest(String modelConfKey) {
		this.modelConfKey = modelConfKey;
	}

	public String getModelConfKey() {
		return modelConfKey;
	}

	public void setModelConfKey(String modelConfKey) {
		this.modelConfKey = modelConfKey;
	}
}
