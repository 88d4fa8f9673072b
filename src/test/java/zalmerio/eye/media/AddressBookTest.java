package zalmerio.eye.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.media.ftp.FTPAccount;

/** Address book: accounts load from its file, and a new account with the settings of a stored one finds it. */
public class AddressBookTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storedAccountIsFoundByIdAndBySameConnectionSettings() throws Exception {
		File file = tmp.newFile("addressBook.xml");
		Files.write(file.toPath(), ("<AddressBook><Account classKey=\"zalmerio.eye.media.ftp.FTPAccount\" id=\"17\" name=\"logs ftp\""
				+ " NetAddress=\"ftp.example\" Port=\"2121\" UserName=\"reader\" Password=\"pw\" useEncrypt=\"false\"/></AddressBook>").getBytes());
		AddressBook book = new AddressBook(file);

		Account stored = book.getAccountById("17");
		assertEquals("logs ftp", stored.getAccountName());
		assertEquals(2121, ((FTPAccount) stored).getPort());

		FTPAccount candidate = new FTPAccount();
		candidate.setId("99");
		candidate.setNetAddress("ftp.example");
		candidate.setPort(2121);
		candidate.setUserName("reader");
		candidate.setPassword("pw");
		assertEquals("17", book.getAccountByProperties(candidate).getId());

		candidate.setPassword("other");
		assertNull(book.getAccountByProperties(candidate));
	}

	@Test
	public void defaultsOfTheMainFileStayAfterALaterAccountsFileLoads() throws Exception {
		File main = tmp.newFile("addressBook.xml");
		Files.write(main.toPath(), "<AddressBook><DefaultAccounts type=\"ftp\" id=\"17\"/></AddressBook>".getBytes());
		File listeners = tmp.newFile("listenersAccounts.xml");
		Files.write(listeners.toPath(), "<AddressBook/>".getBytes());
		AddressBook book = new AddressBook(main);
		book.loadAddressBook(listeners);

		assertEquals("17", book.getDefaultAccount("ftp"));
	}
}
