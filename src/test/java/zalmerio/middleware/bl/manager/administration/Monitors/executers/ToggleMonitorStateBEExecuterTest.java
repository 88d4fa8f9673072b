package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.ui.VerifierJobBuilder;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.RepeatEveryTimeUnit;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerRepeatType;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/** Behind the licence check: a monitor added suspended (as the import form adds it) is scheduled once monitors/toggle-state resumes it. */
public class ToggleMonitorStateBEExecuterTest {

	@Test
	public void aMonitorAddedSuspendedIsScheduledWhenResumed() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"),
					null, new LocalizationService());
			// every minute, suspended (the helper's default state)
			SchedulerComponent every = new SchedulerComponent();
			every.setInterval(SchedulerInterval.DAILY);
			every.setRepeatType(SchedulerRepeatType.EVERY_X);
			every.setRepeatEveryTimeUnit(RepeatEveryTimeUnit.MINUTES);
			every.setRepeatEveryVal(1);
			XpoScheduledOperation op = new SchedulerHelper().getCoreScheduler(every, new VerifierJobBuilder(), "monitorId_");
			SearchVerifier monitor = new SearchVerifier();
			monitor.setId("errors");
			monitor.setName("errors");
			monitor.setSearchQuery("ERROR");
			monitor.setSchedOp(op);
			VerifierManager manager = VerifierManager.getInstance();
			manager.addVerifier(monitor);
			String cron = manager.getCronExpression(op);
			// the merged job of the monitors on this cron
			String job = "Monitors-With-Cron-of-" + cron;
			SchedulingMgr scheduler = ZalmeRioScheduleFactory.getSchdulingManager();
			assertNull(scheduler.getScheduedOp(job));

			ToggleMonitorStateBEExecuter toggle = new ToggleMonitorStateBEExecuter();
			toggle.setMonitorIds(new String[] { "errors" });
			toggle.setSchedulerShouldBeActive(true);
			BERequest request = new BERequest();
			request.setUserData(new UserData());
			toggle.init(request);
			toggle.execute();
			assertNotNull(scheduler.getScheduedOp(job));
			assertTrue(manager.mergeVerifierJobIdToListOfMonitors.get(manager.recalculateIdForScheduler(cron)).contains("errors"));
		}
	}
}
