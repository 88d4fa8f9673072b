/*
 * Produces this machine's server key through a builder chosen by key version, and checks license
 * keys that may hold several server keys joined by "|". getInstance lazily creates one shared
 * instance, which registers a builder only for version "1". For clusters, saveServerKeyFile writes
 * this machine's key to its own file in the cluster folder under the configured root.
 * getAllServerKeys joins the first line of every such file with "|", the same form
 * getServerKeyInfo splits, and deleteOldServerKeyFiles removes files by age.
 */
package zalmerio.eye.security.serverkey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmeRioLicenseIntervals;
import zalmerio.eye.security.serverkey.builder.ZalmeRioServerKeyBuilder;
import zalmerio.eye.security.serverkey.builder.ZalmeRioServerKeyV1Builder;
import zalmerio.eye.util.FileUtil;

public class ZalmeRioServerKeyManager {

	private final static Logger log = Logger.getLogger(ZalmeRioServerKeyManager.class);
	
	private static ZalmeRioServerKeyManager current = null;

	public final static String SERVER_KEY_SEPARATOR = "|";	
	public final static String SERVER_KEY_FILE_SUFFIX = ".serverKey";

	/**
	 * Maps the version string from a key's clear-text prefix to the builder that creates and
	 * checks keys of that version.
	 */
	private HashMap serverKeyBuilders = null;

	private ZalmeRioServerKeyManager() {
		serverKeyBuilders = new HashMap();

		ZalmeRioServerKeyBuilder bv1 = new ZalmeRioServerKeyV1Builder();
		serverKeyBuilders.put("1", bv1);
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public synchronized static ZalmeRioServerKeyManager getInstance() {
		if (current == null)
			current = new ZalmeRioServerKeyManager();

		return current;
	}

	private ZalmeRioServerKeyBuilder getServerKeyBuilder(String version) {
		return (ZalmeRioServerKeyBuilder) serverKeyBuilders.get(version);
	}

	public String getDisplayServerKey() {
		// In cluster mode this returns every stored key joined with "|", or null when the cluster
		// folder is missing; otherwise it returns only this machine's version-1 key.
		if(Configuration.getInstance().isCluster()) {
			return getAllServerKeys();
		}else {
			return getServerKey("1");
		}
	}
	public String  getServerKey(){
		return getServerKey("1");
	}
	
	public String getServerKey(String version) {
		ZalmeRioServerKeyBuilder builder = getServerKeyBuilder(version);
		if (builder != null) {
			ZalmeRioServerKey serverKey = builder.getServerKey();
			return serverKey.getKey();
		}
		return null;
	}

	public ZalmeRioLicenseServerKeyInfo getServerKeyInfo(String key) {
		if (key == null || key.length() == 0)
			return null;

		ZalmeRioLicenseServerKeyInfo info = new ZalmeRioLicenseServerKeyInfo();

		// StringTokenizer treats "|" as a delimiter and skips empty pieces, so "a||b" yields two
		// tokens.
		StringTokenizer tokenizer = new StringTokenizer(key, SERVER_KEY_SEPARATOR);

		String currentKey = null;
		String keyVersion = null;
		ZalmeRioServerKeyBuilder builder = null;
		ZalmeRioLicenseServerKeyInfo currentInfo = null;

		while (tokenizer.hasMoreTokens()) {
			currentKey = tokenizer.nextToken();

			// A token is skipped if its version cannot be read or has no builder; in
			// "1_3*..|2_0*.." only the first token is checked.
			keyVersion = ZalmeRioServerKey.getVersion(currentKey);
			if (keyVersion == null)
				continue;

			builder = getServerKeyBuilder(keyVersion);

			if (builder == null)
				continue;

			currentInfo = builder.getServerKeyInfo(currentKey);

			// The first valid token's result is returned as is. Otherwise the invalid properties
			// of every checked token collect in one fresh result whose valid flag stays false, and
			// if no token is checked that result comes back with an empty list.
			if (currentInfo.isValid()) {
				info = currentInfo;
				break;
			} else {
				info.addAllInvalidProperties(currentInfo.getInvalidProperties());
			}

		}

		return info;
	}

	public String getServerKeyDescriptor() {
		return getServerKeyDescriptor("1");
	}

	public String getServerKeyDescriptor(String version) {
		ZalmeRioServerKeyBuilder builder = getServerKeyBuilder(version);
		if (builder != null) {
			return builder.getServerKeyDescriptor();
		}
		return null;
	}
	
	public void saveServerKeyFile() {
		String serverKeyFilesFolderPath = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/";

		File serverKeyFilesFolder = new File(serverKeyFilesFolderPath);

		if (!serverKeyFilesFolder.exists()) {			
			// If the folder cannot be created, the key is not written and nothing is logged.
			if (!serverKeyFilesFolder.mkdirs())
				return;
		}

		// One file per machine, named by its UID; PrintWriter truncates it, so a rewrite replaces
		// this machine's earlier key.
		File serverKeyFile = new File(serverKeyFilesFolder, Configuration.getMachineNameUid() + SERVER_KEY_FILE_SUFFIX);

		PrintWriter pw = null;

		try {
			pw = new PrintWriter(serverKeyFile);
			pw.println(getServerKey());
		} catch (FileNotFoundException e) {
			log.error("Failed to save server key file " + serverKeyFile.getAbsolutePath(), e);
		} finally {
			if (pw != null)
				pw.close();
		}

	}

	/**
	 * Returns an empty string when the folder holds no readable keys. Only the first line of each
	 * file is used, and a file that fails to read is logged and skipped.
	 */
	public static String getAllServerKeys() {
		String allServerKeys = "";

		String serverKeyFilesFolderPath = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/";

		File serverKeyFilesFolder = new File(serverKeyFilesFolderPath);

		if (!serverKeyFilesFolder.exists())
			return null;

		File[] serverKeyFiles = serverKeyFilesFolder.listFiles(new FileFilter() {

			public boolean accept(File file) {
				return file.getName().endsWith(SERVER_KEY_FILE_SUFFIX);
			}

		});

		if (serverKeyFiles != null) {

			File serverKeyFile = null;
			BufferedReader br = null;
			String serverKey = null;

			for (int i = 0; i < serverKeyFiles.length; i++) {

				serverKeyFile = serverKeyFiles[i];
				try {
					br = new BufferedReader(new FileReader(serverKeyFile));
					serverKey = br.readLine();
					if (serverKey != null) {
						if (allServerKeys.length() > 0)
							allServerKeys += SERVER_KEY_SEPARATOR;
						allServerKeys += serverKey;
					}
				} catch (Exception e) {
					log.error("Failed to read server key file " + serverKeyFile.getAbsolutePath(), e);
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							// do nothing
						}
					}
				}
			}

		}

