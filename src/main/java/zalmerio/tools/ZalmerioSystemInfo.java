package zalmerio.tools;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.media.dfs.hdfs.HDFSMedia;

public class ZalmerioSystemInfo {
	
	protected static TimeZone systemTimeZone = null;
	
	public static String USER_TIME_ZONE_SYSTEM = "system";
	public static String USER_TIME_ZONE_DYNAMIC = "dynamic";
	public static String USER_TIME_ZONE_APPTAGS = "apptags";

	static {
		if (systemTimeZone == null) {
			synchronized (ZalmerioSystemInfo.class) {
				if (systemTimeZone == null)
					systemTimeZone = Calendar.getInstance().getTimeZone();
			}
		}
	}

	/**
	 * Checks the current environment to see if the Zalmerio is running on the
	 * Windows platform.
	 * 
	 * @return True if running on Windows, false otherwise.
	 */
	public static boolean isWindows() {
		String osName = System.getProperty("os.name");
		return osName.startsWith("Windows");
	}

	/**
	 * Checks if the current Java version is at least 1.6
	 * 
	 * @return True if current Java version is at least 1.6, false otherwise.
	 */
	public static boolean isAtLeastJava1_6() {
		// The runtime version is tried first and java.version is the fallback. When both are
		// missing or empty the method returns false.
		String javaRuntimeVersion = System.getProperty("java.runtime.version");
		if (javaRuntimeVersion == null || javaRuntimeVersion.length() == 0)
			javaRuntimeVersion = System.getProperty("java.version");
		if (javaRuntimeVersion == null || javaRuntimeVersion.length() == 0)
			return false;

		// Only the first "major.minor" pair, or a lone major number, is compared as a double. For example, "1.8.0_201"
		// gives 1.8, "11.0.2" gives 11.0 and "17+35" gives 17.
		Pattern versionPattern = Pattern.compile("\\d+(\\.\\d+)?");
		Matcher m = versionPattern.matcher(javaRuntimeVersion);
		if (m.find()) {
			String version = m.group();
			double d = Double.parseDouble(version);
			return (d >= 1.6);
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if the current Java version is at least 1.7
	 * 
	 * @return True if current Java version is at least 1.7, false otherwise.
	 */
	public static boolean isAtLeastJava1_7() {
		String javaRuntimeVersion = System.getProperty("java.runtime.version");
		if (javaRuntimeVersion == null || javaRuntimeVersion.length() == 0)
			javaRuntimeVersion = System.getProperty("java.version");
		if (javaRuntimeVersion == null || javaRuntimeVersion.length() == 0)
			return false;

		Pattern versionPattern = Pattern.compile("\\d+(\\.\\d+)?");
		Matcher m = versionPattern.matcher(javaRuntimeVersion);
		if (m.find()) {
			String version = m.group();
			double d = Double.parseDouble(version);
			return (d >= 1.7);
		} else {
			return false;
		}
	}
	
	/**
	 * Both the Hadoop library directory and Java 1.6 or later are required.
	 */
	public static boolean isHadoopEnabled() {
		File file = new File(HDFSMedia.HADOOP_LIB_DIRECTORY);
		return file.exists() && isAtLeastJava1_6();
	}

	/**
	 * Checks whether the running Java JVM is 64 or 32 bit.
	 * 
	 * @return true if its 64bit
	 */
	public static boolean is64bit() {
		String dataModel = System.getProperty("sun.arch.data.model");

		// A missing property counts as not 64-bit.
		return (dataModel != null && dataModel.equals("64"));
	}

	public static TimeZone getSystemTimeZone() {
		return systemTimeZone;
	}

	/**
	 * A new array is built on every call, so callers may change it without touching the constants.
	 */
	public static String[] getUserTimeZoneModes() {
		return new String[] { USER_TIME_ZONE_SYSTEM, USER_TIME_ZONE_DYNAMIC,
				USER_TIME_ZONE_APPTAGS };
	}

	public static String getUserTimeZoneMode() {
		// "system" is returned when no userTimeZoneMode property is set.
		return Configuration.getInstance().getPropertiesManager()
				.getProperty("userTimeZoneMode", "system");
	}

}
