package zalmerio.eye.exe;

/**
 * Notified with the new value each time the container's ports are set or re-read.
 */
public interface PortListener {
	public void httpPortChanged(int httpPort);
	public void sslPortChanged(int sslPort);

}
