package zalmerio.eye.search;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * A "Last 24 Hours" search (an item of search/time-menu) over a log whose data begins before the
 * last 24 hours, as the search page sends it: it answers the events of the last 24 hours.
 */
public class TimeFrameSearchTest {

	@Test
	public void last24HoursFindsTheEventsOfALogBegunBeforeThem() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("TimeFrameSearchTest-root");
		// 20 lines from 26 hours ago, then 20 lines from 23.5 hours ago, 4 minutes apart
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		long now = System.currentTimeMillis();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			long time = now - (i < 20 ? 26 * 60 : 23 * 60 + 30) * 60000L + (i % 20) * 240000L;
			text.append(format.format(new Date(time))).append(" INFO [main-0] com.acme.Service0 - request ").append(i).append('\n');
		}
		Files.write(new File(logs.root, "testlogs/app.log").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		logs.addCollectAndIndex();
		logs.startServer();
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"), null,
					new LocalizationService());
			String answer = logs.search("d1", "request", "last24Hours");
			assertEquals(20, new ObjectMapper().readTree(answer).at("/response/summary/numOfMatchingEvents").asInt());
		} finally {
			TwoLogsFixture.stopServer();
		}
	}
}
