/*
 * Samples open-file counts for the system-health repository. init() builds two lsof pipelines: one
 * for the pid read from the zalmerio.pid file, and one for the current OS user, or for all of lsof
 * when user.name is empty. monitor() runs them each cycle through runCommand, which returns the
 * parsed wc -l line count or -1. The process count goes to the resourcesInfo unit unrated, while
 * the user count is rated against the configured open-files limit and the "openFiles" thresholds.
 * runRetries tracks consecutive failures of the process command; once support is dropped, each
 * later monitor() call returns at once.
 */
package zalmerio.eye.system.monitor.global;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.Scanner;

import zalmerio.config.Configuration;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfo;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfoProperties;
import zalmerio.eye.util.ProcessExecuter;

/**
 * Reports how many files this process and its OS user have open, by running lsof through a shell
 * pipe. Only active when "lsofCommand" is set and "zalmerio.pid" holds a positive pid.
 */
public class ZalmeRioSystemHealthOpenFilesMonitor extends ZalmeRioSystemHealthDefaultGlobalMonitor {

	/**
	 * Set only in init() once a positive pid is read; monitor() clears it after repeated command
	 * failures, which stops all further sampling.
	 */
	protected boolean isSupportCommand = false;
	
	/**
	 * Limit used as the denominator for the user count's severity and percentage; a value of 0 or
	 * below turns rating off.
	 */
	protected int numberOfOpenFilesLimitations =  Configuration.getInstance().getNumberOfOpenFiles();
	
	protected String command = "";
	protected String globalCommand = "";
	
	protected SystemHealthThresholdsConfiguration thresholdsConfig = null;
	
	protected int runRetries = 0;
	
	@Override
	public void init() {
		super.init();
		
		Properties prop = Configuration.getInstance().getSystemProperties();
		
		String lsofCommand = prop.getProperty("lsofCommand");
		if ((lsofCommand != null) && (lsofCommand.trim().length() > 0)) {
			File f = new File("zalmerio.pid");
			if (f.exists()) {
				f.getAbsolutePath();
				try {
					Scanner scanner = new Scanner (f);
					if (scanner.hasNext()) {
						// nextInt() runs only when the file has a token, so an empty pid file
						// leaves the monitor disabled.
						int pid = scanner.nextInt();
						if (pid > 0) {
							isSupportCommand = true;
							command = "lsof -p " + pid + " | wc -l";
							globalCommand = "lsof | wc -l";
							
							String name = System.getProperty("user.name");
							if ((name != null) && (name.length() > 0)) {
								// Narrows the system-wide count to files held by this JVM's OS
								// user.
								globalCommand = "lsof -u " + name + "| wc -l";
							}
						}
					}
				} catch (FileNotFoundException e) {
				}
			}
		}
		
		thresholdsConfig = config.getThresholdConfig("openFiles");
	}
	
	@Override
	protected void initData() {
		data = (SystemHealthRepositoryData) ZalmeRioSystemHealth.getInstance().getRepository().getData("system_info");
	}
	
	@Override
	public void monitor() {
		if (!isSupportCommand) {
			return;
		}
		
		SystemHealthRepositorySystemInfo systemInfo = (SystemHealthRepositorySystemInfo) data;
		
		int numberOfOpenFiles = runCommand(command);
		if (numberOfOpenFiles == -1) {
			// Failure trace: the first three consecutive failures raise runRetries to 1, 2 and 3
			// and skip the cycle. The fourth disables the monitor and falls through to report "Not
			// support". Any success resets the counter to 0.
			if (runRetries < 3) {
				runRetries++;
				return;
			} else {
				isSupportCommand = false;
			}
		} else {
			runRetries = 0;
			
			SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties) systemInfo.getUnit("resourcesInfo");
			
			if (unit == null) {
				return;
			}
				
			addPropertyWithConfig(unit, "processNumberOfOpenFiles", String.valueOf(numberOfOpenFiles), "Process Open Files","",-1);
		}
		
		// Open files of the whole user
		if (isSupportCommand) {
			// A failed user-wide count only skips this cycle; it does not count toward runRetries.
			numberOfOpenFiles = runCommand(globalCommand);
			if (numberOfOpenFiles < 0) {
				return;
			}
			
			SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties) systemInfo.getUnit("resourcesInfo");
			
			if (unit == null) {
				return;
			}
			int severity = -1;

			String value = String.valueOf(numberOfOpenFiles);
			
			// Rating needs both a positive limit and an "openFiles" threshold config; otherwise
			// severity stays -1 and the value is the bare number, e.g. "1200" instead of "1200
			// (<percentage>%)".
			if ((numberOfOpenFilesLimitations > 0) && (thresholdsConfig != null)) {
				severity = SystemHealthHelper.getSeverityByThresholds(thresholdsConfig, numberOfOpenFiles, numberOfOpenFilesLimitations);
				value = value +  " (" + data.formatPercentage(numberOfOpenFiles, numberOfOpenFilesLimitations)+ "%)";
			}
			
			String remark = "";
			if(severity >= 3) {
				remark = "ZalmeRio need more open files";
			}
			addPropertyWithConfig(unit, "userNumberOfOpenFiles", value, "User Open Files","",severity);
		}
		
		// Reached only on the call that exhausts the retries, because later calls return at the
		// top, so the unsupported state is recorded once under machineInfo with severity 2.
		if (!isSupportCommand) {
			SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties) systemInfo.getUnit("machineInfo");
			
			addPropertyWithConfig(unit, "calculateOpenFiles", "Not support", "Caclulate Open Files","",2);
		}
	}
	
	/**
	 * Returns the integer printed by the command after trimming, or -1 when execution fails or the
	 * output is not a plain integer.
	 */
	protected int runCommand(String com) {
		ProcessExecuter executer = new ProcessExecuter(com);
		boolean res = executer.execute();
		if (res) {
			int numberOfOpenFiles = -1;
			try {
				String output = executer.getOutput().trim();
				numberOfOpenFiles = Integer.parseInt(output);
			} catch (Exception e){
				
			}

			return numberOfOpenFiles;
		}
		
		return -1;
	}
	
	public void runFirst() {
	}
	
}
