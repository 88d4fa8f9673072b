package com.zalmerio.graph.pojos;

import java.io.Serializable;

/**
 * A data base location.
 */
public class HostAndPort implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String host;
	private final int port;

	public HostAndPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * The port is given as text; it must be a number.
	 */
	public static HostAndPort of(String host, String port) {
		return new HostAndPort(host, Integer.parseInt(port.trim()));
	}

	public static HostAndPort of(String host, int port) {
		return new HostAndPort(host, port);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public int hashCode() {
		return 31 * (host == null ? 0 : host.hashCode()) + port;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HostAndPort)) {
			return false;
		}
		HostAndPort other = (HostAndPort) obj;
		return port == other.port && (host == null ? other.host == null : host.equals(other.host));
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
