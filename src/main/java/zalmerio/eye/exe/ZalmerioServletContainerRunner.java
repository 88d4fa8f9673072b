package zalmerio.eye.exe;

/**
 * Controls an embedded servlet container and the HTTP and SSL ports it listens on.
 */
public interface ZalmerioServletContainerRunner {
	/**
	 * Start Zalmerio servlet container 
	 */
	public void startZalmerioServletContainer();
	/**
	 * Stops the Zalmerio servlet container
	 */
	public void stopZalmerioServletContainer();
	/**
	 * returns the servlet container status
	 */
	public String getZalmerioServletContainerStatus();
	/**
	 * set the HTTP and SSL ports
	*/
	public void setPorts(int httpPort, int sslPort)throws Exception;
	/**
	 * gets the HTTP port
	 */
	public int getHttpPort();
	/**
	 * gets the SSL port
	 */
	public int getSslPort();
	
	/**
	 * adds a port listener for port change events
	 */
	
	public void addPortListener(PortListener list);

}
