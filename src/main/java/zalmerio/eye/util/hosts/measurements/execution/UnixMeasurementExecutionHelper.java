/*
 * Turns the text output of Unix monitoring commands (mpstat, top, free, swap, df), run over SSH,
 * into cpu, memory and disk-space HostMeasurement objects. The configured command line for a
 * measurement type is classified into a short command key, and createHostMeasurementFromResult
 * routes the output to a parser chosen by measurement type and by whether the host is SunOS. Each
 * parser splits the output into lines and reads the first line as a timestamp in the caller's date
 * format, reformatting it as MM/dd/yyyy HH:mm:ss. It matches later lines against a regex that
 * SshUtil properties can override, and feeds the extracted values to a fresh measurement's update.
 * Successive measurements are folded together with HostMeasurements.addHostMeasurement; a parser
 * that collects nothing logs the raw output and throws.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.media.telsh.config.SshConfiguration;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurements;

/**
 * Every member is static, so the class keeps no per-instance state; the commands map is the only
 * shared table.
 */
public class UnixMeasurementExecutionHelper {

	public static final String MPSTAT_COMMAND = "mpstat";
	public static final String TOP_COMMAND = "top";
	
	/**
	 * The leading greedy .* makes this match the last whitespace-preceded run of three numbers
	 * joined by dots, slashes or backslashes on the line. Groups 1 to 3 are rejoined with slashes
	 * into the date part for mpstat rows.
	 */
	public static final String MPSTAT_RESULT_HEADER_REGEXP = ".*\\s+(\\d+)[\\.\\\\/]+(\\d+)[\\.\\\\/]+(\\d+).*";
	/**
	 * Group 1 is a time followed by one word, such as an AM/PM marker, and group 2 is the CPU
	 * column. getCpuValues reads groups 3, 4 and 5 as user, nice and system.
	 */
	public static final String MPSTAT_RESULT_REGEXP = "(\\d+:\\d+:\\d+\\s+\\w+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+).*";
	/**
	 * Group 1 is the CPU id, followed by twelve skipped numeric columns. getSunOsCpuValues uses
	 * only groups 2 and 3, as user and system.
	 */
	public static final String SUN_OS_MPSTAT_RESULT_REGEXP = "\\s*(\\S+)\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+).*";
	/**
	 * Group 1 is whatever follows "Cpu" before the colon, for example "(s)" in "Cpu(s):". Groups 2
	 * to 5 are the us, sy, ni and id percentages without the % sign.
	 */
	public static final String TOP_RESULT_REGEXP = "Cpu(\\S+)\\s*:\\s*(\\S+)%\\s*us,\\s*(\\S+)%\\s*sy,\\s*(\\S+)%\\s*ni,\\s*(\\S+)%\\s*id,.*";

	/**
	 * The format is "<total cpu id>;<group indexes>", parsed by getRegExpInfo. These defaults read
	 * the CPU id from group 1 and user, system and nice from groups 2, 3 and 4. A CPU id equal to
	 * "all" is reported as the aggregate "CPU".
	 */
	public static final String TOP_RESULT_REGEXP_INFO = "all;1,2,3,4";
	
	public static final String FREE_COMMAND = "free";
	/**
	 * Captures the first three numbers on the Mem: line, which getMemoryValues reads in the order
	 * total, used and free.
	 */
	public static final String FREE_RESULT_REGEXP = "Mem:\\s*(\\d+)\\s*(\\d+)\\s*(\\d+).*";
	
	public static final String SWAP_COMMAND = "swap";
	/**
	 * Matches the one-line swap summary; only groups 3 (used) and 4 (available), both in
	 * kilobytes, are read.
	 */
	public static final String SUN_OS_SWAP_RESULT_REGEXP = "total: (\\d+)k bytes allocated \\+ (\\d+)k reserved = (\\d+)k used, (\\d+)k available";
	
	public static final String DF_COMMAND = "df";
	/**
	 * Expects seven columns: device, type, total and used in 1K blocks, available, percent used
	 * without the sign, and mount point.
	 */
	public static final String DF_RESULT_REGEXP = "\\s*(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)%\\s+(\\S+)\\s*";
	/**
	 * Differs from the default pattern only in requiring the percent column to be digits.
	 */
	public static final String SUN_OS_DF_RESULT_REGEXP = "\\s*(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)%\\s+(\\S+)\\s*";
	
