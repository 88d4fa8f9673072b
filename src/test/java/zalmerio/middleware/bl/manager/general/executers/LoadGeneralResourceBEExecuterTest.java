package zalmerio.middleware.bl.manager.general.executers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The resource loader serves files under conf/resources and nothing outside it. */
public class LoadGeneralResourceBEExecuterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
	}

	@Test
	public void servesConfResourcesAndRefusesPathsOutsideThem() throws Exception {
		Path css = LoadGeneralResourceBEExecuter.EXT_CONF_BASE_PATH.resolve("themes/testsD-dark.css");
		Path outside = LoadGeneralResourceBEExecuter.EXT_CONF_BASE_PATH.resolveSibling("testsD-secret.txt");
		Files.createDirectories(css.getParent());
		Files.write(css, "body{color:#fff}".getBytes("UTF-8"));
		Files.write(outside, "secret".getBytes("UTF-8"));
		try {
			InputStream in = (InputStream) new LoadGeneralResourceBEExecuter("extConf", "themes/testsD-dark.css").execute();
			try {
				assertEquals("body{color:#fff}", new String(in.readAllBytes(), "UTF-8"));
			} finally {
				in.close();
			}
			assertEquals("", new LoadGeneralResourceBEExecuter("extConf", "../testsD-secret.txt").execute());
			assertEquals("", new LoadGeneralResourceBEExecuter("extConf", "themes/missing.css").execute());
		} finally {
			new File(css.toString()).delete();
			new File(outside.toString()).delete();
		}
	}
}
