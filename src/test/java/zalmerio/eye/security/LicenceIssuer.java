package zalmerio.eye.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import zalmerio.config.Configuration;

/**
 * A licence issuer for tests only: makes its own RSA key and self-signed certificate with the JDK's
 * keytool, puts the certificate where ZalmerioLicenseManager looks for it (the resource license.cer
 * beside it, here in the test classes) and signs licence texts with the key. close() takes the
 * certificate away again, so no other test runs licensed by accident.
 *
 * A test that runs behind the licence check: install(), then save sign("Licensee=...",
 * "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All") as the upload does
 * (LicenseHandler.setLicense), or licenseRoot(root) before the start.
 */
public class LicenceIssuer implements AutoCloseable {

	private static final String PASSWORD = "zalmerio";

	private final File folder;
	private final File certificate;
	private final PrivateKey key;

	private LicenceIssuer(File folder, File certificate, PrivateKey key) {
		this.folder = folder;
		this.certificate = certificate;
		this.key = key;
	}

	public static LicenceIssuer install() throws Exception {
		File folder = Files.createTempDirectory("zalmerio-issuer").toFile();
		File store = new File(folder, "issuer.p12");
		File certificate = new File(new File(LicenceIssuer.class.getResource("LicenceIssuer.class").toURI()).getParentFile(),
				ZalmerioLicenseManager.LICENSE_CERTIFICATE_RESOURCE);
		keytool("-genkeypair", "-alias", "issuer", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "2",
				"-dname", "CN=Zalmerio test issuer", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD);
		keytool("-exportcert", "-alias", "issuer", "-keystore", store.getPath(), "-storepass", PASSWORD, "-file", certificate.getPath());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return new LicenceIssuer(folder, certificate, (PrivateKey) ks.getKey("issuer", PASSWORD.toCharArray()));
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + out);
		}
	}

	/**
	 * The licence text of the given "Key=Value" entries, one a line sorted by key, and its Signature
	 * line (SHA256withRSA over "key=value\n" of each entry, Base64).
	 */
	public String sign(String... entries) throws Exception {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (String entry : entries) {
			int eq = entry.indexOf('=');
			sorted.put(entry.substring(0, eq), entry.substring(eq + 1));
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		Signature signer = Signature.getInstance(ZalmerioLicenseManager.SIGNATURE_ALGORITHM);
		signer.initSign(key);
		signer.update(text.toString().getBytes(StandardCharsets.UTF_8));
		return text + ZalmerioLicenseManager.SIGNATURE_KEY + "=" + Base64.getEncoder().encodeToString(signer.sign()) + "\n";
	}

	/** Saves a licence of every component (this version, permanent) as conf/general/license.lic of a root, which its start reads. */
	public void licenseRoot(File root) throws Exception {
		Files.writeString(new File(root, "conf/general/license.lic").toPath(),
				sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"));
	}

	@Override
	public void close() {
		certificate.delete();
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
	}
}
