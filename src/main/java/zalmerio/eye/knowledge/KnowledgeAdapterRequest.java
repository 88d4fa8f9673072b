/*
 * Serializable request naming the adapter type to use. The no-argument constructor leaves the type
 * null until setAdapterType is called.
 */
package zalmerio.eye.knowledge;

import java.io.Serializable;

public class KnowledgeAdapterRequest implements Serializable {
	
	static final long serialVersionUID = -5957899058704570830L;

	protected String adapterType;
	
	public KnowledgeAdapterRequest(){
	}

	public KnowledgeAdapterRequest(String adapterType) {
		setAdapterType(adapterType);
	}


	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

}
