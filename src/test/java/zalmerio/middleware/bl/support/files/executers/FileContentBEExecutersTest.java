package zalmerio.middleware.bl.support.files.executers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.middleware.bl.support.files.pojo.FileContentParams;
import zalmerio.middleware.bl.support.files.pojo.FileContentResponse;

/** Support file editing is off by default and, when on, limited to the whitelisted configuration files. */
public class FileContentBEExecutersTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
	}

	@After
	public void disable() {
		for (String key : new String[] { "support.fileContent.enabled", "support.fileContent.getFile.enabled", "support.fileContent.saveFile.enabled" }) {
			Configuration.getInstance().getPropertiesManager().setProperty(key, "false");
		}
	}

	private static FileContentResponse call(boolean save, String path, String text) throws Exception {
		FileContentParams params = new FileContentParams();
		params.setPath(path);
		params.setText(text);
		return (FileContentResponse) (save ? new SaveFileContentBEExecuter(params) : new GetFileContentBEExecuter(params)).execute();
	}

	@Test
	public void editingIsOffByDefaultThenLimitedToTheWhitelist() throws Exception {
		File allowed = new File(tmp.newFolder("tasks"), "task.xml");
		assertEquals("Editing is not enabled", call(true, allowed.getPath(), "<Tasks/>").getError());
		assertFalse(allowed.exists());

		PropertyManager props = Configuration.getInstance().getPropertiesManager();
		props.setProperty("support.fileContent.enabled", "true");
		props.setProperty("support.fileContent.getFile.enabled", "true");
		props.setProperty("support.fileContent.saveFile.enabled", "true");
		props.setProperty("support.fileContent.filesWhitelist", new File(tmp.getRoot(), "tasks").getPath() + "/**");
		try {
			assertNull(call(true, allowed.getPath(), "<Tasks/>").getError());
			FileContentResponse read = call(false, allowed.getPath(), null);
			assertNull(read.getError());
			assertEquals("<Tasks/>", read.getText().trim());

			File denied = tmp.newFile("other.txt");
			assertEquals("Could not load contents of " + denied.getPath() + " as access is denied", call(false, denied.getPath(), null).getError());
		} finally {
			props.resetProperty("support.fileContent.filesWhitelist");
		}
	}
}
