/*
 * Serializable response that gathers knowledge results for one adapter type into a single list.
 */
package zalmerio.eye.knowledge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.eye.knowledge.common.BasicKnowledgeResult;
import zalmerio.eye.knowledge.common.KnowledgeResult;

public class KnowledgeAdapterResponse implements Serializable {

	static final long serialVersionUID = -4448984032151868344L;

	protected ArrayList results = new ArrayList();

	protected String adapterType;

	public KnowledgeAdapterResponse(String adapterType) {
		setAdapterType(adapterType);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List getResults() {
		return results;
	}

	public void addDataResults(Collection col) {
		results.addAll(col);
	}

	/**
	 * addDataResult, addResult and addDataResults all append to the same list in call order;
	 * setResults replaces the list.
	 */
	public void addDataResult(KnowledgeResult result) {
		results.add(result);
	}

	public void addResult(BasicKnowledgeResult result) {
		results.add(result);
	}

	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public void setResults(ArrayList results) {
		this.results = results;
	}

}
