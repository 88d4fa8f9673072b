/*
 * Runs one measurement for one host as a resource consumer. run reads the host type, address,
 * account ids and default account from the held HostInfo. It then picks a MeasurementExecuter for
 * that host type and configures it with the host, accounts and this runner's measurement type.
 * After executing it, run hands any result to that measurement's own write, together with a query
 * naming the writer type and host. hostInfo must be set before run is called; dispose and stop do
 * nothing.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.List;

import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.measurements.execution.MeasurementExecuter;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class HostMeasurementRunner implements ResourceConsumer {

	protected HostInfo hostInfo;
	protected String measurementType;
	protected String writerType;

	@Override
	public void run(ResourceConsumptionInfo resourceConsumptionInfo) throws Exception {

		String hostType = this.hostInfo.getType();
		String host = this.hostInfo.getHost();
		List accountsIds = this.hostInfo.getAccountsIds();
		String defaultAccountId = this.hostInfo.getDefaultAccountId();

		// the local host is measured without any account
		if (host.equals("localhost")) {
			accountsIds = null;
			defaultAccountId = null;
		}
		
		// With no executer registered for the host type, run returns without measuring or writing
		// anything.
		MeasurementExecuter measurementExecuter = MeasurementExecuter.
				getMeasurementExecuterByHostType(hostType);

		if (measurementExecuter != null) {

			measurementExecuter.setHost(host);
			measurementExecuter.setAccountsIds(accountsIds);
			measurementExecuter.setDefaultAccountId(defaultAccountId);
			measurementExecuter.setMeasurementType(getMeasurementType());
			
			HostMeasurement hostMeasurement = measurementExecuter.execute();
			
			// A null result from execute means nothing is written for this run.
			if (hostMeasurement != null) {
				HostMeasurementWriteQuery query = 
					new HostMeasurementWriteQuery(getWriterType(), host);
				hostMeasurement.write(query);
			}
		}
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void stop() {
		
	}


	public HostInfo getHostInfo() {
		return hostInfo;
	}

	public void setHostInfo(HostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}

	public String getWriterType() {
		return writerType;
	}

	public void setWriterType(String writerType) {
		this.writerType = writerType;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}
}
