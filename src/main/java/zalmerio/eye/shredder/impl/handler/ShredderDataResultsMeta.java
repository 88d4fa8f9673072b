/*
 * Serializable bean that records a result's source type and the set of related source types; both
 * fields stay null until set, including when ShredderDataResults.getOrCreateMeta creates the bean.
 */
package zalmerio.eye.shredder.impl.handler;

import java.io.Serializable;
import java.util.Set;

public class ShredderDataResultsMeta implements Serializable {

	private static final long serialVersionUID = -8588452471522984581L;
	
	protected String sourceType = null;
	protected Set<String> relatedSourcesTypes = null;
	
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public Set<String> getRelatedSourcesTypes() {
		return relatedSourcesTypes;
	}
	public void setRelatedSourcesTypes(Set<String> relatedSourcesTypes) {
		this.relatedSourcesTypes = relatedSourcesTypes;
	}
	
}
