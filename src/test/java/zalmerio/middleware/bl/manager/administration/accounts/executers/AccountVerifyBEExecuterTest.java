package zalmerio.middleware.bl.manager.administration.accounts.executers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.ftp.FTPManager;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

/**
 * Accounts (and database and FTP logs): an HSQLDB account saved from its shipped form and an FTP account
 * on a port of its own verify; with a wrong password the FTP account does not.
 */
public class AccountVerifyBEExecuterTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws IOException {
		ShippedSettings.copy(root.getRoot().toPath(), "");
		System.setProperty("zalmerio.home.root.path", root.getRoot().getAbsolutePath());
	}

	private static GenericResult verify(String accountId) throws Exception {
		AccountVerifyBEExecuter verify = new AccountVerifyBEExecuter();
		verify.setAccountId(accountId);
		return (GenericResult) verify.execute();
	}

	/** a small FTP server of this test: it greets, takes one user and password, and the type */
	private static ServerSocket ftpServer() throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					OutputStream out = s.getOutputStream();
					out.write("220 ready\r\n".getBytes(StandardCharsets.US_ASCII));
					String line;
					String user = null;
					while ((line = in.readLine()) != null) {
						String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
						String reply = line.startsWith("USER") ? "331 password" : line.startsWith("PASS")
								? ("reader".equals(user) && "pw".equals(arg) ? "230 logged in" : "530 denied") : line.startsWith("TYPE") ? "200 type" : line.startsWith("QUIT") ? "221 bye" : "502 no";
						if (line.startsWith("USER")) {
							user = arg;
						}
						out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
						if (line.startsWith("QUIT")) {
							break;
						}
					}
				} catch (IOException closed) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	private static FTPAccount ftpAccount(String id, int port, String password) {
		FTPAccount ftp = new FTPAccount();
		ftp.setId(id);
		ftp.setAccountName(id);
		ftp.setNetAddress("127.0.0.1");
		ftp.setPort(port);
		ftp.setUserName("reader");
		ftp.setPassword(password);
		ftp.setEnabled(true);
		return ftp;
	}

	@Test
	public void hsqlAccountFromItsFormAndFtpAccountOnItsPortVerify() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("name", "events db");
		values.put("dbType", "hsql");
		values.put("driverName", "org.hsqldb.jdbcDriver");
		values.put("connectionString", "jdbc:hsqldb:mem:accounts");
		values.put("username", "sa");
		values.put("password", "");
		AccountFormSaveBEExecuter save = new AccountFormSaveBEExecuter();
		save.setSourceType("db");
		save.setGroupType("hsql");
		save.init(new BERequest());
		save.setValues(values);
		Account db = (Account) save.execute();
		assertEquals("events db", db.getName());
		assertTrue(String.valueOf(verify(db.getId()).getErrorMessages()), verify(db.getId()).isSuccess());

		try (ServerSocket server = ftpServer()) {
			AddressBook.getInstance().addAccount(ftpAccount("ftp22", server.getLocalPort(), "pw"));
			assertTrue(String.valueOf(verify("ftp22").getErrorMessages()), verify("ftp22").isSuccess());

			// (without a licence the address book takes no further host, so this one is verified by its media)
			FTPManager media = new FTPManager();
			assertFalse(media.verify(ftpAccount("ftp22wrong", server.getLocalPort(), "wrong")));
			assertEquals("Authentication failed", media.getLastErrorMessage());
		}
	}
}
