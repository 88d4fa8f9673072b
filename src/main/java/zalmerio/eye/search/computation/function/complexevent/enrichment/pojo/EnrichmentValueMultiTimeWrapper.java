/*
 * Groups several wrappers of the same value type under one "multiWrapper" entry, and each nested
 * wrapper is serialized under its own type name.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrichmentValueMultiTimeWrapper<T extends Serializable> extends EnrichmentAbstractValueWrapper<T> {
	
	private static final long serialVersionUID = 4960828891932037066L;
	
	/**
	 * Stays null until the first addWrapper or setWrappers call, so getWrappers returns null on a
	 * fresh instance.
	 */
	protected List<EnrichmentAbstractValueWrapper<T>> wrappers = null;
	
	public EnrichmentValueMultiTimeWrapper() 
	{	
	}

	public void addWrapper(EnrichmentAbstractValueWrapper<T> wrapper) {
		if (wrappers == null)
		{
			wrappers = new ArrayList<EnrichmentAbstractValueWrapper<T>>();
		}
		wrappers.add(wrapper);
	}


	public List<EnrichmentAbstractValueWrapper<T>> getWrappers() {
		return wrappers;
	}

	public void setWrappers(List<EnrichmentAbstractValueWrapper<T>> wrappers) {
		this.wrappers = wrappers;
	}
	
	public String getType() {
		return "multiWrapper";
	}
	
	/**
	 * Accepts the visible "type" property during deserialization and discards it.
	 */
	public void setType(String type) {
		return;
	}
}
