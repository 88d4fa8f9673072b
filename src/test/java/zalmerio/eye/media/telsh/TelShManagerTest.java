package zalmerio.eye.media.telsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** Logs over SSH: the SSH media reads what the remote shell answers (gzip -l, ls dates, error lines). */
public class TelShManagerTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	private static TelShManager media() {
		TelShManager media = new TelShManager();
		media.updateSshUtil();
		media.initNoPermissionErrors();
		return media;
	}

	@Test
	public void gzipListingOfAFileOver4GiBGetsItsWrappedLengthBack() {
		// gzip -l reports the uncompressed size modulo 4 GiB: 5 GiB shows as 1 GiB at 80%
		TelShManager.GZipData data = media().getGzipData("  1073741824  1073741824  80.0% /var/log/big.log");
		assertEquals("/var/log/big.log", data.getUncompressedPath());
		assertEquals(5L * 1024 * 1024 * 1024, data.getUncompressedLength());
	}

	@Test
	public void lsDateAndPermissionErrorLinesAreRead() {
		TelShManager media = media();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(media.getLastModified("Mar 07 2019"));
		assertEquals(2019, c.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
		assertEquals(7, c.get(Calendar.DAY_OF_MONTH));

		assertFalse(media.filePermissionsValid("/var/log/secure", "ls: /var/log/secure: Permission denied"));
		assertTrue(media.filePermissionsValid("/var/log/secure", "-rw-r--r-- 1 root root 10 Mar 07 2019 /var/log/secure"));
	}

	@Test
	public void scriptArgumentsOfAnAccountWithoutCertificateAreBuilt() {
		TelnetAccount account = new TelnetAccount();
		account.setNetAddress("host1");
		account.setPort(22);
		account.setUserName("logs");
		TelShScriptsManager scripts = new TelShScriptsManager();
		scripts.setAccount(account);
		assertTrue(scripts.buildBaseArgs().startsWith(" -host=host1 -port=22 -user=logs "));
	}

	@Test
	public void externalClientGetsThePasswordFromAFileNotFromItsArguments() throws Exception {
		TelnetAccount account = new TelnetAccount();
		account.setNetAddress("host1");
		account.setUserName("logs");
		account.setPassword("s3cret");
		ExtClientTelShManager media = new ExtClientTelShManager();
		media.setAccount(account);
		Method m = ExtClientTelShManager.class.getDeclaredMethod("clientCommandArgs", String.class, String.class);
		m.setAccessible(true);
		List args = (List) m.invoke(media, "sshg3", media.extSshClientArgs);
		assertFalse(args.toString(), args.toString().contains("s3cret"));
		File file = new File(((String) args.get(1)).substring("--password=file://".length()));
		assertEquals("s3cret", new String(Files.readAllBytes(file.toPath())));
		media.close();
		assertFalse(file.exists());
	}
}
