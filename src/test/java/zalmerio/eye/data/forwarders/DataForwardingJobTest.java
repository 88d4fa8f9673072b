package zalmerio.eye.data.forwarders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;

import zalmerio.config.Configuration;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.forwarders.impl.zalmerio.ZalmerioDataForwarder;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.GetDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.SaveDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.dataflow.DataFlowHandler;
import zalmerio.middleware.bl.manager.administration.dataflow.executers.DataFlowUpdateBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsViewUpdater;
import zalmerio.middleware.bl.manager.administration.forwarders.executers.ForwardersFormSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * Data forwarders and data flows: two forwarders made the way the data-forwarders screen
 * makes them (the Zalmerio target form of the shipped settings), one per log of TwoLogsFixture, send
 * to a remote Zalmerio account at a local HTTP receiver that records each request and hands it on to
 * the started program's message API. The forwarding jobs that a collection run by the program's jobs
 * manager queues for its logs (with extended.data.forwarders.enabled) send each new line with its
 * forwarder's token; the second forwarder's flow, chosen on its target's form, drops the lines its query
 * filters out and replaces text in what it sends.
 */
public class DataForwardingJobTest {

	private static TwoLogsFixture logs;
	private static HttpServer receiver;
	private static LicenceIssuer issuer;
	private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void forwardNewLines() throws Exception {
		logs = TwoLogsFixture.create("DataForwardingJobTest-root");
		logs.addLogs();
		logs.collect();
		waitFor(() -> TwoLogsFixture.events(logs.appLog) == 40 && TwoLogsFixture.events(logs.webLog) == 30);
		logs.startServer();
		// the program queues a collection (and so its forwarding) only behind the licence check
		issuer = LicenceIssuer.install();
		LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"), null,
				new LocalizationService());
		receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		receiver.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			received.add(new String(body, StandardCharsets.ISO_8859_1));
			HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + logs.getHttpPort() + exchange.getRequestURI()).openConnection();
			con.setRequestMethod(exchange.getRequestMethod());
			for (String header : new String[] { "Content-Type", "Cookie" }) {
				if (exchange.getRequestHeaders().getFirst(header) != null) {
					con.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
				}
			}
			if (body.length > 0) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(body);
				}
			}
			int status = con.getResponseCode();
			byte[] answer;
			try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
				answer = in == null ? new byte[0] : in.readAllBytes();
			}
			if (con.getContentType() != null) {
				exchange.getResponseHeaders().set("Content-Type", con.getContentType());
			}
			exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		receiver.start();
		RemoteXplgAccount account = new RemoteXplgAccount();
		account.setId("receiver");
		account.setName("receiver");
		account.setHostName("localhost");
		account.setHttpPort(String.valueOf(receiver.getAddress().getPort()));
		account.setContext("logeye");
		account.setConType("http");
		AddressBook.getInstance().addAccount(account);

		saveForwarder("appForwarder", logs.appLog, "tokenApp", null);
		saveForwarder("webForwarder", logs.webLog, "tokenWeb",
				"[{\"name\":\"sourceId\",\"type\":\"filter\",\"ids\":\"allData\"},{\"name\":\"query\",\"type\":\"filter\",\"query\":\"host9\"},"
						+ "{\"name\":\"replace\",\"type\":\"transform\",\"replace\":\"status 500\",\"with\":\"status failed\"}]");
		// saving a forwarder runs it once, over what was collected before: the lines added next are the collection's to forward
		waitFor(() -> received.toString().contains("request 39 "));
		// run-collection queues the policy's collection; once it has collected the new lines it queues the
		// forwarding jobs of its logs (StoreCollectionRunner → DataForwardersHelper.addDataForwardingJob)
		Files.write(logs.root.toPath().resolve("testlogs/app.log"), "2026-01-01 10:00:00,000 WARN [main-9] com.acme.Late - request 90 user=user9\n".getBytes(), StandardOpenOption.APPEND);
		Files.write(logs.root.toPath().resolve("testlogs/web.log"), ("[01/01/2026 09:59:59] host8 GET /dropped status 500\n"
				+ "[01/01/2026 10:00:00] host9 GET /late status 500\n").getBytes(), StandardOpenOption.APPEND);
		LogDataStoreHelper.collectPolicyLogs("defaultLogCollectionPolicy");
		waitFor(() -> TwoLogsFixture.events(logs.appLog) == 41 && TwoLogsFixture.events(logs.webLog) == 32);
		waitFor(() -> received.toString().contains("request 90") && received.toString().contains("GET /late"));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void stop() {
		receiver.stop(0);
		TwoLogsFixture.stopServer();
		issuer.close();
	}

	@Test
	public void newLinesOfBothLogsReachTheReceiverWithTheirTokens() {
		assertTrue(received.stream().anyMatch(b -> b.contains("request 90 user=user9") && b.contains("tokenApp")));
		assertTrue(received.stream().anyMatch(b -> b.contains("GET /late") && b.contains("tokenWeb")));
	}

	/** the flow's query keeps host9 only: the record it filters out is not sent, and the one after it is */
	@Test
	public void theFlowChosenOnTheTargetFormChangesWhatIsSent() {
		assertTrue(received.stream().anyMatch(b -> b.contains("host9 GET /late status failed")));
		assertEquals(0, received.stream().filter(b -> b.contains("/late status 500") || b.contains("/dropped")).count());
	}

	/** a Zalmerio target's forwarder sends each line at once: the commit after them sends no message without its log and lines */
	@Test
	public void committingForwardedLinesSendsNoEmptyMessage() throws Exception {
		ZalmerioDataForwarder forwarder = new ZalmerioDataForwarder();
		forwarder.init((JSONObject) new JSONParser().parse("{\"remoteZalmerioAccountId\":\"receiver\",\"token\":\"tokenCommit\",\"sourceId\":\"commit\"}"));
		forwarder.setLbmId(logs.appLog);
		forwarder.forwardData(new DataMessage("request 91 user=user9"));
		forwarder.commit();
		assertTrue(received.stream().anyMatch(b -> b.contains("request 91") && b.contains("tokenCommit")));
		assertEquals(0, received.stream().filter(b -> b.contains("tokenCommit") && !b.contains("lbmName")).count());
	}

	/** select, flows (when given), the target's form, save: the requests of the data-forwarders screen */
	@SuppressWarnings("unchecked")
	private static void saveForwarder(String name, String log, String token, String flow) throws Exception {
		BERequest request = new BERequest();
		request.setUserData(new UserData());
		run(new GetDataForwarderBEExecuter(), request);
		String flows = "";
		if (flow != null) {
			DataFlowUpdateBEExecuter update = new DataFlowUpdateBEExecuter();
			update.setObjectType(DataFlowHandler.DATA_FORWARD_OBJECT_TYPE);
			update.setUpdater(new ObjectMapper().readValue("{\"dataFlows\":[{\"id\":\"" + name + "Flow\",\"rawDataFlow\":"
					+ new ObjectMapper().writeValueAsString(flow) + "}]}", DataFlowsViewUpdater.class));
			run(update, request);
			flows = ",\"selectedFlows\":[{\"id\":\"" + name + "Flow\",\"name\":\"flow 1\"}]";
		}
		ForwardersFormSaveBEExecuter target = new ForwardersFormSaveBEExecuter("zalmerio");
		target.setValues(new ObjectMapper().readValue("{\"name\":\"" + name + " target\",\"enabled\":true,\"remoteZalmerioAccountId\":\"receiver\",\"token\":\""
				+ token + "\",\"sourceId\":\"" + name + "\"" + flows + "}", Map.class));
		run(target, request);
		SaveDataForwarderBEExecuter save = new SaveDataForwarderBEExecuter();
		save.setDataForwardingModel(new ObjectMapper().readValue("{\"name\":\"" + name + "\",\"forwarderScheduler\":{\"interval\":\"NEVER\"},\"foldersAndLogsIds\":[\"Log-"
				+ log + "\"]}", DataForwardingModel.class));
		run(save, request);
	}

	private static void run(BEExecuter executer, BERequest request) throws Exception {
		executer.init(request);
		executer.execute();
	}
}
