package zalmerio.middleware.bl.manager.administration.apptags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.AppTagsBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.AppTagsDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.AppTagsSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.ConnectAppTagsBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.DisconnectAppTagsBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagMetaData;

/** App tags: two tags are added, linked to a data forwarder, unlinked and removed, as the apptags resource runs them. */
public class AppTagsTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		ShippedSettings.copy(root, "conf/general", "conf/metadata");
	}

	private static Object run(BEExecuter executer) throws Exception {
		// as the resource hands it a request with security off: a user context without a user
		UserData userData = new UserData();
		userData.setUserContext(new UserContext());
		executer.setUserData(userData);
		return executer.execute();
	}

	private static Set<String> tagsOf(String forwarderId) {
		Set<String> ids = new HashSet<String>();
		Set<MetaData> tags = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObject("ExtendedDataForwarder", forwarderId);
		if (tags != null) {
			for (MetaData tag : tags) {
				ids.add(tag.getId());
			}
		}
		return ids;
	}

	@Test
	public void tagsAreAddedLinkedAndRemoved() throws Exception {
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			AppTagsSaveBEExecuter save = new AppTagsSaveBEExecuter();
			save.setAppTag(new AppTagMetaData(null, "tag" + i, "tag number " + i));
			ids[i] = ((AppTagMetaData) run(save)).getId();
			run(new ConnectAppTagsBEExecuter(ids[i], "fwd1", "ExtendedDataForwarder"));
		}
		assertEquals(new HashSet<String>(Arrays.asList(ids)), tagsOf("fwd1"));

		run(new DisconnectAppTagsBEExecuter(ids[1], "fwd1", "ExtendedDataForwarder"));
		assertEquals(Collections.singleton(ids[0]), tagsOf("fwd1"));

		AppTagsDeleteBEExecuter delete = new AppTagsDeleteBEExecuter();
		delete.setAppTagIds(ids);
		run(delete);
		assertEquals(new HashSet<String>(), tagsOf("fwd1"));
		AppTagsBEExecuter select = new AppTagsBEExecuter();
		select.setAppTagId(ids[0]);
		assertNull(((AppTagMetaData) run(select)).getId());
	}
}
