package zalmerio.middleware.bl.manager.administration.Monitors;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;

/** J33: under the shipped root monitor a new monitor of each kind opens with its own type. */
public class MonitorsHandlerTest {

	@BeforeClass
	public static void siteRootWithRootMonitor() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		Files.createDirectories(root.resolve("conf/verifiers"));
		Files.copy(new File("src/main/webapp/conf/verifiers/rootVerifier.xml").toPath(), root.resolve("conf/verifiers/rootVerifier.xml"),
				StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	@Test
	public void eachKindOfMonitorOpens() throws Exception {
		MonitorsHandler handler = new MonitorsHandler();
		for (String type : new String[] { "searchMonitor", "monitorGroup", "simpleMonitor", "monitor" }) {
			assertEquals(type, handler.getMonitorByType(type, null).getType());
		}
	}
}
