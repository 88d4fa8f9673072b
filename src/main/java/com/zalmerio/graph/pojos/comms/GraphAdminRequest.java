package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.GraphMeta;

import java.util.Collection;

/**
 * Adds or removes data base locations of a graph service.
 */
public class GraphAdminRequest {
	private Collection<GraphMeta> locations;

	public Collection<GraphMeta> getLocations() {
		return locations;
	}

	public void setLocations(Collection<GraphMeta> locations) {
		this.locations = locations;
	}
}