		return allServerKeys;
	}

	public static void deleteOldServerKeyFiles() {
		String serverKeyFilesFolderPath = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/";

		File serverKeyFilesFolder = new File(serverKeyFilesFolderPath);

		if (!serverKeyFilesFolder.exists())
			return;

		// A negative interval turns cleanup off. Otherwise the interval is compared with
		// millisecond differences of modification times, so 86400000 removes key files last
		// changed more than a day ago.
		final long timeToKeep = ZalmeRioLicenseIntervals.getInstance().getInterval("INTERVAL_OLD_SERVER_KEY_FILES");

		if (timeToKeep < 0)
			return;

		final long now = System.currentTimeMillis();

		File[] serverKeyFiles = serverKeyFilesFolder.listFiles(new FileFilter() {

			public boolean accept(File file) {

				// only files older than the keep interval are selected for deletion
				boolean timestampOk = (now - file.lastModified()) > timeToKeep;

				return timestampOk && file.getName().endsWith(SERVER_KEY_FILE_SUFFIX);
			}

		});

		if (serverKeyFiles != null) {
			File serverKeyFile = null;
			for (int i = 0; i < serverKeyFiles.length; i++) {

				serverKeyFile = serverKeyFiles[i];

				try {
					// A failed deletion is ignored, and the file is picked up again on a later
					// run.
					FileUtil.deleteFile(serverKeyFile);
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Command-line entry point that only writes this machine's server key file.
	 */
	public static void main(String[] args) {
		ZalmeRioServerKeyManager manager;
		manager = ZalmeRioServerKeyManager.getInstance();
		
		manager.saveServerKeyFile();
	}
}
