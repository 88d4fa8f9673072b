package zalmerio.eye.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.datalimitation.ZalmeRioLicenseDataLimitationInfo;
import zalmerio.eye.security.serverkey.ZalmeRioLicenseServerKeyInfo;
import zalmerio.eye.security.timestamps.ZalmeRioLicenseTimestampsInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

/**
 * Reads the site's license and answers what it allows.
 *
 * The license is the text a user installs (see LicenseHandler): one "Key=Value" entry a line, for
 * example Licensee, Version, Update, Permanent, Expiration (yyyy-MM-dd), CreatedTime (yyyy-MM-dd
 * HH:mm:ss, GMT), Components, Feature, MaxLogs, MaxDataSources, DataVolume, DataTimeFrame,
 * DataIgnoreTimes, DataRetention, ServerKey, Demo, and a Signature entry. It is kept in
 * conf/general/license.lic.
 *
 * A license is valid only when its Signature (Base64, SHA256withRSA over the other entries sorted
 * by key, each written as "key=value\n") verifies against the certificate of the license issuer
 * that the program's own classes carry (the resource license.cer beside this class; no site setting
 * can supply it), and it has not expired. Without a license file, without that certificate, or
 * with a file whose signature does not verify (it is then read as no entries), there is no valid
 * license: validate() returns false and every limit reads as not licensed. This class makes no
 * license and accepts no unsigned one.
 *
 * A limited license (one with a data volume or a server key) has its running state kept in files
 * under the site's license folder: the timestamps, the current and previous data slots, the server
 * key check of each machine and the keep-alive time.
 */
public class ZalmerioLicenseManager {
	private static final Logger log = Logger.getLogger(ZalmerioLicenseManager.class);

	public static final String LICENSE_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/license.lic";
	public static final String LICENSE_CERTIFICATE_RESOURCE = "license.cer";
	public static final String REGISTRATION_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/registration.properties";
	public static final String LIMITED_LICENSE_FOLDER = Configuration.ZALMERIO_ROOT_PATH + "license/";

	protected static final String TIMESTAMPS_FILE = "timestamps.dat";
	protected static final String DATA_LIMITATION_FILE = "dataLimitation.dat";
	protected static final String PREVIOUS_DATA_LIMITATIONS_FILE = "previousDataLimitations.dat";
	protected static final String KEEP_ALIVE_FILE = "keepAlive.dat";
	protected static final String SERVER_KEY_FILE_SUFFIX = ".serverKeyInfo.dat";
	protected static final String DATA_LIMITATION_LOCK_FILE = "dataLimitation.lck";

	public static final String SIGNATURE_KEY = "Signature";
	public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private static ZalmerioLicenseManager current = null;

	/**
	 * The entries of the installed license; empty when there is none or its signature does not verify.
	 */
	protected Map<String, String> license = new HashMap<String, String>();

	protected long licenseFileLastModified = -1;

	private ZalmerioLicenseManager() {
		loadLicense();
	}

	public static ZalmerioLicenseManager getInstance() {
		if (current == null) {
			synchronized (ZalmerioLicenseManager.class) {
				if (current == null) {
					current = new ZalmerioLicenseManager();
				}
			}
		}
		return current;
	}

	// ========================================================
	// loading and saving the license
	// ========================================================

	protected synchronized void loadLicense() {
		File f = new File(LICENSE_FILE_PATH);
		if (!f.exists()) {
			license = new HashMap<String, String>();
			licenseFileLastModified = -1;
			return;
		}
		licenseFileLastModified = f.lastModified();
		try {
			Map<String, String> map = parseLicenseText(FileUtil.getStringFormFile(f, true));
			license = isSignatureValid(map) ? map : new HashMap<String, String>();
		} catch (Exception e) {
			log.error("Failed to read license file " + f.getAbsolutePath(), e);
			license = new HashMap<String, String>();
		}
	}

