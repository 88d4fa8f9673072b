package zalmerio.middleware.bl.manager.administration.Monitors;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.RepeatEveryTimeUnit;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerRepeatType;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/** Behind the licence check of VerifierManager.addVerifier: a search monitor saved under the shipped root monitor is read back with its query. */
public class MonitorsHandlerTest {

	@Test
	public void searchMonitorIsSavedAndReadBackWithItsQuery() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"),
					null, new LocalizationService());
			MonitorsHandler handler = new MonitorsHandler();
			SearchMonitorDetailed monitor = (SearchMonitorDetailed) handler.getMonitorByType("searchMonitor", null);
			monitor.setName("errors");
			monitor.setSearchQuery("error or fail*");
			String id = ((SearchMonitorDetailed) handler.saveMonitor(null, monitor)).getId();

			SearchMonitorDetailed saved = (SearchMonitorDetailed) handler.getMonitorById(null, id);
			assertEquals("errors", saved.getName());
			assertEquals("error or fail*", saved.getSearchQuery());
		}
	}

	@Test
	public void monitorScheduledEvery24HoursRunsAtItsStartHour() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"),
					null, new LocalizationService());
			MonitorsHandler handler = new MonitorsHandler();
			SearchMonitorDetailed monitor = (SearchMonitorDetailed) handler.getMonitorByType("searchMonitor", null);
			monitor.setName("daily errors");
			monitor.setSearchQuery("error");
			SchedulerComponent daily = new SchedulerComponent();
			daily.setInterval(SchedulerInterval.DAILY);
			daily.setRepeatType(SchedulerRepeatType.EVERY_X);
			daily.setRepeatEveryTimeUnit(RepeatEveryTimeUnit.HOURS);
			daily.setRepeatEveryVal(24);
			daily.setStartAt(true);
			daily.setStartAtHour("5");
			monitor.setScheduler(daily);
			String id = ((SearchMonitorDetailed) handler.saveMonitor(null, monitor)).getId();

			SchedulerComponent saved = handler.getMonitorById(null, id).getScheduler();
			assertEquals("5", saved.getDailyAtHours()[0]);
		}
	}
}
