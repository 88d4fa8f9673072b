package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.util.Executable;
import com.zalmerio.logcollection.util.ExecutionResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;

public class SyslogdConfiguration extends SyslogConfiguration {

	protected static Logger log = Logger.getLogger(SyslogdConfiguration.class);

	/**
	 * Resolved at class load from syslogd.xml. This needs the manager's properties to be loaded,
	 * otherwise getProperty is called on null.
	 */
	public static final String DEFAULT_SYSLOGD_CONF_FILE = SyslogdConfigurationManager.getInstance().
			getSyslogdProperites().getProperty("confFilePath", "/etc/syslog.conf");

	public static final String DEFAULT_SYSLOG_RESTART_COMMAND = "kill -SIGHUP `cat [SYSLOG_PID]`";

	public static final String DEFAULT_SYSLOG_RUN_COMMAND = "syslogd -m 0 & > echo";

	public static final String DEFAULT_SYSLOG_STOP_COMMAND = "kill `cat [SYSLOG_PID]`";

	public static final String SYSLOG_PID = "[SYSLOG_PID]";

	protected FileLocationInfo confFileLocation;

	protected String syslogdPidPath;

	public SyslogdConfiguration() {
		super();
		load();
	}

	public SyslogdConfiguration(LocationInfo confLocation) {
		super(confLocation);
		load();
	}