	public static final String SCRIPT_RESULTS_SEP = "\n"; 
		
	/**
	 * isSunOs compares this value ignoring case.
	 */
	public static final String SUN_OS_TYPE = "sunos";
	
	protected final static Logger log = Logger.getLogger(UnixMeasurementExecutionHelper.class);

	/**
	 * Maps a measurement type to the SshUtil property key that holds the command to run.
	 * getCommandKey and createHostMeasurementFromResult handle no "processes" branch, so that
	 * entry only serves getCommand.
	 */
	protected final static HashMap commands = new HashMap();
	static {
		commands.put("cpu", "hostMeasurements.getCpuStatCmd");
		commands.put("memory", "hostMeasurements.getMemoryStatCmd");
		commands.put("diskSpace", "hostMeasurements.getDiskSpaceStatCmd");
		commands.put("processes", "hostMeasurements.getProcessesListCmd");
	}
	
	/**
	 * Returns null when there is no SshUtil; otherwise the command comes from configuration
	 * through the mapped key.
	 */
	protected static String getCommand(SshUtil sshUtil, String measurementType) {
		if (sshUtil == null)
			return null;
		
		String commandKey = (String)commands.get(measurementType);
		return sshUtil.getProperty(commandKey);
	}
	
	/**
	 * measurementType must not be null, because equals is called on it. Types other than cpu,
	 * memory and diskSpace yield null.
	 */
	protected static String getCommandKey(String command, String measurementType) {
		if (measurementType.equals("cpu"))
			return getCpuCommandKey(command);
		else if (measurementType.equals("memory"))
			return getMemoryCommandKey(command);
		else if (measurementType.equals("diskSpace"))
			return getDiskSpaceCommandKey(command);
		return null;
	}
	
	protected static String getCpuCommandKey(String command) {
		if (command != null) {
			// mpstat is found anywhere in the command, such as after a path, while top must be the
			// prefix. A command containing "mpstat" is therefore always classed as mpstat, even if
			// it starts with "top".
			if (command.indexOf(MPSTAT_COMMAND) != -1) {
				return MPSTAT_COMMAND;
			} else if (command.startsWith(TOP_COMMAND)) {
				return TOP_COMMAND;
			}
		}
		
		return null;
	}
	
	protected static String getMemoryCommandKey(String command) {
		if (command != null) {
			// free must be the prefix, but swap may appear anywhere, so a full path such as
			// /usr/sbin/swap -s is still recognised.
			if (command.startsWith(FREE_COMMAND)) {
				return FREE_COMMAND;
			} else if (command.indexOf(SWAP_COMMAND) != -1) {
				return SWAP_COMMAND;
			}
		}
		
		return null;
	}
	
	protected static String getDiskSpaceCommandKey(String command) {
		if (command != null) {
			// Any command containing the letters "df" anywhere is classed as df.
			if (command.indexOf(DF_COMMAND) != -1) {
				return DF_COMMAND;
			}
		}
		
		return null;
	}
	
	/**
	 * Each parser acts only when command equals one of the key constants, such as those
	 * getCommandKey returns. A raw command line such as "mpstat 1 1" therefore reaches no parse
	 * branch and ends in the "Failed to fetch" exception.
	 */
	protected static HostMeasurement createHostMeasurementFromResult(SshUtil sshUtil, String osType, String result, String measurementType, String command, String  dateFormat) throws Exception {
		if (result == null || measurementType == null || command == null)
			return null;
		
		if (measurementType.equals("cpu")) { 
			return createHostCpuFromResult(sshUtil, osType, result, command, dateFormat);
		} else if (measurementType.equals("memory")) {
			return createHostMemoryFromResult(sshUtil, osType, result, command, dateFormat);
		} else if (measurementType.equals("diskSpace"))
			return createHostDiskSpaceFromResult(sshUtil, osType, result, command, dateFormat);
		
		return null;
	}	
	
	protected static boolean isSunOs(String osType) {
		return (osType != null && osType.equalsIgnoreCase(SUN_OS_TYPE));
	}
	
	/**
	 * Picks the SunOS parser when osType is "sunos" in any case; a null or other type uses the
	 * generic parser.
	 */
	protected static HostMeasurement createHostCpuFromResult(SshUtil sshUtil, String osType, String result, String command, String dateFormat) throws Exception {
		if (isSunOs(osType))
			return createSunOsHostCpuFromResult(sshUtil, result, command, dateFormat);
		else
			return createHostCpuFromResult(sshUtil, result, command, dateFormat);
	}
	