	/**
	 * Parses "Key=Value" lines the way LicenseHandler does: blank lines and lines holding more than
	 * one "=" are skipped, and "Key" alone gives an empty value.
	 */
	public static Map<String, String> parseLicenseText(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null) {
			return map;
		}
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			String[] parts = line.split("=");
			if (parts.length == 1) {
				map.put(parts[0], "");
			} else if (parts.length == 2) {
				map.put(parts[0], parts[1]);
			}
		}
		return map;
	}

	/**
	 * Installs the license given as its text; see saveNewLicense(Map).
	 */
	public boolean saveNewLicense(String licenseText) {
		return saveNewLicense(parseLicenseText(licenseText));
	}

	/**
	 * Installs the given license entries. Only a license whose signature verifies is written;
	 * anything else is refused and false is returned, leaving the current license in place.
	 */
	public synchronized boolean saveNewLicense(Map map) {
		if (map == null || map.isEmpty()) {
			return false;
		}
		Map<String, String> newLicense = new HashMap<String, String>();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getKey() != null) {
				newLicense.put(entry.getKey().toString().trim(), entry.getValue() == null ? "" : entry.getValue().toString().trim());
			}
		}
		if (!isSignatureValid(newLicense)) {
			log.error("License was not saved: its signature could not be verified");
			return false;
		}
		File f = new File(LICENSE_FILE_PATH);
		PrintWriter pw = null;
		try {
			File parent = f.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			pw = new PrintWriter(f, "UTF-8");
			for (Iterator<Map.Entry<String, String>> it = new TreeMap<String, String>(newLicense).entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				pw.println(entry.getKey() + "=" + entry.getValue());
			}
		} catch (Exception e) {
			log.error("Failed to save license file " + f.getAbsolutePath(), e);
			return false;
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		license = newLicense;
		licenseFileLastModified = f.lastModified();
		return true;
	}

	/**
	 * True when the license file was changed since it was read (for example by another cluster
	 * node); with reload, the new license is read in.
	 */
	public synchronized boolean licenseWasUpdated(boolean reload) {
		File f = new File(LICENSE_FILE_PATH);
		long modified = f.exists() ? f.lastModified() : -1;
		boolean updated = modified != licenseFileLastModified;
		if (updated && reload) {
			loadLicense();
		}
		return updated;
	}

	// ========================================================
	// validation
	// ========================================================

	/**
	 * True only for an installed license whose signature verifies and which has not expired.
	 */
	public boolean validate() {
		Map<String, String> lic = license;
		if (lic.isEmpty()) {
			return false;
		}
		if (!isSignatureValid(lic)) {
			return false;
		}
		if (!isPermanentLicense(lic)) {
			Date expiration = getExpirationDate(lic);
			if (expiration == null || getEndOfDay(expiration) < System.currentTimeMillis()) {
				return false;
			}
		}
		return true;
	}

	protected boolean isSignatureValid(Map<String, String> lic) {
		String signature = lic.get(SIGNATURE_KEY);
		if (signature == null || signature.length() == 0) {
			return false;
		}
		PublicKey publicKey = loadIssuerKey();
		if (publicKey == null) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(getSignedText(lic).getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature.trim()));
		} catch (Exception e) {
			log.error("Failed to verify license signature", e);
			return false;
		}
	}

	/**
	 * The text the signature covers: every entry but the signature, sorted by key, as
	 * "key=value\n".
	 */
	protected static String getSignedText(Map<String, String> lic) {
		StringBuilder buffer = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = new TreeMap<String, String>(lic).entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			if (SIGNATURE_KEY.equals(entry.getKey())) {
				continue;
			}
			buffer.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
		}
		return buffer.toString();
	}

	protected PublicKey loadIssuerKey() {
		if (ZalmerioLicenseManager.class.getResource(LICENSE_CERTIFICATE_RESOURCE) == null) {
			log.error("No license issuer certificate among the program's classes, the license cannot be verified");
			return null;
		}
		InputStream in = null;
		try {
			in = ZalmerioLicenseManager.class.getResourceAsStream(LICENSE_CERTIFICATE_RESOURCE);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			return cert.getPublicKey();
		} catch (Exception e) {
			log.error("Failed to read the license issuer certificate", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// ========================================================
	// license entries
	// ========================================================

	protected String get(String key) {
		String value = license.get(key);
		return value == null ? null : value.trim();
	}

	protected boolean getBoolean(String key) {
		String value = get(key);
		return value != null && value.equalsIgnoreCase("true");
	}

	/**
	 * An absent or empty entry gives defaultValue, as does a value that is not a number.
	 */
	protected int getInt(String key, int defaultValue) {
		String value = get(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			log.error("Invalid license value " + key + "=" + value);
			return defaultValue;
		}
	}

	public String getLicensor() {
		return get("Licensor");
	}

	public String getLicensee() {
		return get("Licensee");
	}

	public String getVersion() {
		return get("Version");
	}

	public boolean isUpdateVersion() {
		return getBoolean("Update");
	}

	public String getComponentsString() {
		return get("Components");
	}

	public String getFeatureString() {
		return get("Feature");
	}

	public boolean isDemo() {
		return getBoolean("Demo");
	}

	public boolean isPermanentLicense() {
		return isPermanentLicense(license);
	}

	protected static boolean isPermanentLicense(Map<String, String> lic) {
		String value = lic.get("Permanent");
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	public String getLicenseExpiration() {
		return get("Expiration");
	}

	protected static Date getExpirationDate(Map<String, String> lic) {
		String value = lic.get("Expiration");
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
		} catch (Exception e) {
			log.error("Invalid license expiration " + value);
			return null;
		}
	}

	protected static long getEndOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis() - 1;
	}

	/**
	 * Whole days from today to the expiration date: 0 on the last day, negative once expired.
	 * Without an expiration date (or without a license) this is 0.
	 */
	public int getDaysLeft() {
		Date expiration = getExpirationDate(license);
		if (expiration == null) {
			return 0;
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long diff = expiration.getTime() - today.getTimeInMillis();
		return (int) Math.floorDiv(diff, 86400000L);
	}

	/**
	 * The license's CreatedTime in milliseconds, or -1 when it has none.
	 */
	public long getCreatedTime() {
		String value = get("CreatedTime");
		if (value == null || value.length() == 0) {
			return -1;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.parse(value).getTime();
		} catch (Exception e) {
			log.error("Invalid license created time " + value);
			return -1;
		}
	}

	/**
	 * -1 means unlimited; without a license no log is allowed.
	 */
	public int getMaxLogs() {
		return license.isEmpty() ? 0 : getInt("MaxLogs", -1);
	}

	/**
	 * -1 means unlimited; without a license no data source is allowed.
	 */
	public int getMaxDataSources() {
		return license.isEmpty() ? 0 : getInt("MaxDataSources", -1);
	}

	/**
	 * The licensed data volume, for example "10GB"; null or empty when not limited.
	 */
	public String getDataVolume() {
		return get("DataVolume");
	}

	public String getDataTimeFrame() {
		return get("DataTimeFrame");
	}

	/**
	 * How many data slot violations are tolerated before data is no longer processed.
	 */
	public int getDataIgnoreTimes() {
		return getInt("DataIgnoreTimes", 0);
	}

	public String getDataRetention() {
		return get("DataRetention");
	}

	public String getServerKey() {
		return get("ServerKey");
	}

	/**
	 * A license limited by data volume or bound to a server key.
	 */
	public boolean isLimitedLicense() {
		String dataVolume = getDataVolume();
		String serverKey = getServerKey();
		return (dataVolume != null && dataVolume.length() > 0) || (serverKey != null && serverKey.length() > 0);
	}

	// ========================================================
	// demo registration
	// ========================================================

	/**
	 * Records who registered this demo installation (its "key", "fullName" and "email"). This
	 * changes nothing in the license itself.
	 */
	public synchronized void registerDemoLicense(HashMap<String, String> registrationInfo) throws Exception {
		if (registrationInfo == null || registrationInfo.isEmpty()) {
			throw new IllegalArgumentException("No registration information");
		}
		Properties props = new Properties();
		props.putAll(registrationInfo);
		props.setProperty("registrationTime", String.valueOf(System.currentTimeMillis()));
		File f = new File(REGISTRATION_FILE_PATH);
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		PrintWriter pw = new PrintWriter(f, "UTF-8");
		try {
			props.store(pw, "demo registration");
		} finally {
			pw.close();
		}
	}

	public boolean isRegistered() {
		return new File(REGISTRATION_FILE_PATH).exists();
	}

	// ========================================================
	// limited license files
	// ========================================================

	protected String getLimitedLicenseFilePath(String name) {
		return LIMITED_LICENSE_FOLDER + name;
	}

	protected Object readLimitedLicenseFile(String name) {
		File f = new File(getLimitedLicenseFilePath(name));
		if (!f.exists()) {
			return null;
		}
		try {
			return FileUtil.readFromSerializedFile(f.getAbsolutePath());
		} catch (Exception e) {
			log.error("Failed to read limited license file " + f.getAbsolutePath(), e);
			return null;
		}
	}

	protected void writeLimitedLicenseFile(String name, Object obj) throws Exception {
		FileUtil.writeToSerializedFile(getLimitedLicenseFilePath(name), obj, true, false, true);
	}

	/**
	 * Saves the current limited license state of this site: the timestamps, the current and
	 * previous data slots, this machine's server key check and the keep-alive time (now).
	 */
	public synchronized void saveLimitedLicenseFiles() throws Exception {
		ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();

		ZalmeRioLicenseTimestampsInfo timestampsInfo = xman.getTimestampsInfo();
		if (timestampsInfo != null) {
			writeLimitedLicenseFile(TIMESTAMPS_FILE, new ZalmeRioLicenseTimestampsInfo(timestampsInfo));
		}

		ZalmeRioLicenseDataLimitationInfo dataLimitationInfo = xman.getDataLimitationInfo();
		if (dataLimitationInfo != null) {
			writeLimitedLicenseFile(DATA_LIMITATION_FILE, new ZalmeRioLicenseDataLimitationInfo(dataLimitationInfo));
		}

		List previousDataLimitationInfos = xman.getPreviousDataLimitationInfos();
		if (previousDataLimitationInfos != null) {
			writeLimitedLicenseFile(PREVIOUS_DATA_LIMITATIONS_FILE, new ArrayList(previousDataLimitationInfos));
		}

		ZalmeRioLicenseServerKeyInfo serverKeyInfo = xman.getServerKeyInfo();
		if (serverKeyInfo != null) {
			writeLimitedLicenseFile(Configuration.getMachineNameUid() + SERVER_KEY_FILE_SUFFIX, new ZalmeRioLicenseServerKeyInfo(serverKeyInfo));
		}

		writeLimitedLicenseFile(KEEP_ALIVE_FILE, Long.valueOf(System.currentTimeMillis()));
	}

	public synchronized void deleteLimitedLicenseFiles() throws Exception {
		File folder = new File(LIMITED_LICENSE_FOLDER);
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (name.equals(TIMESTAMPS_FILE) || name.equals(DATA_LIMITATION_FILE) || name.equals(PREVIOUS_DATA_LIMITATIONS_FILE)
					|| name.equals(KEEP_ALIVE_FILE) || name.endsWith(SERVER_KEY_FILE_SUFFIX)) {
				FileUtil.deleteFile(files[i]);
			}
		}
	}

	public ZalmeRioLicenseTimestampsInfo getSavedTimestampsInfo() {
		return (ZalmeRioLicenseTimestampsInfo) readLimitedLicenseFile(TIMESTAMPS_FILE);
	}

	/**
	 * The saved keep-alive time, or -1 when none was saved.
	 */
	public long getSavedKeepAliveTimestamp() {
		Long timestamp = (Long) readLimitedLicenseFile(KEEP_ALIVE_FILE);
		return timestamp == null ? -1 : timestamp.longValue();
	}

	public ZalmeRioLicenseServerKeyInfo getSavedServerKeyInfo(String machineNameUid) {
		return (ZalmeRioLicenseServerKeyInfo) readLimitedLicenseFile(machineNameUid + SERVER_KEY_FILE_SUFFIX);
	}

	/**
	 * With needToLock the read holds the data limitation lock file, so cluster nodes do not read a
	 * slot another node is writing.
	 */
	public ZalmeRioLicenseDataLimitationInfo getSavedDataLimitationInfo(boolean needToLock) {
		ZalmerioFileLock lock = needToLock ? lockDataLimitation() : null;
		try {
			return (ZalmeRioLicenseDataLimitationInfo) readLimitedLicenseFile(DATA_LIMITATION_FILE);
		} finally {
			if (lock != null) {
				lock.releaseFileLock();
			}
		}
	}

	/**
	 * The saved previous data slots, oldest first; an empty list when none were saved.
	 */
	public List getSavedPreviousDataLimitationInfos(boolean needToLock) {
		ZalmerioFileLock lock = needToLock ? lockDataLimitation() : null;
		try {
			List list = (List) readLimitedLicenseFile(PREVIOUS_DATA_LIMITATIONS_FILE);
			return list == null ? new ArrayList() : list;
		} finally {
			if (lock != null) {
				lock.releaseFileLock();
			}
		}
	}

	/**
	 * Waits up to 10 seconds for the lock; returns null (and logs) when it could not be had.
	 */
	protected ZalmerioFileLock lockDataLimitation() {
		new File(LIMITED_LICENSE_FOLDER).mkdirs();
		ZalmerioFileLock lock = new ZalmerioFileLock(getLimitedLicenseFilePath(DATA_LIMITATION_LOCK_FILE));
		long start = System.currentTimeMillis();
		try {
			while (!lock.createFileLock()) {
				if (System.currentTimeMillis() - start > 10000) {
					log.error("Failed to lock limited license data file");
					return null;
				}
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return lock;
	}
}
