package zalmerio.eye.util.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.spi.TriggerFiredBundle;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.computation.impl.HostComputationUnit;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsFileWriter;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsLogReader;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsLogReaderRequest;
import zalmerio.middleware.bl.manager.administration.hosts.HostsHandler;
import zalmerio.middleware.bl.manager.administration.hosts.pojo.HostDetails;

/**
 * Behind the licence check: the shipped hostsManager.xml schedules the CPU and memory measurements
 * of the hosts; each scheduled job, fired as the scheduler fires it, measures the local host (the host
 * of two local logs) with the shipped ssh.xml commands through UnixMeasurementExecuter and writes the
 * result, which the host screens' reader (HostComputationUnit's measurement log, HostMeasurementsLogReader) reads
 * back; the host is listed by admin/hosts.
 */
public class HostsMeasurementExecutionJobTest {

	private static LicenceIssuer issuer;

	@BeforeClass
	public static void licensedRootWithLocalLogs() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("HostsMeasurementExecutionJobTest-root");
		issuer = LicenceIssuer.install();
		issuer.licenseRoot(logs.root);
		logs.addLogs();
	}

	@AfterClass
	public static void removeIssuer() {
		issuer.close();
	}

	@Test
	public void theScheduledJobsMeasureTheLocalHost() throws Exception {
		HostsManager.getInstance().initMeasurementRunnersScheduler();
		for (String type : new String[] { "cpu", "memory" }) {
			XpoScheduledOperation op = ZalmeRioScheduleFactory.getSchdulingManager().getScheduedOp("hosts" + type + "Execution");
			assertNotNull(type, op);
			Job job = (Job) op.getDetails().getJobClass().getDeclaredConstructor().newInstance();
			job.execute(new JobExecutionContext(null,
					new TriggerFiredBundle(op.getDetails(), op.getTriggers().get(0), null, false, new Date(), null, null, null), job));

			File[] files = HostMeasurementsFileWriter.getHostMeasurementBaseDir(HostsManager.LOCALHOST, type).listFiles();
			assertEquals(type, 1, files.length);
			List<String> lines = Files.readAllLines(files[0].toPath());
			// time*;*CPU*;*load, or time*;*total*;*free*;*usage
			String[] values = lines.get(lines.size() - 1).split("\\*;\\*");
			assertEquals(lines.toString(), type.equals("cpu") ? 3 : 4, values.length);
			assertTrue(lines.toString(), Double.parseDouble(values[values.length - 1]) >= 0);

			// the host screens' reader: the host's measurement log (logsconf/hostCpu.xml, hostMemory.xml) over these files
			var unit = new HostComputationUnit() {
				LogBrowsingManager measurementLbm() {
					return getMeasurementLbm();
				}
			};
			unit.setHost(HostsManager.LOCALHOST);
			unit.setMeasurementType(type);
			HostMeasurementsLogReader reader = new HostMeasurementsLogReader(unit.measurementLbm(), new HostMeasurementsLogReaderRequest());
			reader.setMeasurementType(type);
			HostMeasurement read = reader.next();
			assertEquals(new SimpleDateFormat(HostMeasurement.DATE_FORMAT).parse(values[0]).getTime(), read.getTimestamp());
			assertEquals(Double.parseDouble(values[values.length - 1]), read.getMeasurementValue(), 0);
			reader.dispose();
		}
		boolean listed = false;
		for (HostDetails host : new HostsHandler().getList()) {
			listed |= host.getName().equals(HostsManager.LOCALHOST);
		}
		assertTrue(listed);
	}
}