	/**
	 * Commands other than mpstat and top skip the whole block, leave measurement null and end in
	 * the exception below.
	 */
	protected static HostMeasurement createHostCpuFromResult(SshUtil sshUtil, String result, String command, String  dateFormat) throws Exception {
		if (command == null)
			return null;
		
		String[] results = result.split(SCRIPT_RESULTS_SEP);
		HostMeasurement measurement = null;
		HostMeasurement tmp = null;
		String dateStr = null;
		
		if (command.equals(MPSTAT_COMMAND) || command.equals(TOP_COMMAND)) {
			boolean isMpstat = command.equals(MPSTAT_COMMAND);
			// Each pattern comes from an SshUtil property when an SshUtil is given, and otherwise
			// falls back to the class default.
			String mpStatResultHeaderRegExp = sshUtil != null? sshUtil.getProperty("hostMeasurements.mpstatCmdResultHeaderPattern", MPSTAT_RESULT_HEADER_REGEXP) : MPSTAT_RESULT_HEADER_REGEXP; 
			Pattern hp = Pattern.compile(mpStatResultHeaderRegExp);
		
			String mpstatResultRegExp = sshUtil != null? sshUtil.getProperty("hostMeasurements.mpstatCmdResultPattern", MPSTAT_RESULT_REGEXP) : MPSTAT_RESULT_REGEXP; 
			String topResultRegExp = sshUtil != null? sshUtil.getProperty("hostMeasurements.topCmdResultPattern", TOP_RESULT_REGEXP) : TOP_RESULT_REGEXP;
			String topResultRegExpInfo = sshUtil != null? sshUtil.getProperty("hostMeasurements.topCmdResultPatternInfo", TOP_RESULT_REGEXP_INFO) : TOP_RESULT_REGEXP_INFO;
			// A top pattern containing "*;*" is treated as several patterns, split apart by
			// SshConfiguration.getAllValues, each paired by index with one entry of the info
			// string.
			boolean multiTopResultRegExp = topResultRegExp != null && topResultRegExp.indexOf("*;*") != -1; 
			// For mpstat the single pattern is the mpstat regex, and reInfo is still built but
			// getCpuValues ignores it for mpstat.
			Pattern p = isMpstat? Pattern.compile(mpstatResultRegExp) : multiTopResultRegExp? null : Pattern.compile(topResultRegExp);
			Pattern[] ps = null;
			RegExpInfo[] reInfos = null;
			
			if (!multiTopResultRegExp) {
				ps = new Pattern[]{p};
				RegExpInfo reInfo = getRegExpInfo(topResultRegExpInfo);
				reInfos = new RegExpInfo[]{reInfo};
			} else {
				String[] res = SshConfiguration.getAllValues(topResultRegExp);
				ps = new Pattern[res.length];
				for (int j = 0; j < res.length; j++) {
					ps[j] = Pattern.compile(res[j]);
				}
				
				String[] infos = SshConfiguration.getAllValues(topResultRegExpInfo);
				// The info array is sized by the pattern count, not the info count, so patterns
				// and infos stay paired by index for the length check below.
				reInfos = new RegExpInfo[res.length];
				for (int j = 0; j < infos.length; j++) {
					reInfos[j] = getRegExpInfo(infos[j]);
				}
			}
			
			// Returns null instead of throwing when patterns and infos cannot be paired.
			if (ps == null || reInfos == null || ps.length != reInfos.length)
				return null;
			
			for (int i = 0; i < results.length; i++) {
				// A first line that fails to parse is only logged, and dateStr stays null. Unlike
				// the memory and disk parsers, CPU lines are still parsed without a date.
				if (i == 0) {
					
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		    		try {
		    			Date d = sdf.parse(results[i]);
		    			sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		    			dateStr = sdf.format(d);
		    		} catch (ParseException e) {
		    			log.error("Failed to parse date " + results[i], e);
		    		}    				
			    	continue;
				} else {
					// In mpstat output the second line may be the banner with the date. When it
					// matches the header pattern, dateStr becomes that date alone, and each row
					// later supplies its own time.
					if (isMpstat && i == 1) {
						Matcher m = hp.matcher(results[i]);
						if (m.matches()) {
							dateStr = m.group(1) + "/" + m.group(2) + "/" + m.group(3);
							continue;
						}
					}
					
					// Patterns are tried in order, and the first one that both matches and yields
					// values wins; a null result moves on to the next pattern.
					for (int j=0; j<ps.length; j++) {
						Matcher m = ps[j].matcher(results[i]);
						if (m.matches()) {
							// Each line gets its own fresh measurement, which is merged into the
							// running result below.
							tmp = HostMeasurement.getHostMeasurementByType("cpu");
							String[] values = getCpuValues(dateStr, m, results[i], command, reInfos[j]);
							if (values == null)
								continue;
							
							try {
								tmp.update(values);
							} catch (Exception e) {
								log.error("Failed to create cpu measurement from result line " + results[i], e);
								continue;
							}
							
							if (measurement == null) {
								measurement = tmp;
								break;
							} else {
								// addHostMeasurement returns the combined measurement, which
								// replaces the running one.
								measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
								break;
							}
						}
					}
					
				}	    				    			
			}
		}
		
		
		// Also reached when every line failed to match or update, so callers always get either a
		// measurement or an exception.
		if (measurement == null) {
			log.error("Failed to fetch cpu data " + result);
			throw new Exception("Failed to fetch cpu data");
		}
		
		return measurement;
	}

	
	protected static String[] getCpuValues(String dateStr, Matcher matcher, String line, String command, RegExpInfo reInfo) {
		if (command == null)
			return null;
		
		// The row date is dateStr plus the row time, for example "<date> 10:15:01 AM". A CPU
		// column of "CPU" marks the column-header row and is skipped. "all" becomes "CPU" and a
		// number n becomes "CPUn". Load is user+nice+system, so 10.5, 0.0 and 2.5 give "13.0".
		if (command.equals(MPSTAT_COMMAND)) {
			String time = matcher.group(1);
			String date = dateStr + " " + time;
			String cpuId = matcher.group(2);
			if (cpuId.equals("CPU"))
				return null;
			
			if (cpuId.equalsIgnoreCase("all")) {
				cpuId = "CPU";
			} else {
				cpuId = "CPU" + cpuId;
			}
			
			String usStr = matcher.group(3);
			double us = Double.parseDouble(usStr);
			String niceStr = matcher.group(4);
			double nice = Double.parseDouble(niceStr);
			String syStr = matcher.group(5);
			double sy = Double.parseDouble(syStr);
			double load = us + nice + sy;
			
			return new String[]{date, cpuId, String.valueOf(load)};
		} else if (command.equals(TOP_COMMAND)) {
			// Group indexes come from reInfo, and fewer than four indexes yields null. With the
			// defaults, "Cpu(s): 5.0%us, 1.0%sy, 0.5%ni, 93.5%id," gives group 1 "(s)". That is
			// not "all", so it is uppercased to "(S)", and the load is 5.0+1.0+0.5 = 6.5.
			String totalStr = reInfo.totalStr;
			
			int[] groups = reInfo.groups;
			
			if (groups.length < 4)
				return null;
			
			String cpuId = matcher.group(groups[0]);
			if (cpuId.equalsIgnoreCase(totalStr)) {
				cpuId = "CPU";
			} else {
				cpuId = cpuId.toUpperCase();
			}
			
			String usStr = matcher.group(groups[1]);
			double us = Double.parseDouble(usStr);
			String syStr = matcher.group(groups[2]);
			double sy = Double.parseDouble(syStr);
			String niceStr = matcher.group(groups[3]);
			double nice = Double.parseDouble(niceStr);
			double load = us + sy + nice;
				
			// Unlike mpstat, top rows carry dateStr alone, which already holds the reformatted
			// timestamp from the first line.
			return new String[]{dateStr, cpuId, String.valueOf(load)};
		}
		
		return null;
	}
	
	
	/**
	 * Only mpstat is handled, with no date-header line, and every matching line is merged into the
	 * result.
	 */
	protected static HostMeasurement createSunOsHostCpuFromResult(SshUtil sshUtil, String result, String command, String  dateFormat) throws Exception {
		if (command == null)
			return null;
		
		String[] results = result.split(SCRIPT_RESULTS_SEP);
		HostMeasurement measurement = null;
		HostMeasurement tmp = null;
		String dateStr = null;
		
		if (command.equals(MPSTAT_COMMAND)) {
			String sunOsMpstatResult = sshUtil != null? sshUtil.getProperty("hostMeasurements.mpstatCmdResultPattern", SUN_OS_MPSTAT_RESULT_REGEXP) : SUN_OS_MPSTAT_RESULT_REGEXP; 
			Pattern p = Pattern.compile(sunOsMpstatResult);
			for (int i = 0; i < results.length; i++) {
				if (i == 0) {
					
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		    		try {
		    			Date d = sdf.parse(results[i]);
		    			sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		    			dateStr = sdf.format(d);
		    		} catch (ParseException e) {
		    			log.error("Failed to parse date " + results[i], e);
		    		}    				
			    	continue;
				}
					
				Matcher m = p.matcher(results[i]);
				if (m.matches()) {
					tmp = HostMeasurement.getHostMeasurementByType("cpu");
					String[] values = getSunOsCpuValues(dateStr, m, results[i], command);
					if (values == null)
						continue;
					
					try {
						tmp.update(values);
					} catch (Exception e) {
						log.error("Failed to create cpu measurement from result line " + results[i], e);
						continue;
					}
						
					if (measurement == null) {
						measurement = tmp;
					} else {
						measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
					}
				}
			}
		}
		
		
		if (measurement == null) {
			log.error("Failed to fetch cpu data " + result);
			throw new Exception("Failed to fetch cpu data");
		}
		
		return measurement;
	}

	
	/**
	 * The load is user+system only (groups 2 and 3). For example, 12 and 3 give "15.0" with cpuId
	 * "CPU0" for id "0".
	 */
	protected static String[] getSunOsCpuValues(String dateStr, Matcher matcher, String line, String command) {
		if (command == null)
			return null;
		
		if (command.equals(MPSTAT_COMMAND)) {
			String cpuId = matcher.group(1);
			if (cpuId.equals("CPU"))
				return null;
			
			if (cpuId.equalsIgnoreCase("all")) {
				cpuId = "CPU";
			} else {
				cpuId = "CPU" + cpuId;
			}
			
			String usStr = matcher.group(2);
			double us = Double.parseDouble(usStr);
			String syStr = matcher.group(3);
			double sy = Double.parseDouble(syStr);
			double load = us + sy;
			
			return new String[]{dateStr, cpuId, String.valueOf(load)};
		}
		
		return null;
	}
		
	
	protected static HostMeasurement createHostMemoryFromResult(SshUtil sshUtil, String osType, String result, String command, String dateFormat) throws Exception {
		if (isSunOs(osType))
			return createSunOsHostMemoryFromResult(sshUtil, result, command, dateFormat);
		else
			return createHostMemoryFromResult(sshUtil, result, command, dateFormat);
	}
	
