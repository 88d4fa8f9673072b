package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

/**
 * Behind the licence check: two search monitors exported (monitors/export) and removed come back
 * with their queries when their archive is imported through the shipped import form
 * (monitors/import-form); the form asks for the archive.
 */
public class ImportMonitorsSaveFormBEExecuterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static LicenceIssuer issuer;

	@BeforeClass
	public static void licensedRoot() throws Exception {
		Path root = tmp.getRoot().toPath();
		ShippedSettings.copy(root, "conf");
		Files.createDirectories(root.resolve("temp"));
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString() + File.separator);
		issuer = LicenceIssuer.install();
		issuer.licenseRoot(root.toFile());
	}

	@AfterClass
	public static void removeIssuer() {
		issuer.close();
	}

	private static Object run(BEExecuter executer) throws Exception {
		BERequest request = new BERequest();
		request.setUserData(new UserData());
		executer.init(request);
		return executer.execute();
	}

	private static Map<String, String> searchMonitors() throws Exception {
		Map<String, String> queries = new TreeMap<String, String>();
		for (Verifier verifier : VerifierManager.getInstance().getAllVerifiers()) {
			if (verifier instanceof SearchVerifier) {
				queries.put(verifier.getName(), ((SearchVerifier) verifier).getSearchQuery());
			}
		}
		return queries;
	}

	@Test
	public void exportedMonitorsComeBackWithTheirQueries() throws Exception {
		String[] ids = { "paymentErrors", "paymentWarnings" };
		String[] queries = { "ERROR in log.payments", "WARN in log.payments" };
		for (int i = 0; i < ids.length; i++) {
			SearchVerifier monitor = new SearchVerifier();
			monitor.setId(ids[i]);
			monitor.setName(ids[i]);
			monitor.setSearchQuery(queries[i]);
			VerifierManager.getInstance().addVerifier(monitor);
		}
		Map<String, String> before = searchMonitors();
		assertEquals(2, before.size());

		ExportMonitorBEExecuter export = new ExportMonitorBEExecuter();
		export.setIds(ids);
		String archive = (String) run(export);
		for (String id : ids) {
			VerifierManager.getInstance().removeVerifier(id);
		}
		assertTrue(searchMonitors().isEmpty());

		assertTrue(((Form) run(new ImportMonitorsFormBEExecuter())).getAllFormFields().containsKey("filePath"));
		ImportMonitorsSaveFormBEExecuter importForm = new ImportMonitorsSaveFormBEExecuter();
		importForm.setValues(Collections.<String, Object>singletonMap("filePath", archive));
		assertEquals(Boolean.TRUE, run(importForm));
		assertEquals(before, searchMonitors());

		ImportMonitorsSaveFormBEExecuter noArchive = new ImportMonitorsSaveFormBEExecuter();
		noArchive.setValues(Collections.<String, Object>singletonMap("appName", "payments"));
		try {
			run(noArchive);
			fail("an import without its archive was accepted");
		} catch (MiddlewareException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("filePath"));
		}
	}

	@Test
	public void aGroupInsideAnImportedGroupTakesTheAppNameOnce() throws Exception {
		SearchVerifier monitor = new SearchVerifier();
		monitor.setId("shopErrors");
		monitor.setName("shopErrors");
		monitor.setSearchQuery("ERROR in log.shop");
		VerifierManager.getInstance().addVerifier(monitor);
		String[] groups = { "checkout", "shopErrors", "shop", "checkout" };
		for (int i = 0; i < groups.length; i += 2) {
			MultiVerifier group = new MultiVerifier();
			group.setId(groups[i]);
			group.setName(groups[i]);
			group.setVerifiersIds(new String[] { groups[i + 1] });
			VerifierManager.getInstance().addVerifier(group);
		}
		ExportMonitorBEExecuter export = new ExportMonitorBEExecuter();
		export.setIds(new String[] { "shop" });
		String archive = (String) run(export);
		for (String id : new String[] { "shop", "checkout", "shopErrors" }) {
			VerifierManager.getInstance().removeVerifier(id);
		}

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("filePath", archive);
		values.put("appName", "store");
		ImportMonitorsSaveFormBEExecuter importForm = new ImportMonitorsSaveFormBEExecuter();
		importForm.setValues(values);
		assertEquals(Boolean.TRUE, run(importForm));
		Set<String> names = new TreeSet<String>(), archivedIds = new TreeSet<String>();
		for (Verifier verifier : VerifierManager.getInstance().getAllVerifiers()) {
			if (verifier.getName() != null && (verifier.getName().contains("shop") || verifier.getName().contains("checkout"))) {
				names.add(verifier.getName());
				if (Arrays.asList("shop", "checkout", "shopErrors").contains(verifier.getId())) {
					archivedIds.add(verifier.getId());
				}
				VerifierManager.getInstance().removeVerifier(verifier.getId());
			}
		}
		assertEquals("imported monitors take new ids", Collections.emptySet(), archivedIds);
		assertEquals(new TreeSet<String>(Arrays.asList("shopErrors", "store checkout", "store shop")), names);
	}
}
