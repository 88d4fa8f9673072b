package zalmerio.eye.meta;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.UserContext;

/** App tags of a report set anew by a user who sees only some of the tags. */
public class MetaDataHelperTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		ShippedSettings.copy(root, "conf/general", "conf/metadata");
	}

	@Test
	public void aTagLeftOutOfTheNewListIsRemoved() {
		MetaDataManager mgr = SiteManagment.getInstance().getMetaDataMgr();
		for (String id : Arrays.asList("tag1", "tag2")) {
			MetaData tag = new MetaData();
			tag.setId(id);
			tag.setName(id);
			tag.setSystemMetaData(true);
			mgr.saveMetaData(tag);
		}
		mgr.addXplgObjMetaData("Report", "rep1", "tag1", true);
		UserContext user = new UserContext();
		user.setIncludeSet(new HashSet<String>(Collections.singleton("tag2")));

		MetaDataHelper.addMetaData(new String[] { "tag2" }, "Report", "rep1", user);
		Set<String> ids = new HashSet<String>();
		for (Object tag : mgr.getMetaDatasByXplgObject("Report", "rep1")) {
			ids.add(((MetaData) tag).getId());
		}
		assertEquals(Collections.singleton("tag2"), ids);
	}
}