	/**
	 * A data line counts only once the first line has parsed as a date. A bad timestamp therefore
	 * leaves measurement null and ends in the exception.
	 */
	protected static HostMeasurement createHostMemoryFromResult(SshUtil sshUtil, String result, String command, String  dateFormat) throws Exception {
		if (command == null)
			return null;
		
		String[] results = result.split(SCRIPT_RESULTS_SEP);
		HostMeasurement measurement = null;
		HostMeasurement tmp = null;
		String dateStr = null;
		String freeResultRegExp = sshUtil != null? sshUtil.getProperty("hostMeasurements.freeCmdResultPattern", FREE_RESULT_REGEXP) : FREE_RESULT_REGEXP; 
		Pattern p = Pattern.compile(freeResultRegExp);	
			
		for (int i = 0; i < results.length; i++) {
			if (i == 0) {
				
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	    		try {
	    			Date d = sdf.parse(results[i]);
	    			sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    			dateStr = sdf.format(d);
	    		} catch (ParseException e) {
	    			log.error("Failed to parse date " + results[i], e);
	    		}    				
		    	continue;
			}
				
			Matcher m = p.matcher(results[i]);
			if (dateStr != null && m.matches()) {
				tmp = HostMeasurement.getHostMeasurementByType("memory");
				String[] values = getMemoryValues(dateStr, m, results[i], command);
				if (values == null)
					continue;
				
				try {
					tmp.update(values);
				} catch (Exception e) {
					log.error("Failed to create memory measurement from result line " + results[i], e);
					continue;
				}
				
				if (measurement == null) {
					measurement = tmp;
				} else {
					measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
				}
			}
		}
		
		if (measurement == null) {
			log.error("Failed to fetch memory data " + result);
			throw new Exception("Failed to fetch memory data");
		}
		
		return measurement;
	}

	
	/**
	 * Values are passed on in free's own units without scaling. Usage is used/total*100, so used
	 * 750 and total 1000 give 75.0. The array order is date, total, free, usage, and a zero total
	 * makes the double division yield NaN.
	 */
	protected static String[] getMemoryValues(String dateStr, Matcher matcher, String line, String command) {
		if (command == null)
			return null;
		
		if (command.equals(FREE_COMMAND)) {
			String totalStr = matcher.group(1);
			long total = Long.parseLong(totalStr);
			
			String usedStr = matcher.group(2);
			long used = Long.parseLong(usedStr);
			
			String freeStr = matcher.group(3);
			long free = Long.parseLong(freeStr);
			
			double usage = ((double)used/(double)total) * 100;
				
			return new String[]{dateStr, String.valueOf(total), String.valueOf(free), String.valueOf(usage)};
		}
		
		return null;
	}
	
	
	/**
	 * Same flow as the generic memory parser, using the swap summary pattern instead of free's
	 * Mem: line.
	 */
	protected static HostMeasurement createSunOsHostMemoryFromResult(SshUtil sshUtil, String result, String command, String  dateFormat) throws Exception {
		if (command == null)
			return null;
		
		String[] results = result.split(SCRIPT_RESULTS_SEP);
		HostMeasurement measurement = null;
		HostMeasurement tmp = null;
		String dateStr = null;

		String sunOsSwapResultRegExp = sshUtil != null? sshUtil.getProperty("hostMeasurements.swapCmdResultPattern", SUN_OS_SWAP_RESULT_REGEXP) : SUN_OS_SWAP_RESULT_REGEXP;
		Pattern p = Pattern.compile(sunOsSwapResultRegExp);	
			
		for (int i = 0; i < results.length; i++) {
			if (i == 0) {
				
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	    		try {
	    			Date d = sdf.parse(results[i]);
	    			sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    			dateStr = sdf.format(d);
	    		} catch (ParseException e) {
	    			log.error("Failed to parse date " + results[i], e);
	    		}    				
		    	continue;
			}
				
			Matcher m = p.matcher(results[i]);
			if (dateStr != null && m.matches()) {
				tmp = HostMeasurement.getHostMeasurementByType("memory");
				String[] values = getSunOsMemoryValues(dateStr, m, results[i], command);
				if (values == null)
					continue;
				
				try {
					tmp.update(values);
				} catch (Exception e) {
					log.error("Failed to create memory measurement from result line " + results[i], e);
					continue;
				}
				
				if (measurement == null) {
					measurement = tmp;
				} else {
					measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
				}
			}
		}
		
		if (measurement == null) {
			log.error("Failed to fetch memory data " + result);
			throw new Exception("Failed to fetch memory data");
		}
		
		return measurement;
	}

	
	protected static String[] getSunOsMemoryValues(String dateStr, Matcher matcher, String line, String command) {
		if (command == null)
			return null;
		
		// Kilobytes are scaled by 1024 to bytes, and total is available+used. Used 300k and
		// available 700k give used 307200, total 1024000 and usage 30.0. The third element here is
		// the used amount, in the order date, total, used, usage.
		if (command.equals(SWAP_COMMAND)) {
			String availableStr = matcher.group(4);
			long available = Long.parseLong(availableStr) * 1024;
			
			String usedStr = matcher.group(3);
			long used = Long.parseLong(usedStr) * 1024;
			
			long total = available + used;
			
			double usage = ((double)used/(double)total) * 100;
				
			return new String[]{dateStr, String.valueOf(total), String.valueOf(used), String.valueOf(usage)};
		}
		
		return null;
	}
	
