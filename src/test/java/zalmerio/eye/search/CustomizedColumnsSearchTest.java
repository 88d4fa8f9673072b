package zalmerio.eye.search;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * A log whose columns the user shows in another order (Page before Host): the events page's scheme
 * gives each column its own field types.
 */
public class CustomizedColumnsSearchTest {

	@Test
	public void reorderedColumnsKeepTheirOwnFieldTypes() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("CustomizedColumnsSearchTest-root");
		Files.write(new File(logs.root, "conf/general/zalmerio.properties").toPath(),
				"log.column.fieldTypes=host=hostname;page=url\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		logs.addLogs();
		// the web log's customization, as its settings keep it: Host (1) third, Page (2) second
		File conf = SiteManagment.getInstance().getLogBrowserConfigFile(logs.webLog);
		String xml = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
		xml = xml.replace("<Column physical=\"1\" virtual=\"1\"/>", "<Column physical=\"1\" virtual=\"2\"/>")
				.replace("<Column physical=\"2\" virtual=\"2\"/>", "<Column physical=\"2\" virtual=\"1\"/>");
		Files.write(conf.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		logs.collect();
		logs.index();
		logs.startServer();
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"), null,
					new LocalizationService());
			logs.search("c1", "host0");
			JsonNode scheme = new ObjectMapper().readTree(logs.http("POST", "search/get-events-data",
					"{\"first\":false,\"responseId\":1,\"pageNumber\":0,\"config\":{\"searchId\":\"c1\"}}")).at("/response/meta/schemes/" + logs.webLog);
			StringBuilder columns = new StringBuilder();
			for (JsonNode column : scheme) {
				columns.append(column.get("columnName").asText()).append('=').append(column.get("ftypes").asText()).append(' ');
			}
			assertEquals("Page=url Host=hostname Status= ", columns.toString());
		} finally {
			TwoLogsFixture.stopServer();
		}
	}
}
