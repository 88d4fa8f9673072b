package zalmerio.eye.verifiers;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.jobs.builders.ZalmeRioMonitorJobBuilder;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * Behind the licence check: a search monitor made with the form's defaults (run from the last
 * location) is run as its scheduled job hands it on: the first run starts from the indexed errors, the
 * next ones fail only on the errors collected since the run before them.
 */
public class SearchMonitorRunTest {

	@Test
	public void aDefaultSearchMonitorFailsOnNewErrors() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("SearchMonitorRunTest-root").addCollectAndIndex();
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"),
					null, new LocalizationService());
			MonitorsHandler handler = new MonitorsHandler();
			SearchMonitorDetailed form = (SearchMonitorDetailed) handler.getMonitorByType("searchMonitor", null);
			form.setName("errors");
			form.setSearchQuery("ERROR");
			String id = ((SearchMonitorDetailed) handler.saveMonitor(null, form)).getId();

			assertEquals(VerifierResult.INITIALIZED, run(id).getStatus());
			assertEquals(VerifierResult.SUCCESS, run(id).getStatus());
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
			Files.write(logs.root.toPath().resolve("testlogs/app.log"), (now + " ERROR [main-0] com.acme.Service0 - request 40 user=user0\n")
					.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			logs.collect();
			logs.index();
			assertEquals(VerifierResult.FAILURE, run(id).getStatus());
			assertEquals(VerifierResult.SUCCESS, run(id).getStatus());
		}
	}

	/** The queued job that the monitor's scheduled VerifierJob adds, run by its executer; the result it saved. */
	private static VerifierResult run(String id) throws Exception {
		ZalmeRioMonitorJobBuilder job = new ZalmeRioMonitorJobBuilder();
		job.setMonitorId(id);
		job.setVerifier(VerifierManager.getInstance().getVerfierFromId(id));
		TwoLogsFixture.run(job.createZalmeRioQueueJob());
		return VerifierManager.getInstance().getVerifierResult(id);
	}
}
