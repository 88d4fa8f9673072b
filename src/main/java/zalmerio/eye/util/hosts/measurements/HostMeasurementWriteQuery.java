/*
 * Carries the writer type and host name that HostMeasurementRunner passes into
 * HostMeasurement.write, so each measurement's write receives both values together.
 */
package zalmerio.eye.util.hosts.measurements;

public class HostMeasurementWriteQuery {
	
	protected String writerType;
	protected String host;
	
	public HostMeasurementWriteQuery(String writerType, String host) {
		this.writerType = writerType;
		this.host = host;
	}

	public String getWriterType() {
		return writerType;
	}

	public void setWriterType(String writerType) {
		this.writerType = writerType;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
