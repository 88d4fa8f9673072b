/*
 * Holds the bind host, port, shutdown wait and the single event handler that the server reads.
 */
package zalmerio.netflow.server;

public class ZalmerioNetFlowServerConfig {

	private String host;
	private int port;
	private int shutdownWait;
	private ZalmerioNetFlowServerEventHandler zalmerioNetFlowServerEventHandler;

	public ZalmerioNetFlowServerConfig(String host, int port, int shutdownWait) {
		this.host = host;
		this.port = port;
		this.shutdownWait = shutdownWait;
	}

	/**
	 * Host stays null, so the server binds the port on all local addresses; shutdownWait stays 0,
	 * so shutdown does not wait.
	 */
	public ZalmerioNetFlowServerConfig(int port) {
		this.port = port;
	}

	/**
	 * Port stays 0, so binding takes an ephemeral port chosen by the system.
	 */
	public ZalmerioNetFlowServerConfig(String host) {
		this.host = host;
	}

	public int getShutdownWait() {
		return this.shutdownWait;
	}

	public void setShutdownWait(int shutDownWait) {
		this.shutdownWait = shutDownWait;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Replaces any handler set earlier; only one is kept.
	 */
	public void addEventHandler(ZalmerioNetFlowServerEventHandler zalmerioHandler) {
		this.zalmerioNetFlowServerEventHandler = zalmerioHandler;
	}

	public ZalmerioNetFlowServerEventHandler getZalmerioNetFlowServerEventHandler() {
		return zalmerioNetFlowServerEventHandler;
	}

	public void setZalmerioNetFlowServerEventHandler(ZalmerioNetFlowServerEventHandler zalmerioNetFlowServerEventHandler) {
		this.zalmerioNetFlowServerEventHandler = zalmerioNetFlowServerEventHandler;
	}

}
