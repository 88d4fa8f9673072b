package zalmerio.middleware.bl.manager.administration.CollectionPolicies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyDetailed;

/**
 * J14 collection policies: from the shipped system file the manager makes its default policy, which
 * is the template of a new one; the new policy is saved, kept in the system file and listed.
 */
public class CollectionPoliciesHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		File conf = new File(tmp.getRoot(), "conf/general");
		conf.mkdirs();
		Files.copy(new File("src/main/webapp/conf/general/configuration.xml").toPath(), new File(conf, "configuration.xml").toPath());
		File system = new File(tmp.getRoot(), "collection/conf/system");
		system.mkdirs();
		Files.copy(new File("src/main/webapp/collection/conf/system/system.xml").toPath(), new File(system, "system.xml").toPath());
	}

	@Test
	public void newPolicyIsSavedFromTheDefaultAndListed() throws Exception {
		CollectionPoliciesHandler handler = new CollectionPoliciesHandler(null);
		handler.setInitNew(true);
		CollectionPolicyDetailed details = handler.loadCollectionPolicyById("defaultLogCollectionPolicy");
		details.setName("Two files policy");
		details.getArchiveDetails().setPath(tmp.newFolder("archive").getAbsolutePath());
		details.getStorageDetails().setPath(tmp.newFolder("storage").getAbsolutePath());
		details.getStorageDetails().setOlderThenVal(12);
		details.getStorageDetails().setOlderThenType("Months");
		CollectionPolicyCachedModel model = new CollectionPolicyCachedModel();
		model.setCollectionPolicyDetailed(details);
		String id = handler.saveCollectionPolicy(model);

		Long.parseLong(id);
		LogCollectionPolicy saved = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(id);
		assertNotNull(saved);
		assertEquals("Two files policy", saved.getName());
		String file = new String(Files.readAllBytes(new File(LogCollectionSystemManager.SYSTEM_FILE).toPath()), StandardCharsets.UTF_8);
		assertTrue(file, file.contains("id=\"defaultLogCollectionPolicy\"") && file.contains("name=\"Two files policy\""));
		List<String> names = new ArrayList<String>();
		for (Object p : LogCollectionSystemManager.getInstance().getLogCollectionPolicies(null)) {
			names.add(((LogCollectionPolicy) p).getName());
		}
		assertTrue(names.toString(), names.contains("Default Log Collection Policy") && names.contains("Two files policy"));
	}
}
