package zalmerio.eye.site.statistics.computation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.spi.TriggerFiredBundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.ComputationConfigurationHelper;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsFileWriter;

/**
 * Behind the licence check, with the shipped settings: the system schedule computationExecution, fired as the
 * scheduler fires it, runs ComputationExecutionTask, which turns the local host's CPU and memory measurements into
 * its health; a dashboard gadget of the shipped type analyticsRecentServerProblems then answers localhost with both.
 */
public class ComputationExecutionTaskTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static LicenceIssuer issuer;
	private static TwoLogsFixture program;

	@BeforeClass
	public static void licensedProgramWithMeasuredLocalHost() throws Exception {
		program = TwoLogsFixture.create("ComputationExecutionTaskTest-root");
		issuer = LicenceIssuer.install();
		issuer.licenseRoot(program.root);
		program.addLogs();
		// a measurement of each type a quarter of an hour ago, as the measurement jobs write them
		Date time = new Date(System.currentTimeMillis() - 15 * 60000L);
		String[][] lines = { { "cpu", "CPU", "42.5" }, { "memory", "8000000", "2000000", "75.0" } };
		for (String[] line : lines) {
			Object[] values = new Object[line.length];
			values[0] = time;
			System.arraycopy(line, 1, values, 1, line.length - 1);
			HostMeasurement measurement = HostMeasurement.getHostMeasurementByType(line[0]);
			measurement.update(values);
			new HostMeasurementsFileWriter().writeHostMeasurement(HostsManager.LOCALHOST, measurement);
		}
		program.startServer();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
		issuer.close();
	}

	private static JsonNode call(String path, Object body) throws Exception {
		JsonNode answer = JSON.readTree(program.http(body == null ? "GET" : "POST", "applications/" + path, body == null ? null : JSON.writeValueAsString(body)));
		assertTrue(answer.toString(), answer.get("success").asBoolean());
		return answer.get("response");
	}

	@Test
	public void theSystemTaskComputesTheLocalHostsHealthThatTheServersGadgetAnswers() throws Exception {
		XpoScheduledOperation op = ZalmeRioScheduleFactory.getSchdulingManager().getScheduedOp("computationExecution");
		assertNotNull(op);
		Job job = (Job) op.getDetails().getJobClass().getDeclaredConstructor().newInstance();
		job.execute(new JobExecutionContext(null,
				new TriggerFiredBundle(op.getDetails(), op.getTriggers().get(0), null, false, new Date(), null, null, null), job));

		String app = call("app-admin-actions/create-app-deploy", JSON.createObjectNode().put("name", "Servers")).at("/newApp/id").asText();
		String dashboard = call("app-admin-actions/create-dashboard", JSON.createObjectNode().put("appDeployId", app).put("name", "Health"))
				.at("/newDashboard/id").asText();
		boolean shipped = false;
		for (JsonNode type : call("get-data/get-gadget-types", null).get("gadgetTypes")) {
			shipped |= type.get("gadgetType").asText().equals("analyticsRecentServerProblems");
		}
		assertTrue(shipped);
		String prefs = "[{\"name\":\"xplg_title\",\"value\":\"Servers\"},{\"name\":\"xplg_timeRange\",\"value\":\"default\"}]";
		String gadget = call("gadget-admin-actions/save-gadget", JSON.createObjectNode().put("gadgetType", "analyticsRecentServerProblems")
				.put("appId", app).put("dashboardId", dashboard).put("userPrefs", prefs).put("uiPrefs", "[]")).at("/dashboard/columns/0/gadgets/0/id").asText();

		// the task queues the computation: the gadget answers once it has run
		JsonNode answer = null;
		String metrics = "";
		for (int i = 0; i < 60 && !metrics.contains("cpu0"); i++) {
			Thread.sleep(1000);
			var request = JSON.createObjectNode().put("appId", app).put("dashboardId", dashboard).put("gadgetId", gadget);
			call("get-data/get-gadget-details", request);
			answer = call("get-data/loading-gadgets-status", request);
			for (int j = 0; j < 50 && !answer.at("/runtime/status/state").asText().equals("finished"); j++) {
				Thread.sleep(200);
				answer = call("get-data/loading-gadgets-status", request);
			}
			metrics = answer.at("/content/gridOptions/data/0/1/background").asText();
		}
		assertEquals(answer.toString(), "localhost", answer.at("/content/gridOptions/data/0/0/value").asText());
		assertTrue(metrics, metrics.contains("cpu0.gif") && metrics.contains("memory0.gif") && metrics.contains("diskDisabled.gif"));

		// its values are the measured ones, as the gadget's model reads them
		HealthViewModel model = new HealthViewModel();
		model.setTimeFilter(ComputationConfigurationHelper.getDefaultDisplayDateFilter(model, ComputationConfiguration.getInstance()));
		model.setViewBy("folders");
		model.updateModel("loadData", SystemUserConext.getSystemUserContext(), null, true, false);
		MultiHostComputationResults[] hosts = model.getSortedHostsComputationResults(SystemUserConext.getSystemUserContext());
		assertEquals(1, hosts.length);
		assertEquals(42.5, hosts[0].getHostMeasurementTotals("cpu").getValue(), 0.001);
		assertEquals(75.0, hosts[0].getHostMeasurementTotals("memory").getValue(), 0.001);
		model.dispose();
	}

	@Test
	public void mergingATopResultLeavesTheSourcesOfOtherResultsAlone() {
		TopComputationResult first = new TopComputationResult();
		TopComputationResult second = new TopComputationResult();
		for (TopComputationResult result : new TopComputationResult[] { first, second }) {
			result.addSource("logA");
			result.addSource("logB");
		}
		TopComputationResult other = new TopComputationResult();
		other.addSource("logC");
		first.mergeResults(other);
		assertEquals(3, first.getSources().size());
		assertEquals(2, second.getSources().size());
	}
}
