package zalmerio.eye.support.handlers;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.support.SupportQuery;

/** The accounts support query verifies accounts when the query asks for it. */
public class AccountsInfoHandlerTest {

	@BeforeClass
	public static void siteRootWithShippedSettings() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	@Test
	public void queryThatAsksForVerificationCountsAnAccountThatFails() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		FTPAccount ftp = new FTPAccount();
		ftp.setId("ftpClosed");
		ftp.setAccountName("ftpClosed");
		ftp.setNetAddress("127.0.0.1");
		ftp.setPort(closedPort);
		ftp.setEnabled(true);
		AddressBook.getInstance().addAccount(ftp);

		AccountsInfoHandler handler = new AccountsInfoHandler();
		SupportQuery query = new SupportQuery();
		query.addQueryData(AccountsInfoHandler.ACCOUNT_IDS_ATT, new HashSet<String>(Collections.singleton("ftpClosed")));
		query.addQueryData(AccountsInfoHandler.VERIFY_ACCOUNTS_ATT, "true");
		handler.process(query);

		assertEquals(10, handler.getQueryResult().getHealthState());
	}
}
