package zalmerio.eye.system.alerts.templates;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;

/** The HTML styles of the system alert templates load from their folder. */
public class SystemAlertsTemplatesManagerTest {

	@BeforeClass
	public static void siteRootWithStyles() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		Path styles = Files.createDirectories(root.resolve("conf/alerts/system/templates/styles"));
		Files.write(styles.resolve("ab"), "b{}".getBytes("UTF-8"));
		Files.write(styles.resolve("red.css"), "p{color:red}".getBytes("UTF-8"));
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	@Test
	public void styleFileWithAShortNameIsSkippedAndTheOthersLoad() {
		assertEquals("p{color:red}", SystemAlertsTemplatesManager.getInstance().getTemplatesHtmlStyle("red"));
	}
}
