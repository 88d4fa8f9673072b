package zalmerio.eye;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.exe.app.ZalmerioCatalinaRunner;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingMultiJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioLogCollectionPolicyJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

/**
 * Test fixture of the search jobs: a settings root copied from src/main/webapp, two logs of the
 * user's own added with the add-data builder (a log4j-style one of 40 lines, a bracketed-date one of
 * 30), collected into the data store and indexed, and the program started through its launcher.
 * Saving a log, collecting it and indexing it stop at the licence check; the fixture runs the code
 * that follows the check (SiteAdministrator.addLogBrowser's saving, the queued jobs' executers).
 */
public class TwoLogsFixture {

	public static final String APP_PATTERN = "{date:Date,yyyy-MM-dd HH:mm:ss,SSS} {priority:Priority,DEBUG;INFO;WARN;ERROR} [{string:Thread}] {string:Class} - {text:Message}";
	public static final String WEB_PATTERN = "[{date:Date,dd/MM/yyyy HH:mm:ss}] {string:Host} GET {string:Page} status {number:Status}";

	public final File root;
	public String appLog;
	public String webLog;
	private int httpPort = -1;
	private String cookie;

	private TwoLogsFixture(File root) {
		this.root = root;
	}

	/**
	 * A root under target/ named after the test, with the settings of src/main/webapp and the two
	 * log files.
	 */
	public static TwoLogsFixture create(String name) throws Exception {
		File root = new File("target", name).getAbsoluteFile();
		copySettings(root);
		long start = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
		SimpleDateFormat app = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		SimpleDateFormat web = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String[] priorities = { "INFO", "DEBUG", "WARN", "ERROR" };
		StringBuilder appText = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			appText.append(app.format(new Date(start + i * 60000L))).append(' ').append(priorities[i % 4]).append(" [main-").append(i % 3)
					.append("] com.acme.Service").append(i % 5).append(" - request ").append(i).append(" user=user").append(i % 4).append('\n');
		}
		StringBuilder webText = new StringBuilder();
		int[] status = { 200, 404, 500 };
		for (int i = 0; i < 30; i++) {
			webText.append('[').append(web.format(new Date(start + i * 120000L))).append("] host").append(i % 2).append(" GET /page")
					.append(i % 6).append(" status ").append(status[i % 3]).append('\n');
		}
		write(new File(root, "testlogs/app.log"), appText.toString());
		write(new File(root, "testlogs/web.log"), webText.toString());
		return new TwoLogsFixture(root);
	}

	/** Makes root the program's settings root: a fresh copy of the settings that ship (src/main/webapp). */
	public static void copySettings(File root) throws IOException {
		deleteTree(root.toPath());
		ShippedSettings.copy(root.toPath(), "");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.getPath() + File.separator);
	}

	/** Adds, collects and indexes both logs. */
	public TwoLogsFixture addCollectAndIndex() throws Exception {
		addLogs();
		collect();
		index();
		return this;
	}

	public void addLogs() throws Exception {
		appLog = addLog("applog", "testlogs/app.log", APP_PATTERN);
		webLog = addLog("weblog", "testlogs/web.log", WEB_PATTERN);
	}

	/**
	 * The add-data steps of update-log and save-log: the file location and names onto the
	 * builder, the pattern, the rebuild, then save, which stops at the licence check; behind it,
	 * the log file and the folder membership are written as SiteAdministrator.addLogBrowser does.
	 */
	protected String addLog(String name, String file, String pattern) throws Exception {
		SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("SIMPLE_LOG_TYPE");
		builder.updateWithDefaultPattern();
		String json = "{\"logSourceType\":\"SIMPLE_LOG_TYPE\",\"basicLogParams\":{\"logName\":\"" + name
				+ "\",\"parentFolderId\":\"Module-rootModule\",\"logCollectionPolicyId\":\"defaultLogCollectionPolicy\"},"
				+ "\"addFileLogParams\":{\"filesLocations\":[{\"path\":\"" + new File(root, file).getPath().replace("\\", "/") + "\"}]}}";
		new ObjectMapper().readValue(json, AddLogParams.class).updateBuilder(builder);
		builder.autoUpdateValues();
		builder.setRecordPattern(pattern);
		builder.resetLogDataSource();
		builder.updateBuilder();
		return save(builder);
	}

	/** Saves the log of an updated builder and makes it a member of the root folder, as SiteAdministrator.addLogBrowser does; its id. */
	public static String save(SimpleLogBrowserBuilder builder) throws Exception {
		builder.save();
		LogBrowsingManager lbm = builder.getLogBrowserManager();

		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		ModuleMember member = admin.createModuleMember(lbm);
		admin.saveLogBrowser(lbm, mgmt.getLogBrowserManagerFile(lbm.getId(), member.getStorageId(), true));
		Module folder = mgmt.getModuleFromId(SiteAdministrator.ROOT_MODULE_ID);
		if (folder == null) {
			folder = new Module();
			folder.setId(SiteAdministrator.ROOT_MODULE_ID);
			folder.setName("Folders and Logs");
		}
		folder = (Module) folder.clone();
		folder.addMember(member);
		Document doc = admin.buildXml();
		Element elem = doc.createElement("Zalmerio");
		elem.setAttribute("version", Configuration.getVersion());
		elem.appendChild(folder.getConfiguration(doc));
		doc.appendChild(elem);
		admin.saveModuleXml(doc, mgmt.getModuleFile(folder.getId(), folder.getStorageId()), false);
		mgmt.refreshModules();
		HostsManager.getInstance().updateLogsHost(member);
		LogColumnNamesCache.getIntsance().updateLogColumnNames(lbm);
		LogColumnNamesCache.updateNeedTimestamp();
		AutoCompleteSourcesCacheManager.updateNeedTimestamp();
		return lbm.getId();
	}

	/** Appends lines of the application log's pattern, each with the current time, to its file. */
	public void appendAppLines(String... texts) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (String text : texts) {
			lines.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date())).append(" INFO [main-0] com.acme.Service0 - ").append(text).append('\n');
		}
		Files.write(new File(root, "testlogs/app.log").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** The events stored for a log (0 before its first collection). */
	public static long events(String log) {
		LogDataInfo data = LogsManager.getInstance().getLogInfo(log).getLogDataInfo();
		return data == null ? 0 : data.getNumberOfUids();
	}

	/** Waits up to 30 seconds until a log holds at least n events (a collection stores them in the background). */
	public static void waitForEvents(String log, long n) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (events(log) < n && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	public void collect() throws Exception {
		collect("defaultLogCollectionPolicy");
	}

	/** A collection policy's job, run by its executers (adding it to the queue is licence checked). */
	public void collect(String policyId) throws Exception {
		ZalmeRioLogCollectionPolicyJobBuilder builder = new ZalmeRioLogCollectionPolicyJobBuilder();
		builder.setLogCollectionPolicyId(policyId);
		runJobs(builder.createZalmeRioQueueJob());
	}

	/** The delta indexing group that SearchEngineIndexingTask queues, run by its executers. */
	public void index() throws Exception {
		ZalmeRioIndexingMultiJobBuilder builder = new ZalmeRioIndexingMultiJobBuilder();
		builder.setIndexingType("delta");
		runJobs(builder.createZalmeRioQueueJob());
		// the index of a log is searched once the log's information says so
		long end = System.currentTimeMillis() + 30000;
		while (SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers(null, true, false, false).length < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	protected static void runJobs(ZalmeRioQueueJob job) throws Exception {
		for (Object o : ((ZalmeRioQueueGroupJob) job).getJobsList()) {
			run((ZalmeRioQueueJob) o);
		}
	}

	/** A queued job run by its executer, as the jobs manager's workers run it; a group's jobs one by one. */
	public static void run(ZalmeRioQueueJob job) throws Exception {
		if (job instanceof ZalmeRioQueueGroupJob) {
			runJobs(job);
			return;
		}
		ZalmeRioQueueJobExecuter executer = job.createZalmeRioQueueJobExecuter();
		ZalmeRioJobTaskRequest request = new ZalmeRioJobTaskRequest();
		request.setJob(job);
		executer.initTask(request);
		executer.init();
		try {
			executer.execute();
		} finally {
			executer.dispose();
		}
	}

	/** Starts the program through its launcher (as ZalmerioStartTest), with this root as the application. */
	public void startServer() throws Exception {
		httpPort = startProgram(root);
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				http("POST", "general/login", "{}");
				// a session, as the browser gets it from its first search page call
				http("GET", "search/autocomplete?query=a&currentPosition=1", null);
				return;
			} catch (IOException notYetUp) {
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Starts the program through its launcher (Zalmerio.main → ZalmerioExecuter → ZalmerioCatalinaRunner →
	 * Tomcat) from a copy of ServletContainer/conf beside root, with root as the application, on free ports;
	 * its HTTP port, which answers once the application has started.
	 */
	public static int startProgram(File root) throws Exception {
		File base = new File(root.getPath() + "-container");
		deleteTree(base.toPath());
		copyTree(new File("ServletContainer/conf").toPath(), new File(base, "conf").toPath());
		File serverXml = new File(base, "conf/server.xml");
		String xml = new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8);
		xml = xml.replace("docBase=\"../target/logeye\"", "docBase=\"" + root.getPath() + "\"")
				.replace("\"../target/container.keystore\"", "\"" + new File("target/container.keystore").getAbsolutePath() + "\"")
				.replaceFirst("<Server port=\"\\d+\"", "<Server port=\"" + freePort() + "\"");
		Files.write(serverXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		System.setProperty("zalmerio.catalina.base", base.getPath());
		int http = freePort();
		ZalmerioCatalinaRunner ports = new ZalmerioCatalinaRunner();
		ports.setThePortsElement();
		ports.setPorts(http, freePort());
		Zalmerio.main(new String[0]);
		return http;
	}

	public static void stopServer() {
		if (Zalmerio.getExecuter() != null) {
			Zalmerio.getExecuter().stopZalmerio();
		}
	}

	/** The HTTP port the started program answers on. */
	public int getHttpPort() {
		return httpPort;
	}

	/** A REST call under /logeye/rest with the session of the fixture; the answer's body. */
	public String http(String method, String path, String json) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/logeye/rest/" + path).openConnection();
		con.setConnectTimeout(2000);
		con.setReadTimeout(60000);
		con.setRequestMethod(method);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		if (json != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie.split(";")[0];
		}
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A search over all the data, the way the search page sends it. */
	public String search(String searchId, String term) throws Exception {
		return search(searchId, term, "allData");
	}

	/** A search the way the search page sends it: a term and a time frame, then updates until it finished. */
	public String search(String searchId, String term, String timeFrame) throws Exception {
		String encoded = term.replace("&", "XPLG_USER_AMP").replace("=", "XPLG_USER_EQ").replace("\"", "\\\"");
		String answer = http("POST", "search/update-search-model", "{\"actionsString\":\"actionXPLG_EQchangeFixedIntervalXPLG_AMPsearchTermXPLG_EQ"
				+ encoded + "XPLG_AMPfixedIntervalXPLG_EQ" + timeFrame + "\",\"actionsCount\":\"1\",\"config\":{\"searchId\":\"" + searchId + "\"}}");
		long end = System.currentTimeMillis() + 30000;
		while ((answer.contains("\"searchRunning\":true") || answer.contains("\"numOfResults\":-1")) && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			answer = http("POST", "search/update-search-model",
					"{\"actionsString\":\"actionXPLG_EQupdateView\",\"actionsCount\":\"2\",\"config\":{\"searchId\":\"" + searchId + "\"}}");
		}
		return answer;
	}

	/** A log added through the add-data wizard's calls (select, update, patterns, save); its id, or "" when the save failed. */
	public String addLogThroughWizard(String name, File file, String pattern) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		String params = "{\"logSourceType\":\"SIMPLE_LOG_TYPE\",\"basicLogParams\":{\"logName\":\"" + name + "\",\"parentFolderId\":\"Module-rootModule\","
				+ "\"logCollectionPolicyId\":\"defaultLogCollectionPolicy\"},\"addFileLogParams\":{\"filesLocations\":[{\"path\":\""
				+ file.getPath().replace("\\", "/") + "\"}]}}";
		http("GET", "admin/add-data/select-log?sourceType=SIMPLE_LOG_TYPE", null);
		http("PUT", "admin/add-data/update-log?sourceType=SIMPLE_LOG_TYPE", params);
		http("PUT", "admin/add-data/update-patterns?sourceType=SIMPLE_LOG_TYPE",
				"{\"patterns\":[{\"zalmerioPattern\":" + mapper.writeValueAsString(pattern) + "}]}");
		return mapper.readTree(http("POST", "admin/add-data/save-log?sourceType=SIMPLE_LOG_TYPE", params)).at("/response/lbmId").asText();
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void deleteTree(Path root) throws IOException {
		if (!Files.exists(root)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(root)) {
			paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
	}
}
