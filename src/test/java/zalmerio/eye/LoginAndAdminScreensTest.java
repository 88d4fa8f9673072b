package zalmerio.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.impl.SchedulerRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;

/**
 * Login and session, menu and users, tokens, general settings, patch upload, the realm's
 * files followed by the configuration-changed task: asked of the
 * program started as ZalmerioStartTest starts it, with the settings that ship. The second test turns security
 * on the administrator's way, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginAndAdminScreensTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** What the program answered: status, body, and the login's token and session cookie. */
	static class Answer {
		int status;
		JsonNode body;
		String token;
		String cookie;
	}

	@BeforeClass
	public static void start() throws Exception {
		ZalmerioStartTest.start();
		long end = System.currentTimeMillis() + 50000;
		while (true) {
			try {
				call("GET", "login-page-notification", null, null, null);
				return;
			} catch (IOException notYetUp) {
				assertTrue("the program did not answer", System.currentTimeMillis() < end);
				Thread.sleep(500);
			}
		}
	}

	@AfterClass
	public static void stop() {
		ZalmerioStartTest.stop();
	}

	private static Answer call(String method, String path, Answer session, String contentType, byte[] body) throws IOException {
		URL url = new URL("http://localhost:" + ZalmerioStartTest.httpPort + "/logeye/rest/" + path);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(2000);
		con.setReadTimeout(30000);
		con.setRequestMethod(method);
		if (session != null && session.cookie != null) {
			con.setRequestProperty("Cookie", session.cookie);
		}
		if (session != null && session.token != null) {
			con.setRequestProperty("Authorization", "Bearer " + session.token);
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		Answer answer = new Answer();
		answer.status = con.getResponseCode();
		try (InputStream in = answer.status < 400 ? con.getInputStream() : con.getErrorStream()) {
			byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
			answer.body = bytes.length == 0 ? null : JSON.readTree(bytes);
		}
		answer.token = con.getHeaderField("Bearer");
		String setCookie = con.getHeaderField("Set-Cookie");
		answer.cookie = setCookie == null ? null : setCookie.split(";")[0];
		return answer;
	}

	private static Answer json(String method, String path, Answer session, String json) throws IOException {
		return call(method, path, session, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer login(String user, String password) throws IOException {
		return json("POST", "general/login", null, "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
	}

	private static Answer upload(String path, Answer session, String fileName, byte[] content) throws IOException {
		String boundary = "----i21boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return call("POST", path, session, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private static boolean ok(Answer answer) {
		return answer.status == 200 && answer.body != null && answer.body.path("success").asBoolean();
	}

	private static String menuIds(Answer menu) {
		StringBuilder ids = new StringBuilder();
		for (JsonNode item : menu.body.path("response")) {
			ids.append(item.path("id").asText()).append(' ');
		}
		return ids.toString();
	}

	@Test
	public void a_loginOpensASessionAndTheAdminScreensAnswer() throws Exception {
		Answer session = login("admin", "admin");
		assertEquals(200, session.status);
		assertNotNull("no Bearer header", session.token);
		assertTrue("no session cookie: " + session.cookie, session.cookie != null && session.cookie.startsWith("JSESSIONID="));

		Answer menu = call("GET", "general-menu", session, null, null);
		assertTrue(menu.body.toString(), ok(menu) && menuIds(menu).contains("system"));
		Answer info = call("GET", "general-info", session, null, null);
		assertTrue(info.body.toString(), ok(info));
		Answer settings = call("GET", "settings-general", session, null, null);
		assertTrue(settings.body.toString(), ok(settings) && settings.body.path("response").has("settingsSecurity"));
		Answer cache = call("GET", "clear-cache", session, null, null);
		assertTrue(cache.body.toString(), ok(cache) && cache.body.path("errorMessage").isNull());

		// an environment table, and ${...} in settings taken from it and from the system properties
		File tables = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/environmentTables/user");
		tables.mkdirs();
		Files.writeString(new File(tables, "General.csv").toPath(), "#name:General\nkey,value\nteam,ops\n");
		Answer envTables = call("GET", "environment-tables", session, null, null);
		assertTrue(envTables.body.toString(), ok(envTables) && envTables.body.path("response").path("data").get(0).path("id").asText().equals("General"));
		assertEquals("ops@" + Configuration.ZALMERIO_ROOT_PATH,
				ZalmerioEnvironmentManager.getInstance().replaceEnvParamsInString("${team}@${zalmerio.root.path}"));

		// mail settings: a missing host is refused, a whole form is saved and read back
		assertFalse(ok(json("POST", "settings-general/form?type=email", session, "{\"values\":{\"smtpPort\":25}}")));
		Answer saved = json("POST", "settings-general/form?type=email", session,
				"{\"values\":{\"smtpHost\":\"mail.example.test\",\"smtpPort\":2525,\"sysEmailAdrs\":\"logeye@example.test\",\"useAuth\":false}}");
		assertTrue(saved.body.toString(), ok(saved));
		Answer mail = call("GET", "settings-general/form?type=email", session, null, null);
		assertTrue(mail.body.toString(), ok(mail));
		String fields = mail.body.path("response").path("sections").toString();
		assertTrue(fields, fields.contains("\"value\":\"mail.example.test\"") && fields.contains("\"value\":2525"));

		// a patch: what is not a zip is refused, a zip is kept for deploying
		assertFalse(ok(upload("general/deploy-patch/upload?fileName=bad.zip", session, "bad.zip", "not a zip".getBytes())));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("patch.xml"));
			out.write("<project default=\"apply\"><target name=\"apply\"/></project>".getBytes());
		}
		Answer patch = upload("general/deploy-patch/upload?fileName=fix.zip", session, "fix.zip", zip.toByteArray());
		File kept = new File(patch.body.path("response").asText());
		assertTrue(patch.body.toString(), ok(patch) && kept.isFile());
		kept.delete();
	}

	@Test
	public void b_withSecurityOnTheRealmAndTheTokenGuardTheCalls() throws Exception {
		// a second user, in a group whose policy grants viewing and adding logs, before security is turned on
		File security = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/security");
		File users = new File(security, "users.xml");
		Files.writeString(users.toPath(), Files.readString(users.toPath()).replace("</Repository>",
				"<User classKey=\"zalmerio.eye.entities.ZalmerioUser\" name=\"alice\" password=\"alice1\"><AssociatedGroup name=\"operators\"/></User></Repository>"));
		File groups = new File(security, "groups.xml");
		Files.writeString(groups.toPath(), Files.readString(groups.toPath()).replace("</Repository>",
				"<Group classKey=\"zalmerio.eye.entities.ZalmerioGroup\" name=\"operators\" policy=\"operators\"/></Repository>"));
		Files.writeString(new File(security, "policies.xml").toPath(), "<Repository><Policy classKey=\"zalmerio.eye.entities.ZalmerioPolicy\""
				+ " name=\"operators\"><Permission action=\"view\"/><Permission action=\"addLog\"/></Policy></Repository>");

		Answer anonymous = login("admin", "admin");
		Answer turnedOn = json("POST", "settings-general/update", anonymous,
				"{\"settingsSecurity\":{\"activateSecurity\":true,\"selectedAuthTypes\":[\"realm\"]}}");
		assertTrue(turnedOn.body.toString(), ok(turnedOn));

		assertEquals(403, login("alice", "wrong").status);
		Answer admin = login("admin", "admin");
		Answer alice = login("alice", "alice1");
		assertEquals(200, admin.status);
		assertEquals(200, alice.status);
		assertNotNull(admin.token);
		assertNotNull(admin.cookie);

		assertTrue(ok(call("GET", "settings-general", admin, null, null)));
		Answer noToken = new Answer();
		noToken.cookie = admin.cookie;
		assertEquals(401, call("GET", "settings-general", noToken, null, null).status);
		Answer noCookie = new Answer();
		noCookie.token = admin.token;
		assertEquals(401, call("GET", "settings-general", noCookie, null, null).status);

		String adminMenu = menuIds(call("GET", "general-menu", admin, null, null));
		String aliceMenu = menuIds(call("GET", "general-menu", alice, null, null));
		assertTrue(adminMenu, adminMenu.contains("security") && adminMenu.contains("system"));
		assertTrue(aliceMenu, aliceMenu.contains("search") && aliceMenu.contains("data"));
		assertFalse(aliceMenu, aliceMenu.contains("security") || aliceMenu.contains("system") || aliceMenu.contains("monitors"));
		Answer denied = call("GET", "settings-general", alice, null, null);
		assertFalse(denied.body.toString(), ok(denied));
	}

	@Test
	public void bb_aUserWithoutCollectionSettingsRunsNoCollection() throws Exception {
		// alice's policy grants viewing and adding logs, not the collection settings that a collection run needs
		String run = "folders-and-logs/run-collection?isFolder=true";
		String root = "{\"ids\":[\"Module-rootModule\"]}";
		Answer byAlice = json("POST", run, login("alice", "alice1"), root);
		assertFalse(byAlice.body.toString(), ok(byAlice));
		Answer byAdmin = json("POST", run, login("admin", "admin"), root);
		assertTrue(byAdmin.body.toString(), ok(byAdmin));
	}

	@Test
	public void c_usersAddedWhileRunningLogInAndTheRealmFollowsItsFiles() throws Exception {
		// a user added through the SDK's handler logs in at once; deleted over the realm's REST path, no more
		Answer admin = login("admin", "admin");
		Answer added = call("POST", "../message/messageApi.jsp?api=securityUsers&name=bob&displayName=Bob&userPassword=bob1", admin, null, null);
		assertFalse(added.body.toString(), added.body.has("error"));
		assertEquals(200, login("bob", "bob1").status);
		assertTrue(ok(call("DELETE", "security/realm/1.0/users/bob", admin, null, null)));
		assertEquals(403, login("bob", "bob1").status);

		// a user that another node of the shared root writes to the users file logs in once the system schedule has
		// run the configuration-changed task, and no longer once it is taken out of the file again
		File users = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/security/users.xml");
		String before = Files.readString(users.toPath());
		Files.writeString(users.toPath(), before.replace("</Repository>",
				"<User classKey=\"zalmerio.eye.entities.ZalmerioUser\" name=\"dave\" password=\"dave1\"/></Repository>"));
		assertEquals(200, loginOnceTheTaskRan("dave", "dave1", 200));
		Files.writeString(users.toPath(), before);
		assertEquals(403, loginOnceTheTaskRan("dave", "dave1", 403));
	}

	/** Runs the job of the system schedule "configurationChanged" now (as its trigger does each minute) until the login answers as expected. */
	private static int loginOnceTheTaskRan(String user, String password, int expected) throws Exception {
		XpoJobDetails job = ZalmeRioScheduleFactory.getSchdulingManager().getScheduedOp("configurationChanged").getDetails();
		long end = System.currentTimeMillis() + 30000;
		int status;
		while ((status = login(user, password).status) != expected && System.currentTimeMillis() < end) {
			SchedulerRepository.getInstance().lookup("XPLGSchedMgr").triggerJob(job.getName(), job.getGroup());
			Thread.sleep(1000);
		}
		return status;
	}
}
