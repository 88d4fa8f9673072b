package zalmerio.middleware.bl.manager.administration.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import jakarta.mail.MessagingException;
import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.forms.executers.FormUtil;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;

/**
 * Alert actions: an alert filled in through its shipped task form becomes the task a monitor
 * runs (the monitor's own save and run stay behind the licence check), and the task reaches its
 * receiver: a mail a small SMTP server, a trap a UDP socket, a URL call an HTTP server.
 */
public class AlertActionsTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
	}

	private static XpoTask taskFromForm(String type, Map<String, Object> values) throws Exception {
		Form form = JSONUtil.parseJSON(Form.class, "src/main/webapp/conf/resources/administration/tasks/" + type + ".json");
		AlertsHandler handler = new AlertsHandler();
		Alert alert = handler.getAlertByType(type);
		FormUtil.updateFormValues(form, values, alert);
		return handler.convertToCoreModel(alert, true);
	}

	@Test
	public void mailReachesTheSmtpServer() throws Exception {
		BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
		ServerSocket smtp = new ServerSocket(0);
		Thread server = new Thread(() -> {
			try (Socket s = smtp.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				out.print("220 localhost\r\n");
				out.flush();
				StringBuilder data = new StringBuilder();
				String line;
				boolean inData = false;
				while ((line = in.readLine()) != null) {
					if (inData) {
						if (line.equals(".")) {
							inData = false;
							out.print("250 queued\r\n");
						} else {
							data.append(line).append('\n');
						}
					} else if (line.startsWith("DATA")) {
						inData = true;
						out.print("354 go on\r\n");
					} else if (line.startsWith("QUIT")) {
						out.print("221 bye\r\n");
						out.flush();
						break;
					} else {
						out.print("250 ok\r\n");
					}
					out.flush();
				}
				received.offer(data.toString());
			} catch (Exception ignored) {
			}
		});
		server.start();

		MailConfig mail = Configuration.getInstance().getMailConfigurationManager();
		mail.setSmtpHost("localhost");
		mail.setSmtpPort(smtp.getLocalPort());
		mail.setSystemMailAddress("zalmerio@localhost");

		Map<String, Object> values = new HashMap<>();
		values.put("name", "mail on errors");
		values.put("from", "systemAddress");
		values.put("to", Arrays.asList("ops@localhost"));
		values.put("subject", "Errors found");
		values.put("body", "The monitor found errors");
		XpoTask task = taskFromForm("email", values);
		task.execute();

		String message = received.poll(20, TimeUnit.SECONDS);
		smtp.close();
		assertTrue(message, message != null && message.contains("Subject: Errors found") && message.contains("ops@localhost"));
	}

	@Test
	public void mailThatNoSmtpServerTookIsReportedAsNotSent() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		MailConfig mail = Configuration.getInstance().getMailConfigurationManager();
		mail.setSmtpHost("localhost");
		mail.setSmtpPort(port);
		mail.setAtuhenticate(false);
		MailAccount from = new MailAccount();
		from.setMailAddress("zalmerio@localhost");
		MailAccount to = new MailAccount();
		to.setMailAddress("ops@localhost");
		try {
			PostOffice.sendMail(from, to, "Errors found", "The monitor found errors", false, mail);
			fail("no error for a mail that was not sent");
		} catch (MessagingException expected) {
		}
	}

	@Test
	public void mailSubjectIsFilledFromEachRunsData() throws Exception {
		Map<String, Object> values = new HashMap<>();
		values.put("name", "mail on errors");
		values.put("from", "systemAddress");
		values.put("to", Arrays.asList("ops@localhost"));
		values.put("subject", "Errors in [LOG_NAME]");
		values.put("body", "The monitor found errors");
		MailTask task = (MailTask) taskFromForm("email", values);
		Properties first = new Properties(), second = new Properties();
		first.put("[LOG_NAME]", "web");
		second.put("[LOG_NAME]", "db");
		task.setTaskData(new TaskData(first));
		task.setTaskData(new TaskData(second));
		assertEquals("Errors in db", task.getSubject());
	}

	@Test
	public void trapReachesTheSnmpReceiver() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			receiver.setSoTimeout(20000);
			SNMPAccount account = new SNMPAccount();
			account.setId("snmpReceiver");
			account.setAccountName("receiver");
			account.setHost("127.0.0.1");
			account.setPort(String.valueOf(receiver.getLocalPort()));
			AddressBook.getInstance().addAccount(account);

			Map<String, Object> values = new HashMap<>();
			values.put("name", "trap on errors");
			values.put("accountId", "snmpReceiver");
			values.put("trapOID", "1.3.6.1.4.1.5000.1");
			values.put("community", "public");
			taskFromForm("snmp", values).execute();

			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			receiver.receive(packet);
			String payload = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
			assertTrue(payload.contains("public"));
		}
	}

	@Test
	public void urlCallReachesTheHttpReceiver() throws Exception {
		BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/alert", exchange -> {
			received.offer(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		try {
			Map<String, Object> values = new HashMap<>();
			values.put("name", "call on errors");
			values.put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/alert");
			values.put("method", "POST");
			values.put("json", "{\"monitor\":\"errors\"}");
			taskFromForm("rest", values).execute();

			String call = received.poll(20, TimeUnit.SECONDS);
			assertEquals("POST {\"monitor\":\"errors\"}", call);
		} finally {
			http.stop(0);
		}
	}
}