	protected static HostMeasurement createHostDiskSpaceFromResult(SshUtil sshUtil, String osType, String result, String command, String  dateFormat) throws Exception {
		if (isSunOs(osType))
			return createSunOsHostDiskSpaceFromResult(sshUtil, result, command, dateFormat);
		else
			return createHostDiskSpaceFromResult(sshUtil, result, command, dateFormat);
	}
	
	/**
	 * df can wrap a long device name onto its own line, so a line that does not match is retried
	 * joined to the previous unmatched line. After values are found, a second consecutive
	 * unmatched line ends parsing.
	 */
	protected static HostMeasurement createHostDiskSpaceFromResult(SshUtil sshUtil, String result, String command, String  dateFormat) throws Exception {
		if (command == null)
			return null;
		
		String[] results = result.split(SCRIPT_RESULTS_SEP);
		HostMeasurement measurement = null;
		HostMeasurement tmp = null;
		String dateStr = null;
		String dfResultRegExp = sshUtil != null? sshUtil.getProperty("hostMeasurements.dfCmdResultPattern", DF_RESULT_REGEXP) : DF_RESULT_REGEXP; 
		Pattern p = Pattern.compile(dfResultRegExp);	
			
		boolean valuesFound = false;
		String previousLine = null;
		for (int i = 0; i < results.length; i++) {
			String currLine = results[i];
			
			if (i == 0) {
				
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	    		try {
	    			Date d = sdf.parse(results[i]);
	    			sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    			dateStr = sdf.format(d);
	    		} catch (ParseException e) {
	    			log.error("Failed to parse date " + results[i], e);
	    		}    				
		    	continue;
			}
			
			Matcher m = p.matcher(currLine);
			// Only the raw line is kept as previousLine. If the joined text fails too, the else
			// branch below decides whether to keep going.
			if (!m.matches() && previousLine != null) {
				// check if line can be merged with the previous
				currLine = previousLine + " " + currLine;
				m = p.matcher(currLine);
			}
				
			if (dateStr != null && m.matches()) {
				tmp = HostMeasurement.getHostMeasurementByType("diskSpace");
				String[] values = getDiskSpaceValues(dateStr, m, currLine, command);
				if (values == null) {
					// The raw line, not the joined text, is saved for the next merge attempt.
					previousLine = results[i];
					continue;
				}
				
				try {
					tmp.update(values);
					valuesFound = true;
					previousLine = null;
				} catch (Exception e) {
					log.error("Failed to create disk space measurement from result line " + currLine, e);
					continue;
				}
				
				if (measurement == null) {
					measurement = tmp;
				} else {
					measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
				}
			} else {
				// Before any values, unmatched lines such as the column header are only
				// remembered. After values, one unmatched line is remembered, and a second
				// consecutive one stops the loop.
				if (!valuesFound || previousLine == null) {
					previousLine = results[i];
				} else {
					// two unmatched lines after the values end the df output
					break;
				}
			}
		}
		
		if (measurement == null) {
			log.error("Failed to fetch disk space data " + result);
			throw new Exception("Failed to fetch disk space data");
		}
		
		return measurement;
	}

	
	protected static String[] getDiskSpaceValues(String dateStr, Matcher matcher, String line, String command) {
		if (command == null)
			return null;
		
		if (command.equals(DF_COMMAND)) {
			// Group 7, the mount point, is used as the file-system name. Sizes in 1K blocks are
			// scaled to bytes, and free is computed as total-used, ignoring the available column.
			// Total 1000 and used 400 give total 1024000 and free 614400. Usage is df's own
			// percent, and the order is date, name, free, total, usage, type.
			String mountedOn = matcher.group(7);
			if (mountedOn == null)
				return null;
			
			String fileSystem = mountedOn;
			
			String type = matcher.group(2);
			
			String totalStr = matcher.group(3);
			long total = Long.parseLong(totalStr) * 1024;
			
			String usedStr = matcher.group(4);
			long used = Long.parseLong(usedStr) * 1024;
			
			long free = total - used;
			
			String usageStr = matcher.group(6);
			double usage = Double.parseDouble(usageStr);
				
			return new String[]{dateStr, fileSystem, String.valueOf(free), String.valueOf(total), String.valueOf(usage), type};
		}
		
		return null;
	}
	
	
	/**
	 * Mirrors the generic disk parser, but the joined text feeds only the matcher, while
	 * results[i] is what gets logged and saved.
	 */
	protected static HostMeasurement createSunOsHostDiskSpaceFromResult(SshUtil sshUtil, String result, String command, String  dateFormat) throws Exception {
		if (command == null)
			return null;
		
		String[] results = result.split(SCRIPT_RESULTS_SEP);
		HostMeasurement measurement = null;
		HostMeasurement tmp = null;
		String dateStr = null;
		// Uses the same property key as the generic df parser, so one configured pattern replaces
		// both defaults.
		String sunOsDfResultRegExp = sshUtil != null? sshUtil.getProperty("hostMeasurements.dfCmdResultPattern", SUN_OS_DF_RESULT_REGEXP) : SUN_OS_DF_RESULT_REGEXP; 
		Pattern p = Pattern.compile(sunOsDfResultRegExp);	
		boolean valuesFound = false;
		String previousLine = null;
		for (int i = 0; i < results.length; i++) {
			if (i == 0) {
				
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	    		try {
	    			Date d = sdf.parse(results[i]);
	    			sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    			dateStr = sdf.format(d);
	    		} catch (ParseException e) {
	    			log.error("Failed to parse date " + results[i], e);
	    		}    				
		    	continue;
			}

			Matcher m = p.matcher(results[i]);
			if (!m.matches() && previousLine != null) {
				// check if line can be merged with the previous
				m = p.matcher(previousLine + " " + results[i]);
			}
			
			if (dateStr != null && m.matches()) {
				tmp = HostMeasurement.getHostMeasurementByType("diskSpace");
				String[] values = getSunOsDiskSpaceValues(dateStr, m, results[i], command);
				if (values == null) {
					previousLine = results[i];
					continue;
				}
				
				try {
					tmp.update(values);
					valuesFound = true;
					previousLine = null;
				} catch (Exception e) {
					log.error("Failed to create disk space measurement from result line " + results[i], e);
					continue;
				}
				
				if (measurement == null) {
					measurement = tmp;
				} else {
					measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
				}
			} else {
				if (!valuesFound || previousLine == null) {
					previousLine = results[i];
				} else {
					// two unmatched lines after the values end the df output
					break;
				}
			}
		}
		
		if (measurement == null) {
			log.error("Failed to fetch disk space data " + result);
			throw new Exception("Failed to fetch disk space data");
		}
		
		return measurement;
	}
	