	/**
	 * load configuration
	 */
	public boolean load() {
		// find syslogd configuration file
		Executable exec = new Executable();
		exec.setLocation(getConfLocation());
		String command = "ps -ef | grep syslogd";
		exec.setExePath(command);
		ExecutionResult result = exec.run();
		String confPath = null;
		if (result != null) {
			String runCommand = null;
			List list = result.getOutput();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					String line = (String) list.get(i);
					if (line != null) {
						String[] lines = line.split("\\n");
						for (int j = 0; j < lines.length; j++) {
							line = lines[j];
							int index;
							if ((line.indexOf("grep") ==  - 1) &&
									((index = line.indexOf("syslogd")) != -1 )) {
								line = line.substring(index);
								runCommand = line;
								int fIndex = line.indexOf("-f");
								if (fIndex == -1) {
									confPath = DEFAULT_SYSLOGD_CONF_FILE;
								} else {
									int confFileStartIndex = -1;
									int confFileEndIndex = -1;
									// The path is assumed to start three characters after "-f",
									// i.e. after "-f" and one separator. For "syslogd -f
									// /etc/s.conf" the path is "/etc/s.conf". A value wrapped in
									// single or double quotes is taken up to the closing quote. If
									// that quote is missing, confPath stays unset for this line.
									if (fIndex < line.length() - 3) {
										confFileStartIndex = fIndex + 3;
										String s = line.substring(confFileStartIndex);
										if (s.startsWith("'")) {
											confFileEndIndex = line.indexOf("'", confFileStartIndex + 1);
											if (confFileEndIndex != -1) confPath = line.substring(confFileStartIndex, confFileEndIndex);
										} else if (s.startsWith("\"")) {
											confFileEndIndex = line.indexOf("\"", confFileStartIndex + 1);
											if (confFileEndIndex != -1) confPath = line.substring(confFileStartIndex, confFileEndIndex);
										} else {
											confFileEndIndex = line.indexOf(" ", confFileStartIndex + 1);
											if (confFileEndIndex != -1) {
												confPath = line.substring(confFileStartIndex, confFileEndIndex);
											} else {
												confPath = line.substring(confFileStartIndex);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			if ((runCommand != null) && (runCommand.length() > 0)) {
				setRunCommand(runCommand);
			}
		}
		// set the file configuration location
		confFileLocation = (FileLocationInfo) getConfLocation().clone();
		if ((confPath != null) && (confPath.length() > 0)) {
			confFileLocation.setPath(confPath);
		}
		confFileLocation.init();
		// read the configuration entries 
		SyslogConfData data = getConfigurationData(confFileLocation);
		setConfData(data);

		return true;
	}

	/**
	 * return the configuration data of syslogd
	 * @param info
	 * @return
	 */
	public SyslogConfData getConfigurationData(FileLocationInfo info) {
		if (info != null) {
			Account acc = info.getAccount();
			if ((acc != null) && (acc.getType().equals("ssh"))) {
				String dir = info.getPath();
				String fileName = info.getFileName();
				Executable exec = new Executable();
				exec.setLocation(info);
				// Path and file name are concatenated directly, so getPath() must end with a
				// separator.
				String command = "cat " + dir + fileName;	
				exec.setExePath(command);
				return getConfigurationData(exec);
			} else {
				File parent = new File(info.getPath());
				File file = new File(parent, info.getFileName());
				return getConfigurationData(file);
			}
		}
		return null;
	}

	/**
	 * return the configuration data of syslogd
	 * @param exec
	 * @return
	 */
	public SyslogConfData getConfigurationData(Executable exec) {
		SyslogConfData confData = new SyslogConfData();
		ExecutionResult result = exec.run();
		if (result != null) {
			List list = result.getOutput();
			if (list != null) {
				// Only lines that follow the "# Rule created by ZalmeRio" comment are flagged as
				// ZalmeRio entries. Blank lines keep the flag, and any other entry clears it.
				boolean zalmerioEntry = false;
				for (int i = 0; i < list.size(); i++) {
					String line = (String) list.get(i);
					String[] lines = line.split("\\n");
					for (int j = 0; j < lines.length; j++) {
						line = lines[j];
						SyslogConfEntry entry = getSyslogConfEntry(line, zalmerioEntry);
						if (entry != null) {
							confData.addEntry(entry);
							// keep state if we are in ZalmeRio comment located below the ZalmeRio comment
							if (entry.isComment() && (entry.getComment().equals("# Rule created by ZalmeRio"))) {
								zalmerioEntry = true;
							} else if (!entry.isEmptyLine()) {
								zalmerioEntry = false;
							}
						}
					}
				}
			}
		}
		return confData;
	}

	/** 
	 * return the configuration data of syslogd
	 * @param file
	 * @return
	 */
	public SyslogConfData getConfigurationData(File file) {
		if ((file != null) && file.exists()) {
			SyslogConfData confData = new SyslogConfData();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String line = null;
				boolean zalmerioEntry = false;
				while ((line = br.readLine()) != null) {
					SyslogConfEntry entry = getSyslogConfEntry(line, zalmerioEntry);
					if (entry != null) {
						confData.addEntry(entry);
						// keep state if we are in ZalmeRio comment located below the ZalmeRio comment
						if (entry.isComment() && (entry.getComment().equals("# Rule created by ZalmeRio"))) {
							zalmerioEntry = true;
						} else if (!entry.isEmptyLine()) {
							zalmerioEntry = false;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
			return confData;
		}
		return null;
	}

	/**
	 * parse the line and create an entry of syslog conf file
	 * @param line
	 * @param zalmerioEntry
	 * @return
	 */
	protected static SyslogConfEntry getSyslogConfEntry(String line, boolean zalmerioEntry) {
		SyslogConfEntry entry = null;
		if (line != null) {
			// Entry kind 1 is an empty line and kind 2 a comment. A line that is only whitespace
			// is treated as an empty line.
			if (line.trim().length() == 0) {
				entry = new SyslogConfEntry(1);
			} else if (line.trim().startsWith("#")) {
				entry = new SyslogConfEntry(2);
				// mark the comment that opens the ZalmeRio section of rules
				entry.setZalmerioEntry(line.equals("# Rule created by ZalmeRio"));
				entry.setComment(line);
			} else {
				// A rule is a whitespace-free selector followed by whitespace and an action, which
				// may hold several tokens. Leading and trailing whitespace is ignored.
				Pattern p = Pattern.compile("\\s*(\\S+)(\\s+)(\\S.*?)\\s*");
				Matcher m = p.matcher(line);
				if (m.matches()) {
					SyslogdRule rule = new SyslogdRule();
					rule.addSelector(createSyslogdSelector(m.group(1), zalmerioEntry));
					rule.addAction(new SyslogdAction(m.group(3)));
					entry = rule;
					entry.setZalmerioEntry(zalmerioEntry);
				}
			}
		}
		return entry;
	}

	/**
	 * return an instance of syslogd selector
	 * @param line
	 * @param zalmerioEntry
	 * @return
	 */
	protected static SyslogdSelector createSyslogdSelector(String line, boolean zalmerioEntry) {
		// Only ZalmeRio-owned selectors are made editable and expanded into facility/priority pairs;
		// other selectors keep just the raw text.
		if ((line != null) && (line.length() != 0)) {
			SyslogdSelector selector = new SyslogdSelector(line);
			if (zalmerioEntry) {
				selector.setEditable(true);
				// Parts are split on ";" and facilities on ",". Facilities accumulate within each
				// part, so each priority found is applied to every facility seen so far in that part.
				// For "mail,kern.err" both mail and kern get err.
				String[] multi = line.split(";");
				for (int i = 0; i < multi.length; i++) {
					List<String> facilities = new LinkedList<String>();
					String[] selectors = multi[i].split(",");
					String priority = null;
					for (int j = 0; j < selectors.length; j++) {
						String facility = null;
						int ind;
						if ((ind = selectors[j].indexOf(".")) != -1) {
							facility = selectors[j].substring(0, ind);
							priority = selectors[j].substring(ind + 1);
						} else {
							facility = selectors[j];
						} 							
						if ((facility != null) && (facility.equals("*"))
								&& (priority != null) && (priority.length() > 0)) {
							facility = "*";
						} else if ((priority != null) && (priority.equals("*")) && 
								(priority != null) && (priority.length() > 0)) {
							priority = "*";
						}
						facilities.add(facility);
						// check if has priority (one facility dedicate to the fllowing priorities)
						if (priority != null) {
							for (int l = 0; l < facilities.size(); l++) {
								selector.add(facilities.get(l), priority);
							}
						}
					}
				}
			}
			return selector;
		}
		return null;
	}

	/**
	 * add the priority to all the facilities of selector
	 * @param selector
	 * @param priority
	 */
	protected static void addPriorityToAll(SyslogdSelector selector, String priority) {
		SyslogConfigurationProperties prop = SyslogConfigurationManager.getInstance().getSyslogProperties();
		Facility[] facilties = prop.getFacilities();
		for (int i = 0; i < facilties.length; i++) {
			selector.add(facilties[i].getName(), priority);
		}
	}

	/**
	 * add all priorities to the facility
	 * @param selector
	 * @param facility
	 */
	protected static void addAllPriorities(SyslogdSelector selector, String facility) {
		SyslogConfigurationProperties prop = SyslogConfigurationManager.getInstance().getSyslogProperties();
		Priority[] priorities = prop.getPrioritiesOrdered();
		for (int i = 0; i < priorities.length; i++) {
			selector.add(facility, priorities[i].getName());
		}
	}

	/**
	 * Always returns true, even when there is no data or location, or when writing does nothing.
	 */
	public boolean save() {
		// save the configuration file
		SyslogConfData syslogConfData = (SyslogConfData) getConfData();
		if (syslogConfData != null) {
			FileLocationInfo info = getConfFileLocation();
			if (info != null) {
				Account acc = info.getAccount();
				if ((acc != null) && (acc.getType().equals("ssh"))) {
					String dir = info.getPath();
					String fileName = info.getFileName();
					Executable exec = new Executable();
					exec.setLocation(info);
					// The ssh branch leads to saveConfigurationData(Executable), which returns
					// true without writing anything.
					String command = "cat " + dir + fileName;	
					exec.setExePath(command);
					return saveConfigurationData(exec);
				} else {
					File parent = new File(info.getPath());
					File file = new File(parent, info.getFileName());
					return saveConfigurationData(file);
				}
			} else {
				// somthing went wrong - can not get file location
				return true;
			}
		}
		return true;
	}

	protected boolean saveConfigurationData(Executable exec) {
		
		return true;
	}

	/**
	 * save configuration data into syslog conf file
	 * @param file
	 * @return
	 */
	protected boolean saveConfigurationData(File file) {
		SyslogConfData data = (SyslogConfData) getConfData();
		if (data != null) {
			PrintWriter writer = null;
			try {
				// The file is truncated and rewritten from the entries in order. Rules that are
				// not SyslogdRule, or that have no string form, are dropped from the output.
				writer = new PrintWriter(new FileOutputStream(file));
				SyslogConfEntry entries[] = data.getEntries();
				for (int i = 0; i < entries.length; i++) {
					if (entries[i].isRule()) {
						// handle rule entries
						if (entries[i] instanceof SyslogdRule) {
							String line = ((SyslogdRule) entries[i]).getStringRepresentation();
							if (line != null) {
								writer.write(line + "\n");
							}
						}
					} else if (entries[i].isComment()) {
						writer.write(entries[i].getComment() + "\n");
					} else if (entries[i].isEmptyLine()) {
						writer.write("\n");
					}
				}
			} catch (IOException e) {
			} finally {
				if (writer != null) {
					try {
						writer.flush();
						writer.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return true;
	}

	/**
	 * @return the confFileLocation
	 */
	public FileLocationInfo getConfFileLocation() {
		return confFileLocation;
	}

	/**
	 * @param confFileLocation the confFileLocation to set
	 */
	public void setConfFileLocation(FileLocationInfo confFileLocation) {
		this.confFileLocation = confFileLocation;
	}

	/**
	 * @param args
	 */
	public static void main(String args[]) {
		System.out.println("start");
		FileLocationInfo info = new FileLocationInfo();
		info.setPath("C:\\temp");
		info.setFileNamePattern("syslog.conf");
		SyslogdConfiguration configuration = new SyslogdConfiguration();
		configuration.setConfLocation(info);
		configuration.load();
		System.out.println("end");
		System.exit(0);
	}

	/**
	 * @return the syslogdPidPath
	 */
	public String getSyslogdPidPath() {
		return syslogdPidPath;
	}

	/**
	 * @param syslogdPidPath the syslogdPidPath to set
	 */
	public void setSyslogdPidPath(String syslogdPidPath) {
		this.syslogdPidPath = syslogdPidPath;
	}

}
