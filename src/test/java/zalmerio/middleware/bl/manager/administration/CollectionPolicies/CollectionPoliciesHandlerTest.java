package zalmerio.middleware.bl.manager.administration.CollectionPolicies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.eye.LogsManager;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers.CollectionPoliciesViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyDetailed;
import zalmerio.middleware.rest.resources.administration.CollectionPoliciesResource;

/**
 * Collection policies: from the shipped system file the manager makes its default policy, which
 * is the template of a new one; the new policy is saved, kept in the system file and listed. A policy
 * holding the two logs of TwoLogsFixture (a folder of two files) is run: every line of both files is
 * stored in the data store. The policies' table (the list's view) shows each policy's schedule and retention; the form of a new or duplicated policy says it is not the default.
 */
public class CollectionPoliciesHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TwoLogsFixture logs;

	@BeforeClass
	public static void siteRoot() throws Exception {
		logs = TwoLogsFixture.create("CollectionPoliciesHandlerTest-root");
	}

	@Test
	public void newPolicyIsSavedFromTheDefaultAndListed() throws Exception {
		String id = savePolicy("Two files policy", null);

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

	@Test
	public void policyOfTheTwoLogsRunsItsCollection() throws Exception {
		logs.addLogs();
		String id = savePolicy("Run policy", Arrays.asList("Log-" + logs.appLog, "Log-" + logs.webLog));
		assertEquals(new TreeSet<String>(Arrays.asList(logs.appLog, logs.webLog)), new TreeSet<String>(ZalmerioCollectionAdminHelper.getLbmsByLogCollectionPolicy(id, null)));

		// run-collection builds the policy's job (LogDataStoreHelper.collectPolicyLogs), which the licence check
		// refuses to queue (ZalmeRioJobsManager.addJob); behind it, its executers run
		logs.collect(id);
		long end = System.currentTimeMillis() + 30000;
		while (events(logs.appLog) + events(logs.webLog) < 70 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(40, events(logs.appLog));
		assertEquals(30, events(logs.webLog));
	}

	@Test
	public void tableShowsTheScheduleRetentionAndDefaultOfEachPolicy() throws Exception {
		String id = savePolicy("Listed policy", null);
		// as the resource lists them: a user context without a user (security off) and its table view
		UserData userData = new UserData();
		userData.setUserContext(new UserContext());
		BERequest request = new BERequest();
		request.setUserData(userData);
		CollectionPoliciesViewBEExecuter list = new CollectionPoliciesViewBEExecuter();
		list.setViewBuilder(ViewRepresentationFactory.getViewRepresentation("table", new ViewRepresentationInitRequest(CollectionPoliciesResource.CONF_MODEL_NAME)));
		list.init(request);
		Map<String, String> summaries = new HashMap<String, String>();
		for (ZalmerioView row : ((TableView) list.execute()).getData()) {
			summaries.put(((TableRow) row).getId(), ((TableRow) row).getCells().get(2).getValue() + " " + ((TableRow) row).getCells().get(3).getValue());
		}
		assertTrue(summaries.toString(), summaries.get("defaultLogCollectionPolicy").endsWith("scheduling: Every 1 minutes, retention: 12 Months Yes"));
		assertTrue(summaries.toString(), summaries.get(id).endsWith("scheduling: Every 5 minutes, retention: 3 Days No"));
	}

	@Test
	public void aNewOrDuplicatedPolicysFormIsNotTheDefault() throws Exception {
		assertTrue(new CollectionPoliciesHandler(null).loadCollectionPolicyById("defaultLogCollectionPolicy").isDefault());
		for (boolean initNew : new boolean[] { true, false }) {
			CollectionPoliciesHandler handler = new CollectionPoliciesHandler(null);
			handler.setInitNew(initNew);
			handler.setDuplicate(!initNew);
			assertFalse(handler.loadCollectionPolicyById("defaultLogCollectionPolicy").isDefault());
		}
	}

	@Test
	public void aLoadedPolicyKeepsItsSavedDefaultWriter() throws Exception {
		String writer = "<PacketWriter classKey=\"com.zalmerio.logcollection.data.writers.FilePacketWriter\" id=\"%s\" name=\"%s\">"
				+ "<LocationInfo classKey=\"com.zalmerio.logcollection.locations.files.FileLocationInfo\" fileNamePattern=\"[FILE_NAME].log\" path=\"%s\"/></PacketWriter>";
		String xml = "<LogCollectionPolicy defaultWriterId=\"first\" id=\"twoWriters\" name=\"Two writers\"><Collection>"
				+ String.format(writer, "first", "First", tmp.newFolder().getAbsolutePath())
				+ String.format(writer, "second", "Second", tmp.newFolder().getAbsolutePath()) + "</Collection></LogCollectionPolicy>";
		LogCollectionPolicy policy = new LogCollectionPolicy();
		policy.setConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
		assertEquals("first", policy.getDefaultPacketWriter().getId());
	}

	private static long events(String log) {
		LogDataInfo data = LogsManager.getInstance().getLogInfo(log).getLogDataInfo();
		return data == null ? 0 : data.getNumberOfUids();
	}

	/** A new policy from the default one's form, with its storage and archive folders, its logs, retention and schedule. */
	private static String savePolicy(String name, List<String> logsIds) throws Exception {
		CollectionPoliciesHandler handler = new CollectionPoliciesHandler(null);
		handler.setInitNew(true);
		CollectionPolicyDetailed details = handler.loadCollectionPolicyById("defaultLogCollectionPolicy");
		details.setName(name);
		details.getArchiveDetails().setPath(tmp.newFolder().getAbsolutePath());
		details.getStorageDetails().setPath(tmp.newFolder().getAbsolutePath());
		details.getStorageDetails().setOlderThenVal(3);
		details.getStorageDetails().setOlderThenType("Days");
		details.getCollectionScheduler().setRepeatEveryVal(5);
		details.setLogsIds(logsIds);
		CollectionPolicyCachedModel model = new CollectionPolicyCachedModel();
		model.setCollectionPolicyDetailed(details);
		return handler.saveCollectionPolicy(model);
	}
}