	/**
	 * Reads the same groups and computes the same values as getDiskSpaceValues.
	 */
	protected static String[] getSunOsDiskSpaceValues(String dateStr, Matcher matcher, String line, String command) {
		if (command == null)
			return null;
		
		if (command.equals(DF_COMMAND)) {
			String mountedOn = matcher.group(7);
			if (mountedOn == null)
				return null;
			
			String fileSystem = mountedOn;
			
			String type = matcher.group(2);
			
			String totalStr = matcher.group(3);
			long total = Long.parseLong(totalStr) * 1024;
			
			String usedStr = matcher.group(4);
			long used = Long.parseLong(usedStr) * 1024;
			
			long free = total - used;
			
			String usageStr = matcher.group(6);
			double usage = Double.parseDouble(usageStr);
				
			return new String[]{dateStr, fileSystem, String.valueOf(free), String.valueOf(total), String.valueOf(usage), type};
		}
		
		return null;
	}
	
	// info format: "<total cpu id>;<comma separated group indexes>"
	protected static RegExpInfo getRegExpInfo(String regexpPatternInfoStr) {
		// Returns null unless the string splits into exactly two parts with a non-empty index
		// list. "all;1,2,3,4" gives totalStr "all" and groups [1,2,3,4]. A non-numeric index
		// throws NumberFormatException.
		if (regexpPatternInfoStr != null) {
			String[] values = ZalmerioUtil.split(regexpPatternInfoStr, ";");
			if (values != null && values.length == 2) {
				String totalStr = values[0];
				String groupsStr = values[1];
				if (groupsStr != null && groupsStr.length() > 0) {
					values = groupsStr.split(",");
					if (values != null && values.length > 0) {
						int[] groups = new int[values.length];
						for (int i = 0; i < values.length; i++) {
							groups[i] = Integer.parseInt(values[i]);
						}
						
						return new RegExpInfo(totalStr, groups);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Pairs the label that marks the aggregate CPU with the regex group indexes. getCpuValues
	 * reads groups[0] to groups[3] as CPU id, user, system and nice.
	 */
	static class RegExpInfo {
		String totalStr;
		int[] groups;
		
		public RegExpInfo(String totalStr, int[] groups) {
			this.totalStr = totalStr;
			this.groups = groups;
		}
	}
}
