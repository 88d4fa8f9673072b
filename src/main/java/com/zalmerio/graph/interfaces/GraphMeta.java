package com.zalmerio.graph.interfaces;

import com.zalmerio.graph.pojos.HostAndPort;

/**
 * Where one stored graph is: the data base location and the actual name of the graph there.
 * Graph services hand these out (createEmptyMeta, getMetas).
 */
public interface GraphMeta {

	public HostAndPort getHostAndPort();

	public void setHostAndPort(HostAndPort hostAndPort);

	public String getActualGraphName();

	public void setActualGraphName(String actualGraphName);
}
