/*
 * Marks every log definition that uses a date filter for a fresh source-info state. It scans each
 * log definition XML under conf/logsconf line by line for a DateFilter inside its
 * FileFilterConfiguration block. For each match, it writes a source-info file holding two
 * serialized nulls next to the highest-numbered commit file in that log's data directory. The
 * storage locations searched come from FileLocationInfo paths inside PacketWriter blocks of the
 * collection system file, with ${name} references resolved from environment.properties and then
 * from system properties. Audit records mark the start, every 100 files scanned, and the final
 * count.
 */
package zalmerio.eye.admin.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;

public class DataUpgradeBuild3717 {
	private static Logger log = Logger.getLogger(DataUpgradeBuild3717.class);

	/**
	 * Used by resetSourceInfo to list only commit files and to order them by numeric commit id.
	 */
	protected CommitFileNameFilter commitFileNameFilter = new CommitFileNameFilter();
	protected CommitFileNameComparator commitFileNameComparator = new CommitFileNameComparator();

	public DataUpgradeBuild3717() {

	}

	/**
	 * The finish audit record is written even when updateSourceInfo returns early because a folder
	 * or the locations are missing.
	 */
	public void doUpgrade() {
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade to build 3717",
				"WIZARDS",
				"started upgrade to build 3717");
		updateSourceInfo();
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade to build 3717",
				"WIZARDS",
				"finished upgrade to build 3717");
	}

	protected void updateSourceInfo()
	{
		// These markers are matched as plain substrings of each line, not parsed as XML, so the
		// scan depends on tags and attributes sitting on predictable lines.
		String FILE_FILTER_CONFIGURATION_OPEN_TAG = "<FileFilterConfiguration";
		String FILE_FILTER_CONFIGURATION_CLOSE_TAG = "</FileFilterConfiguration>";
		String FILTER_TAG = "Filter";
		String DATE_FILTER_ATT = "DateFilter";
		String RECORD_MASK_OPEN_TAG = "<RecordMask";

		File logsFolder = new File(Configuration.ZALMERIO_ROOT_PATH
				+ "conf/logsconf").getAbsoluteFile();
		if (!logsFolder.exists()) {
			log.error(logsFolder.getAbsolutePath()
					+ " does not exist, cannot update commits' source infos");
			return;
		}

		// With no locations there is nowhere to write source info, so the method stops before
		// scanning any log and writes no summary audit.
		File[] locations = loadAllCollectionPoliciesLocations();
		if (locations == null) {
			log.error("No log collection policies locations found");
			return;
		}

		int numLogs = 0;
		File[] lbmFiles = logsFolder.listFiles();
		try {
			if (lbmFiles != null) {
				for (int i = 0; i < lbmFiles.length; i++) {
					// Progress is audited when i is 100, 200 and so on; i == 0 is skipped so no
					// record is written before any work.
					if (i > 0 && i % 100 == 0) {
						AuditManager.getInstance().writeSystem(
								AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(),
								"CONFIGURATION",
								"upgrade to build 3717",
								"WIZARDS",
								"Completed " + i + " logs out of "
										+ lbmFiles.length);
					}
					File lbmFile = lbmFiles[i];
					BufferedReader br = null;
					try {
						br = new BufferedReader(new InputStreamReader(
								new FileInputStream(lbmFile)));

						String line = null;
						boolean fileFilterConfigurationStart = false;
						boolean fileFilterConfigurationEnd = false;
						while ((line = br.readLine()) != null) {
							// A self-closing "<FileFilterConfiguration .../>" line both opens and
							// ends the block, so the loop stops after checking that same line.
							if (line.indexOf(FILE_FILTER_CONFIGURATION_OPEN_TAG) != -1) {
								fileFilterConfigurationStart = true;
								if (line.endsWith("/>")) {
									fileFilterConfigurationEnd = true;
								}
							}
							// The first DateFilter line inside the block selects the log, and its
							// id is the file name minus ".xml" (for example "web.xml" gives
							// "web"). A file not ending in ".xml" is not counted, and its scan
							// goes on.
							if (fileFilterConfigurationStart
									&& line.indexOf(FILTER_TAG) != -1
									&& line.indexOf(DATE_FILTER_ATT) != -1) {
								String lbmId = lbmFile.getName();
								if (lbmId.endsWith(".xml")) {
									lbmId = lbmId.substring(0,
											lbmId.length() - 4);
									resetSourceInfo(locations, lbmId);
									numLogs++;
									break;
								}
							}
							// Scanning also stops at the first RecordMask line, even one before
							// the filter block, so a DateFilter after that point is never seen.
							if (line.indexOf(FILE_FILTER_CONFIGURATION_CLOSE_TAG) != -1
									|| fileFilterConfigurationEnd
									|| line.indexOf(RECORD_MASK_OPEN_TAG) != -1) {
								break;
							}
						}
					} catch (IOException e) {
						// A read failure affects only this file; the loop continues with the next
						// one.
						log.error("Failed to read lbm file " + lbmFile, e);
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								log.error("Failed to close lbm file "
										+ lbmFile, e);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// An unchecked exception here abandons the remaining files, but the summary record
			// below is still written.
			log.error("Failed to update reports", e);
		}
		// Reports, for example, "Updated 3 logs out of 250", or "NA" as the total when listFiles
		// returned null.
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade to build 3717",
				"WIZARDS",
				"Updated " + numLogs + " logs out of "
						+ ((lbmFiles != null) ? lbmFiles.length : "NA"));
	}

	/**
	 * Returns null, not an empty array, when the system file is missing, unreadable or has no
	 * FileLocationInfo path. Otherwise it returns the paths in order of first appearance, with
	 * duplicates dropped by their raw text before variable substitution.
	 */
	protected File[] loadAllCollectionPoliciesLocations() {
		String SYSTEM_FILE = Configuration.LOG_COLLECTION_ROOT_PATH
				+ "conf/system/system.xml";
		String PACKET_WRITER_OPEN_TAG = "<PacketWriter";
		String PACKET_WRITER_CLOSE_TAG = "</PacketWriter>";
		String LOCATION_INFO_TAG = "LocationInfo";

		File f = new File(SYSTEM_FILE);
		// Captures the first quoted path attribute value on a line; for example,
		// path="${DATA}/store" yields ${DATA}/store.
		Pattern pathPattern = Pattern.compile("path=\"([^\"]+)\"");
		HashSet<String> locationsSet = new HashSet<String>();
		ArrayList<String> locations = new ArrayList<String>();

		if (f.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(f)));

				String line = null;
				boolean packetWriterStart = false;
				boolean packetWriterEnd = false;
				while ((line = br.readLine()) != null) {
					if (line.indexOf(PACKET_WRITER_OPEN_TAG) != -1) {
						packetWriterStart = true;
						// A one-line self-closing PacketWriter ends its block after that line, so
						// later lines are not treated as inside it.
						if (line.endsWith("/>")) {
							packetWriterEnd = true;
						}
					}
					if (packetWriterStart) {
						// Only lines inside a PacketWriter block that mention FileLocationInfo
						// contribute a path.
						if (line.indexOf(LOCATION_INFO_TAG) != -1
								&& line.indexOf("FileLocationInfo") != -1
								&& line.indexOf("path=\"") != -1) {
							Matcher m = pathPattern.matcher(line);
							if (m.find()) {
								String path = m.group(1);
								if (!locationsSet.contains(path)) {
									locations.add(path);
									locationsSet.add(path);
								}
							}
						}
						if (line.indexOf(PACKET_WRITER_CLOSE_TAG) != -1
								|| packetWriterEnd) {
							packetWriterStart = false;
							packetWriterEnd = false;
							continue;
						}
						continue;
					}
				}
			} catch (IOException e) {
				log.error("Failed to read collection system file " + f, e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						log.error("Failed to close collection system file "
								+ f, e);
					}
				}
			}
		}

		ArrayList<File> locationDirs = null;
		// Loaded once and shared by every location's substitution.
		Properties envVariables = loadEnvironmentVars();

		if (locations.size() > 0) {
			locationDirs = new ArrayList<File>();
			for (int i = 0; i < locations.size(); i++) {
				String location = locations.get(i);
				location = replaceWithEnvVariables(envVariables, location);

				File locationDir = new File(location);
				locationDirs.add(locationDir);
			}
		}

		if (locationDirs != null) {
			return locationDirs.toArray(new File[locationDirs.size()]);
		} else {
			return null;
		}
	}

	/**
	 * The matcher walks the original string, and each ${...} it finds is replaced everywhere in
	 * the current result, case-insensitively.
	 */
	protected String replaceWithEnvVariables(Properties envVariables,
			String message) {
		if (message == null) {
			return null;
		}
		Matcher m = p.matcher(message);

		while (m.find()) {
			String g = m.group();
			message = replaceEnvParamInString(envVariables, message, g);
		}

		return message;
	}

	/**
	 * If the key is a whole ${name} reference, the braces are stripped. Otherwise it is looked up
	 * as given, so a bracketed token such as "[X]" is looked up with its brackets. Returns null
	 * when neither environment.properties nor the system properties define it.
	 */
	protected String getEnvParam(Properties envVariables, String key) {
		Matcher m = p.matcher(key);
		try {
			if (m.matches()) {
				key = m.group(1);
			}
		} catch (Exception e) {
		}

		String result = envVariables.getProperty(key);
		if (result == null) {
			result = System.getProperty(key);
		}

		return result;
	}

	/**
	 * An unresolved reference becomes empty text; for example, "${X}/data" with X undefined gives
	 * "/data". Bracketed [..] tokens left in the result are then resolved recursively in the same
	 * way.
	 */
	protected String replaceEnvParamInString(Properties envVariables,
			String message, String key) {
		String value = getEnvParam(envVariables, key);
		if (value == null) {
			value = System.getProperty(key);
		}

		if (value == null) {
			value = "";
		}

		if (value != null) {
			message = replaceAll(message, key, value, false);
		}

		if (message != null) {
			Matcher m = envVarPattern.matcher(message);
			while (m.find()) {
				String g = m.group();
				message = replaceEnvParamInString(envVariables, message, g);
			}
		}
		return message;
	}

	protected static Pattern p = Pattern.compile("\\$\\{([^\\{\\}]+)\\}");
	protected static Pattern envVarPattern = Pattern.compile("\\[[^\\]]+\\]");

	/**
	 * Replaces every non-overlapping occurrence from left to right, and text after each
	 * replacement is searched but the inserted value is not. Untouched text keeps its original
	 * case because the pieces come from srcStr; for example, replaceAll("A${x}b${X}", "${x}", "1",
	 * false) gives "A1b1".
	 */
	public static final String replaceAll(String srcStr, String replaceStr,
			String strToReplace, boolean caseSensitive) {
		StringBuffer result = new StringBuffer();

		int index = -1;
		String tmpStr = caseSensitive ? srcStr : srcStr.toLowerCase();
		replaceStr = caseSensitive ? replaceStr : replaceStr.toLowerCase();
		while ((index = tmpStr.indexOf(replaceStr)) >= 0) {
			result.append(srcStr.substring(0, index));
			result.append(strToReplace);
			srcStr = srcStr.substring(index + replaceStr.length(),
					srcStr.length());

			tmpStr = caseSensitive ? srcStr : srcStr.toLowerCase();
		}
		if (srcStr.length() > 0) {
			result.append(srcStr);
		}

		return result.toString();
	}

	/**
	 * An instance field, so the path is built when the upgrader is constructed.
	 */
	protected String ENV_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/general/environment.properties";

	/**
	 * A missing or unreadable file yields an empty Properties, so every lookup falls back to
	 * system properties.
	 */
	public Properties loadEnvironmentVars() {
		File file = new File(ENV_FILE);
		Properties envVariables = new Properties();
		if (file != null && file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				envVariables.load(fis);
			} catch (Exception e) {
				log.error("failed to load meta data mapping from file "
						+ file.getName());
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						log.error("failed to close file " + file.getName());
					}
				}
			}
		}
		return envVariables;
	}

	protected String SOURCE_INFO_SER_FILE_NAME = "sourceInfo.ser";

	/**
	 * Looks for <location>/logs/<lbmId>/data under each location in order and skips locations
	 * where that directory does not exist.
	 */
	protected void resetSourceInfo(File[] dataDirectories, String lbmId) {
		for (int i = 0; dataDirectories != null && i < dataDirectories.length; i++) {
			File logDataDirectory = new File(new File(dataDirectories[i],
					"logs/" + lbmId), "data");
			if (!logDataDirectory.exists()) {
				continue;
			}
			File[] commitFiles = logDataDirectory
					.listFiles(commitFileNameFilter);
			if (commitFiles == null || commitFiles.length <= 0) {
				return;
			}
			// Sorting by numeric id makes the last entry the newest. For example, 2.cmt, 9.cmt and
			// 10.cmt pick 10.cmt and produce "10_sourceInfo.ser", whereas plain name order would
			// pick 9.cmt.
			Arrays.sort(commitFiles, commitFileNameComparator);
			File lastCommitFile = commitFiles[commitFiles.length - 1];
			String lastCommitFileName = lastCommitFile.getName();
			lastCommitFileName = lastCommitFileName.substring(0,
					lastCommitFileName.length() - 4);
			File logDataInfoFile = new File(logDataDirectory,
					lastCommitFileName + "_" + SOURCE_INFO_SER_FILE_NAME);
			ObjectOutputStream oos = null;
			try {
				// Any existing source-info file is overwritten with a gzip-compressed
				// serialization stream holding two null objects. Closing the stream flushes it and
				// completes the gzip trailer.
				oos = new ObjectOutputStream(new GZIPOutputStream(
						new FileOutputStream(logDataInfoFile)));
				oos.writeObject(null);
				oos.writeObject(null);
			} catch (Exception t) {
				log.error("Failed to save source info to file "
						+ logDataInfoFile, t);
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						log.error(
								"Failed to close output stream for log data info file "
										+ logDataInfoFile, e);
					}
				}
			}
			// only the first existing log data directory is handled
			return;
		}
	}

	protected static class CommitFileNameFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			return pathname.getName().endsWith(".cmt");
		}
	}

	/**
	 * Null files sort first. Names without ".cmt", or with a prefix that is not numeric or is too
	 * large for int, compare equal to anything, so their place after sorting is not set by id.
	 */
	protected static class CommitFileNameComparator implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {
			if (o1 == o2) {
				return 0;
			} else if (o1 == null) {
				return -1;
			} else if (o2 == null) {
				return 1;
			}

			String fn1 = o1.getName();
			String fn2 = o2.getName();

			int index1 = fn1.indexOf(".cmt");
			int index2 = fn2.indexOf(".cmt");

			try {
				if (index1 == -1 || index2 == -1) {
					return 0;
				}

				fn1 = fn1.substring(0, index1);
				fn2 = fn2.substring(0, index2);

				// For example, "0012.cmt" parses to 12.
				int commitId1 = Integer.parseInt(fn1);
				int commitId2 = Integer.parseInt(fn2);
				if (commitId1 > commitId2) {
					return 1;
				} else if (commitId2 > commitId1) {
					return -1;
				} else {
					return 0;
				}
			} catch (Throwable t) {
				return 0;
			}
		}
	}
}
