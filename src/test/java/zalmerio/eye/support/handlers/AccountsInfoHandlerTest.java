package zalmerio.eye.support.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.ftp.FTPManager;
import zalmerio.eye.media.http.HttpAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;

/** The accounts support query verifies accounts when the query asks for it. */
public class AccountsInfoHandlerTest {

	@BeforeClass
	public static void siteRootWithShippedSettings() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		// Added before any other, the account without a host first, so the limit on hosts refuses none.
		HttpAccount http = new HttpAccount();
		http.setId("httpSite");
		http.setAccountName("httpSite");
		http.setUrl(new URL("http://localhost/"));
		AddressBook.getInstance().addAccount(http);
		FTPAccount ftp = new FTPAccount();
		ftp.setId("ftpOk");
		ftp.setAccountName("ftpOk");
		ftp.setMediaClass(VerifyingMedia.class.getName());
		AddressBook.getInstance().addAccount(ftp);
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

	/** A media whose every account verifies. */
	public static class VerifyingMedia extends FTPManager {
		public boolean verify(Account account) {
			return true;
		}
	}

	@Test
	public void anAccountNotVerifiedDoesNotReportThePreviousResult() throws Exception {
		AccountsInfoHandler handler = new AccountsInfoHandler();
		SupportQuery query = new SupportQuery();
		query.addQueryData(AccountsInfoHandler.ACCOUNT_NAMES_ATT, new HashSet<String>(Collections.singleton("ftpOk")));
		query.addQueryData(AccountsInfoHandler.ACCOUNT_IDS_ATT, new HashSet<String>(Collections.singleton("httpSite")));
		query.addQueryData(AccountsInfoHandler.VERIFY_ACCOUNTS_ATT, "true");
		handler.process(query);

		String xml = XMLUtil.getXml(handler.getQueryResult().getData().getAsXml(XMLUtil.buildXml()), true);
		assertTrue(xml, xml.matches("(?s).*id=\"ftpOk\"[^>]*verificationOk=\"true\".*"));
		assertTrue(xml, xml.matches("(?s).*id=\"httpSite\"[^>]*verificationOk=\"false\".*"));
	}
}
