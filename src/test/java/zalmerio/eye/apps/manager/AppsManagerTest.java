package zalmerio.eye.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.apps.config.DashboardsGroup;
import zalmerio.eye.apps.config.DashboardsGroupItem;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalColumnsWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsLayout;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

/**
 * Behind the licence check (a licence with Components=All and the shipped
 * applicationComponents.xml): apps and dashboards made through the REST calls are loaded again by
 * AppsManager.init, the home page shows its dashboard, the search gadget answers with its query and
 * time range (also over all the data), whose search finds the logs' events, a dashboard made from the shipped
 * template has its layout and answers its gadget's query, the shipped template is listed, the logs a sources query matches are listed
 * by their ids, a dashboard's scheduled export is set up again, and a duplicated dashboard's export jobs are its own.
 */
public class AppsManagerTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static LicenceIssuer issuer;
	private static TwoLogsFixture program;

	@BeforeClass
	public static void licensedProgram() throws Exception {
		program = TwoLogsFixture.create("AppsManagerTest-root");
		issuer = LicenceIssuer.install();
		issuer.licenseRoot(program.root);
		program.addCollectAndIndex();
		program.startServer();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
		issuer.close();
	}

	private static JsonNode call(String method, String path, Object body) throws Exception {
		JsonNode answer = JSON.readTree(program.http(method, "applications/" + path, body == null ? null : JSON.writeValueAsString(body)));
		assertTrue(answer.toString(), answer.get("success").asBoolean());
		return answer.get("response");
	}

	private static String newApp(String name, String dashboard) throws Exception {
		String appId = call("POST", "app-admin-actions/create-app-deploy", JSON.createObjectNode().put("name", name)).at("/newApp/id").asText();
		call("POST", "app-admin-actions/create-dashboard", JSON.createObjectNode().put("appDeployId", appId).put("name", dashboard));
		return appId;
	}

	@Test
	public void appsWithTheirDashboardsAreLoadedAgainAndTheHomePageShowsOne() throws Exception {
		String payments = newApp("Payments", "Transfers");
		String orders = newApp("Orders", "Shipping");

		AppsManager.reload();
		String dashboard = null;
		int found = 0;
		for (JsonNode app : call("GET", "get-data/get-apps-list", null).get("appsList")) {
			String id = app.get("id").asText();
			if (id.equals(payments) || id.equals(orders)) {
				found++;
				assertEquals(1, app.get("numberOfDashboards").asInt());
			}
			if (id.equals(payments)) {
				dashboard = app.get("defaultDashboard").asText();
			}
		}
		assertEquals(2, found);
		assertEquals("Transfers", AppsManager.getInstance().getDashboard(dashboard).getName());

		call("POST", "app-admin-actions/save-dashboard-as-homepage",
				JSON.createObjectNode().put("dashboardId", payments + "#" + dashboard).put("isCurrentUser", false).put("isDefault", true));
		JsonNode home = JSON.readTree(program.http("GET", "homepage/show-dashboard-homepage", null)).get("response");
		assertTrue(home.get("homePage").asBoolean());
		assertEquals(dashboard, home.get("dashboardId").asText());
	}

	@Test
	public void dashboardsOfAHiddenGroupStaySavedAndShowAgainWhenItIsSelected() throws Exception {
		String app = newApp("Hidden", "Only");
		AppDeploy deploy = AppsManager.getInstance().getAppDeploy(app);
		DashboardsGroupItem item = new DashboardsGroupItem();
		item.setId(deploy.getConfig().getDashboardsList().get(0).getId());
		DashboardsGroup group = new DashboardsGroup();
		group.setId("hidden");
		group.setName("Hidden");
		group.addItem(item);
		group.setSeleceted(false);
		ArrayList<DashboardsGroup> groups = new ArrayList<DashboardsGroup>();
		groups.add(group);
		deploy.getConfig().setDashboardsGroups(groups);
		AppsManager.getInstance().updateAppDeploy(deploy, System.currentTimeMillis());
		assertTrue(deploy.getConfig().getDashboardsList().isEmpty());
		AppsManager.getInstance().updateAppDeploy(deploy, System.currentTimeMillis());

		AppsManager.reload();
		deploy = AppsManager.getInstance().getAppDeploy(app);
		deploy.getConfig().getDashboardsGroups().get(0).setSeleceted(true);
		AppsManager.getInstance().updateAppDeploy(deploy, System.currentTimeMillis());
		assertEquals(1, deploy.getConfig().getDashboardsList().size());
	}

	@Test
	public void aSearchGadgetAnswersWithItsQueryAndTheDashboardTimeRange() throws Exception {
		String app = newApp("Gadgets", "Search");
		String dashboard = AppsManager.getInstance().getAppDeploy(app).getConfig().getDashboardsList().get(0).getId();
		// the preferences of the gadget type, filled as the gadget editor sends them
		ArrayNode prefs = JSON.createArrayNode();
		for (JsonNode type : call("GET", "get-data/get-gadget-types", null).get("gadgetTypes")) {
			if (type.get("gadgetType").asText().equals("searchResultWrapper")) {
				for (JsonNode pref : type.get("userPrefs")) {
					ObjectNode p = pref.deepCopy();
					if (p.get("name").asText().equals("xplg_title")) {
						p.put("value", "Errors");
					} else if (p.get("name").asText().equals("xplg_searchQuery")) {
						p.put("value", "ERROR");
					}
					prefs.add(p);
				}
			}
		}
		JsonNode saved = call("POST", "gadget-admin-actions/save-gadget", JSON.createObjectNode().put("gadgetType", "searchResultWrapper")
				.put("appId", app).put("dashboardId", dashboard).put("userPrefs", prefs.toString()).put("uiPrefs", "[]"));
		String gadget = saved.at("/dashboard/columns/0/gadgets/0/id").asText();

		ObjectNode request = JSON.createObjectNode().put("appId", app).put("dashboardId", dashboard).put("gadgetId", gadget);
		call("POST", "get-data/get-gadget-details", request);
		JsonNode answer = call("POST", "get-data/loading-gadgets-status", request);
		for (int i = 0; i < 100 && !answer.at("/runtime/status/state").asText().equals("finished"); i++) {
			Thread.sleep(200);
			answer = call("POST", "get-data/loading-gadgets-status", request);
		}
		assertEquals(answer.toString(), "ERROR", answer.at("/content/query").asText());
		assertTrue(answer.toString(), answer.at("/content/fixedInterval").asText().startsWith("range#"));
		assertEquals("Last 24 Hours", answer.at("/header/timeinfo").asText());
		// the events of its answer: the query searched under the gadget's search id finds the 10 errors of the app log
		JsonNode events = JSON.readTree(program.search(answer.at("/content/searchId").asText(), answer.at("/content/query").asText()));
		assertEquals(events.toString(), 10, events.at("/response/summary/numOfMatchingEvents").asInt());
		assertEquals(1, events.at("/response/summary/numOfLogs").asInt());
	}

	@Test
	public void aDashboardFromTheTemplateAndAnAllTimeGadgetAnswerTheirQueries() throws Exception {
		String app = newApp("Errors", "Start");
		JsonNode made = call("POST", "app-admin-actions/create-dashboard", JSON.createObjectNode().put("name", "From template").put("appDeployId", app)
				.put("appTemplateId", "logErrors").put("sourceId", "logErrors_errors").put("targetAppDeployId", app)).get("newDashboard");
		String dashboard = made.get("id").asText();
		assertEquals(made.toString(), made.at("/columns/0/gadgets/0/id").asText(), made.at("/layout/structure/panels/0/content/widgetId").asText());
		assertEquals("error", gadgetAnswer(app, dashboard, made.at("/columns/0/gadgets/0/id").asText()).at("/content/query").asText());

		String prefs = "[{\"name\":\"xplg_title\",\"value\":\"All errors\"},{\"name\":\"xplg_searchQuery\",\"value\":\"ERROR\"},"
				+ "{\"name\":\"xplg_timeRange\",\"value\":\"fixed#allData\"}]";
		String gadget = call("POST", "gadget-admin-actions/save-gadget", JSON.createObjectNode().put("gadgetType", "searchResultWrapper").put("appId", app)
				.put("dashboardId", dashboard).put("userPrefs", prefs).put("uiPrefs", "[]")).at("/dashboard/columns/1/gadgets/0/id").asText();
		JsonNode allTime = gadgetAnswer(app, dashboard, gadget);
		assertEquals(allTime.toString(), "fixed#allData", allTime.at("/content/fixedInterval").asText());
		assertEquals("All Time", allTime.at("/header/timeinfo").asText());
	}

	/** A gadget's answer as the dashboard asks for it, once it finished. */
	private static JsonNode gadgetAnswer(String app, String dashboard, String gadget) throws Exception {
		ObjectNode request = JSON.createObjectNode().put("appId", app).put("dashboardId", dashboard).put("gadgetId", gadget);
		call("POST", "get-data/get-gadget-details", request);
		JsonNode answer = call("POST", "get-data/loading-gadgets-status", request);
		for (int i = 0; i < 100 && !answer.at("/runtime/status/state").asText().equals("finished"); i++) {
			Thread.sleep(200);
			answer = call("POST", "get-data/loading-gadgets-status", request);
		}
		return answer;
	}

	@Test
	public void theShippedTemplateIsListed() throws Exception {
		JsonNode templates = call("GET", "AppsTemplates", null).get("templates");
		assertEquals(templates.toString(), "logErrors", templates.get(0).get("id").asText());
		assertEquals(1, templates.get(0).get("numberOfDashboards").asInt());
	}

	@Test
	public void theLogsASourcesQueryMatchesAreListedByTheirIds() throws Exception {
		JsonNode sources = call("GET", "AppSources?sourcesQuery=log.applog", null);
		assertEquals(sources.toString(), "[\"" + program.appLog + "\"]", sources.path("filteredLogsIds").toString());
	}

	@Test
	public void aDashboardsScheduledExportIsSetUpAgain() throws Exception {
		String app = newApp("Reports", "Daily");
		String dashboard = AppsManager.getInstance().getAppDeploy(app).getConfig().getDashboardsList().get(0).getId();
		JsonNode layout = call("POST", "get-data/get-dashboard-details", JSON.createObjectNode().put("appId", app).put("dashboardId", dashboard))
				.get("layout");
		String exportSettings = "[{\"name\":\"Daily PDF\",\"exportOptions\":{\"exportToFile\":true,\"exportToPDF\":true,"
				+ "\"exportToPDFPathType\":\"[GADGETS_EXPORT_PATH_DEFAULT]\"},\"exportScheduler\":{\"frequency\":\"daily\",\"dailyType\":\"once\","
				+ "\"hoursOnce\":\"6\",\"minutesOnce\":\"0\",\"secondsOnce\":\"0\",\"trigType\":\"cron\",\"Name\":\"Daily PDF\"}}]";
		ObjectNode update = JSON.createObjectNode().put("id", dashboard).put("appId", app).put("name", "Daily").put("exportSettings", exportSettings);
		update.set("layout", layout);
		assertTrue(call("POST", "app-admin-actions/update-dashboard", update).at("/newDashboard/scheduled").asBoolean());

		// a start: the scheduler holds nothing, the apps are read from their files and their exports scheduled
		SchedulingMgr scheduler = ZalmeRioScheduleFactory.getSchdulingManager();
		String job = AppsManager.getInstance().getDashboard(dashboard).getWidgetsViewTasks().getSchedOps().get(0).getDetails().getId();
		scheduler.removeScheduleOp(job);
		assertNull(scheduler.getScheduedOp(job));
		AppsManager.reload();
		WidgetsView loaded = AppsManager.getInstance().getDashboard(dashboard);
		assertTrue(loaded.isScheduled());
		AppsManager.getInstance().initExportSchedulers();
		XpoScheduledOperation op = scheduler.getScheduedOp(job);
		assertNotNull(op);
		assertTrue(op.isActive());
	}

	private static HashSet<String> exportJobIds(String dashboard) {
		HashSet<String> ids = new HashSet<String>();
		for (Object op : ((MultiScheduledOperation) AppsManager.getInstance().getDashboard(dashboard).getWidgetsViewTasks().getSchedOps().get(0)).getSchedOps()) {
			ids.add(((XpoScheduledOperation) op).getDetails().getId());
		}
		return ids;
	}

	@Test
	public void aDuplicatedDashboardsExportTwiceADayHasJobsOfItsOwn() throws Exception {
		String app = newApp("Twice", "Morning");
		String dashboard = AppsManager.getInstance().getAppDeploy(app).getConfig().getDashboardsList().get(0).getId();
		JsonNode layout = call("POST", "get-data/get-dashboard-details", JSON.createObjectNode().put("appId", app).put("dashboardId", dashboard))
				.get("layout");
		String exportSettings = "[{\"name\":\"PDF\",\"exportOptions\":{\"exportToFile\":true,\"exportToPDF\":true,"
				+ "\"exportToPDFPathType\":\"[GADGETS_EXPORT_PATH_DEFAULT]\"},\"exportScheduler\":{\"frequency\":\"daily\",\"dailyType\":\"once\","
				+ "\"executionInfos\":[{\"hoursOnce\":\"6\",\"minutesOnce\":\"0\",\"secondsOnce\":\"0\"},"
				+ "{\"hoursOnce\":\"18\",\"minutesOnce\":\"0\",\"secondsOnce\":\"0\"}],\"trigType\":\"cron\",\"Name\":\"PDF\"}}]";
		ObjectNode update = JSON.createObjectNode().put("id", dashboard).put("appId", app).put("name", "Morning").put("exportSettings", exportSettings);
		update.set("layout", layout);
		call("POST", "app-admin-actions/update-dashboard", update);
		HashSet<String> source = exportJobIds(dashboard);

		String copy = call("POST", "app-admin-actions/duplicate-dashboard",
				JSON.createObjectNode().put("appDeployId", app).put("sourceId", dashboard).put("name", "Evening")).at("/newDashboard/id").asText();
		HashSet<String> copied = exportJobIds(copy);
		assertFalse(copied.isEmpty());
		copied.retainAll(source);
		assertTrue(copied.toString(), copied.isEmpty());
	}

	@Test
	public void aDashboardIsImportedFromTheUploadFolderOnly() throws Exception {
		String app = newApp("Imports", "Kept");
		String dashboard = AppsManager.getInstance().getAppDeploy(app).getConfig().getDashboardsList().get(0).getId();
		File exported = new File(program.root, call("POST", "app-admin-actions/export-dashboard",
				JSON.createObjectNode().put("appDeployId", app).put("dashboardId", dashboard)).get("exportedFilePath").asText());
		File elsewhere = new File(program.root, "outside/" + exported.getName());
		elsewhere.getParentFile().mkdirs();
		Files.copy(exported.toPath(), elsewhere.toPath());

		ObjectNode request = JSON.createObjectNode().put("appDeployId", app).put("name", "Copy");
		assertEquals("Copy", call("POST", "app-admin-actions/import-dashboard", request.put("filePath", exported.getPath())).at("/newDashboard/name").asText());
		assertTrue(call("POST", "app-admin-actions/import-dashboard", request.put("filePath", elsewhere.getPath())).path("newDashboard").isMissingNode());
		assertEquals(1, elsewhere.getParentFile().list().length);
	}

	@Test
	public void anImportedDashboardAndAppKeepTheSevenColumnsTheirLayoutCannotBeConvertedFrom() throws Exception {
		String app = newApp("Wide", "Seven");
		AppDeploy deploy = AppsManager.getInstance().getAppDeploy(app);
		WidgetsView dashboard = deploy.getConfig().getDashboardsList().get(0);
		PortalWidgetsLayout[] layouts = new PortalWidgetsLayout[7];
		for (int i = 0; i < layouts.length; i++) layouts[i] = new PortalWidgetsLayout();
		PortalColumnsWidgetsViewContainer columns = new PortalColumnsWidgetsViewContainer();
		columns.setLayouts(layouts);
		dashboard.setContainer(columns);
		AppsManager.getInstance().updateDashboard(deploy, dashboard, true);

		String exported = call("POST", "app-admin-actions/export-dashboard", JSON.createObjectNode().put("appDeployId", app)
				.put("dashboardId", dashboard.getId())).get("exportedFilePath").asText();
		String copied = call("POST", "app-admin-actions/import-dashboard", JSON.createObjectNode().put("appDeployId", app).put("name", "Copy")
				.put("filePath", new File(program.root, exported).getPath())).at("/newDashboard/id").asText();
		exported = call("POST", "app-admin-actions/export-app-deploy?appDeployId=" + app, null).get("exportedFilePath").asText();
		String copy = call("POST", "app-admin-actions/import-app-deploy", JSON.createObjectNode().put("name", "Wide copy")
				.put("filePath", new File(program.root, exported).getPath())).at("/newApp/id").asText();
		AppsManager.reload();
		ArrayList<WidgetsView> imported = new ArrayList<WidgetsView>(AppsManager.getInstance().getAppDeploy(copy).getConfig().getDashboardsList());
		imported.add(AppsManager.getInstance().getDashboard(copied));
		for (WidgetsView view : imported) {
			assertNotNull(view.getName(), view.getContainer());
			assertEquals(7, ((PortalWidgetsViewContainer) view.getContainer()).getLayouts().length);
		}
	}

	@Test
	public void theWebBaseUrlOfAGivenBaseDirectoryEndsInASlash() throws Exception {
		String url = call("GET", "get-app-apps-includers?BASE_DIRECTORY=/portal", null).get("webBaseUrl").asText();
		assertTrue(url, url.endsWith(":" + program.getHttpPort() + "/portal/"));
	}
}
