package com.zalmerio.graph.pojos;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What a persist wrote: the ids of the nodes and edges it processed.
 */
public class CommitResults implements Serializable {
	private static final long serialVersionUID = 1L;

	private Set<String> processedEntityIds = new HashSet<String>();

	public Set<String> getProcessedEntityIds() {
		return processedEntityIds;
	}

	public void setProcessedEntityIds(Set<String> processedEntityIds) {
		this.processedEntityIds = processedEntityIds;
	}

	public void addProcessedEntityId(String entityId) {
		processedEntityIds.add(entityId);
	}

	/**
	 * Adds the other commit's ids to these.
	 */
	public void merge(CommitResults other) {
		if (other != null && other.processedEntityIds != null) {
			processedEntityIds.addAll(other.processedEntityIds);
		}
	}
}
