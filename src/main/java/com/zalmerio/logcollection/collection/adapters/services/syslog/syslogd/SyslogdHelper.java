/*
 * Discovers how syslogd runs on a host and turns web form input into syslogd rules.
 * getSyslogConfiguration runs a process listing at the location and takes the syslogd command line
 * and its -f configuration path. getConfigurationData then cats that file, and getSyslogConfEntry
 * parses each line into an entry. createRule combines createSelector and createLogToFileAction,
 * which read request parameters sharing one optional suffix and give up once the ErrorModel
 * already holds errors. The start, stop and restart methods run commands from a
 * SyslogConfiguration, filling a [SYSLOG_PID] placeholder from getSyslogdPid when it is a
 * SyslogdConfiguration.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Syslog;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;
import com.zalmerio.logcollection.util.Executable;
import com.zalmerio.logcollection.util.ExecutionResult;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.ZalmerioUtil;

@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class SyslogdHelper {
    // Used as the configuration path when the running syslogd command line has no -f option.
    public static final String DEFAULT_SYSLOG_CONF_FILE = "/etc/syslog.conf";

    // The result's type is always syslogd. The run command is set only when a syslogd process line
    // is found, and the location and parsed data only when a path was determined.
    public static ServiceConfiguration getSyslogConfiguration(FileLocationInfo location) {

        ServiceConfiguration conf = new ServiceConfiguration();
        conf.setType("syslogd");

        Executable exec = new Executable();
        exec.setLocation(location);
        // The grep process itself shows up in this listing, so lines containing grep are skipped
        // below.
        String command = "ps -ef | grep syslogd";
        exec.setExePath(command);
        ExecutionResult result = exec.run();
        if(result != null) {
            String confPath = null;
            String runCommand = null;
            List list = result.getOutput();
            if(list != null) {
                for (int i=0; i<list.size(); i++) {
                    String line = (String)list.get(i);
                    if(line != null) {
                        // Each output element may hold several lines and every line is examined,
                        // so when more than one syslogd line matches, the last one wins for
                        // runCommand and for confPath.
                        String lines[] = line.split("\\n");
                        for (int j=0; j<lines.length; j++) {
                            line = lines[j];
                            int index = -1;
                            if(line.indexOf("grep") == -1 && (index = line.indexOf("syslogd")) != -1) {
                                // Cuts the line to start at syslogd, dropping the ps columns
                                // before it.
                                line = line.substring(index);
                                runCommand = line;

                                // Only the first -f in the command is considered, and the path is
                                // expected after a single space following it.
                                index = line.indexOf("-f");

                                if(index == -1)
                                    confPath = DEFAULT_SYSLOG_CONF_FILE;
                                else {
                                    int indexStart = -1, indexEnd = -1;

                                    // The path starts three characters after the -f index,
                                    // skipping -f and one space, and a -f too close to the end
                                    // leaves confPath unset. Example: in syslogd -m 0 -f
                                    // /etc/my.conf -r, -f is at 13, the path starts at 16 and ends
                                    // at the space at 28, giving /etc/my.conf.
                                    if(index < line.length() - 3) {
                                        indexStart = index + 3;
                                        String s = line.substring(indexStart);
                                        // A quoted path is cut at the next matching quote
                                        // character; with no closing quote, confPath keeps its
                                        // previous value.
                                        if(s.startsWith("'")) {
                                            indexEnd = line.indexOf("'", indexStart + 1);
                                            if(indexEnd != -1) {
                                                confPath = line.substring(indexStart, indexEnd);
                                            }
                                        } else if(s.startsWith("\"")) {
                                            indexEnd = line.indexOf("\"", indexStart + 1);
                                            if(indexEnd != -1) {
                                                confPath = line.substring(indexStart, indexEnd);
                                            }
                                        } else {
                                            // An unquoted path ends at the next space, or at the
                                            // end of the line when none follows.
                                            indexEnd = line.indexOf(" ", indexStart + 1);
                                            if(indexEnd != -1) {
                                                confPath = line.substring(indexStart, indexEnd);
                                            } else {
                                                confPath = line.substring(indexStart);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            conf.setRunCommand(runCommand);
            if(confPath != null) {
                // The clone is pointed at the parsed configuration path and initialised before
                // getConfigurationData reads its path and file name.
                FileLocationInfo confLocation = (FileLocationInfo)location.clone();
                confLocation.setPath(confPath);
                confLocation.init();
                SyslogConfData data = getConfigurationData(confLocation);

                conf.setConfLocation(confLocation);
                conf.setConfData(data);
            }
        }

        return conf;
    }

    // Reads the file named by getPath() plus getFileName() with cat at that location. Returns one
    // entry per line that getSyslogConfEntry accepts, in file order; no output yields an empty
    // SyslogConfData.
    public static SyslogConfData getConfigurationData(FileLocationInfo info) {

        SyslogConfData confData = new SyslogConfData();
        String dir = info.getPath();
        String fileName = info.getFileName();

        Executable exec = new Executable();
        exec.setLocation(info);
        // The path is single-quoted so that spaces or shell characters in it reach cat as one
        // argument.
        String command = "cat " + shellQuote(dir + fileName);
        exec.setExePath(command);
        ExecutionResult result = exec.run();
        if(result != null) {
            List list = result.getOutput();
            if(list != null) {
                for (int i=0; i<list.size(); i++) {
                    String line = (String)list.get(i);
                    String lines[] = line.split("\\n");
                    for (int j=0; j<lines.length; j++) {
                        line = lines[j];
                        SyslogConfEntry entry = getSyslogConfEntry(line);
                        if(entry != null)
                            confData.addEntry(entry);
                    }
                }
            }
        }
        return confData;
    }

    // Wraps value in single quotes and rewrites each embedded quote as '\'' to close the quoting,
    // emit an escaped quote and reopen; for example a'b becomes 'a'\''b'.
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // Classifies one configuration line. Blank lines get entry type 1, and lines whose first
    // non-space character is # get type 2 with the raw line kept as the comment. Other lines get
    // type 3 only if they have at least two whitespace-separated parts; anything else, including a
    // null line, returns null.
    protected static SyslogConfEntry getSyslogConfEntry(String line) {
        SyslogConfEntry entry = null;

        if(line != null) {
            if(line.trim().length() == 0)
                entry = new SyslogConfEntry(1);
            else if(line.trim().startsWith("#")) {
                entry = new SyslogConfEntry(2);
                entry.setComment(line);
            } else {
                // The first token becomes the selector, and everything after the following
                // whitespace, minus trailing whitespace, becomes the action. Example: '  *.err
                // /var/log/errors ' gives selector *.err and action /var/log/errors; a
                // single-token line does not match.
                Pattern p = Pattern.compile("\\s*(\\S+)(\\s+)(\\S.*?)\\s*");
                Matcher m = p.matcher(line);
                if(m.matches()) {
                    entry = new SyslogConfEntry(3);
                    entry.setSelector(m.group(1));
                    entry.setAction(m.group(3));
                }
            }
        }
        return entry;
    }

    // Looks up the syslogd configuration on the host reached over SSH with the given account.
    public static ServiceConfiguration getConf(Account acc) {
        SSHLocationInfo info = new SSHLocationInfo();
        info.setAccount(acc);
        return getSyslogConfiguration(info);
    }

    // Both builders return null when errModel already holds errors, so errors recorded before this
    // call make it return null.
    public static SyslogdRule createRule(Syslog syslog, HttpServletRequest request, ErrorModel errModel) {
        String suffix = request.getParameter("suffix");
        if(suffix == null)
            suffix = "";

        SyslogdRule rule = new SyslogdRule(SyslogConfEntry.RULE);
        SyslogSelector selector = createSelector(request, errModel);
        SyslogAction action = createLogToFileAction(request, errModel);
        if(selector == null || action == null)
            return null;
        rule.addSelector(selector);
        rule.addAction(action);
        // The entry's plain selector and action strings are copied from the single selector and
        // action added above.
        rule.setSelector(selector.getValue());
        rule.setAction(action.getValue());
        return rule;
    }

    public static SyslogdAction createLogToFileAction(HttpServletRequest request, ErrorModel errModel) {
        String suffix = request.getParameter("suffix");
        if(suffix == null)
            suffix = "";
        String prefix = request.getParameter("prefix");
        if(prefix == null)
            prefix = "";

        // The field name carries the suffix, so with suffix _2 the path is read from
        // logFilePath_2; a missing parameter constructs the action with null.
        String logFilePath = request.getParameter("logFilePath" + suffix);

        if(errModel.getErrorCount() != 0)
            return null;

        return new SyslogdAction(logFilePath);
    }

    // Builds an editable selector from checkbox-style parameters named facilityIndex-priorityIndex
    // followed by the suffix, indexing the configured facilities and ordered priorities.
    public static SyslogdSelector createSelector(HttpServletRequest request, ErrorModel errModel) {
        String suffix = request.getParameter("suffix");
        if(suffix == null)
            suffix = "";
        String prefix = request.getParameter("prefix");
        if(prefix == null)
            prefix = "";

        if(errModel.getErrorCount() != 0)
            return null;

        SyslogdSelector selector = new SyslogdSelector();
        selector.setEditable(true);

        Facility[] facilities = SyslogConfigurationManager.getInstance().getSyslogProperties().getFacilities();
        Priority[] priorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
        for (int i=0; i<facilities.length; i++) {
            for (int j=0; j<priorities.length; j++) {
                // Example: with suffix _2, parameter 3-1_2 set to true adds facilities[3] at
                // priorities[1]; any other value, or no parameter, adds nothing.
                String v = request.getParameter(i + "-" + j + suffix);
                if(v != null && v.equals("true"))
                    selector.add(facilities[i], priorities[j]);
            }
        }

        // Because the selector is editable, this stores the string computed from the chosen pairs,
        // which then serves as its key and value.
        selector.setSelector(selector.getStringRepresentation());
        return selector;
    }

    // Runs the restart command through ExeTask with no exec location set, unlike start and stop; a
    // null or empty command does nothing.
    public static void restartSyslogd(SyslogConfiguration syslogConf) {
        String restartCmd = syslogConf.getRestartCommand();
        String syslogPid = null;

        // first try to replace [SYSLOG_PID]
        if(syslogConf instanceof SyslogdConfiguration && restartCmd != null && restartCmd.indexOf("[SYSLOG_PID]") != -1) {
            syslogPid = getSyslogdPid((SyslogdConfiguration)syslogConf);
            // If no pid is found, the placeholder stays in the command, which still runs.
            if(syslogPid != null) {
                restartCmd = ZalmerioUtil.replaceAll(restartCmd, "[SYSLOG_PID]", syslogPid);
            }
        }

        if(restartCmd != null && restartCmd.length() > 0) {

            ExeTask task = new ExeTask(true);
            task.setExePath(restartCmd);
            task.executeExe();
        }
    }

    // Runs the run command at the exec location; a null or empty command does nothing, and the
    // result is discarded.
    public static void startSyslogd(SyslogConfiguration syslogConf) {
        LocationInfo execLocation = syslogConf.getExecLocation();
        String command = syslogConf.getRunCommand();
        if(command != null && command.length() > 0) {

            Executable exec = new Executable();
            exec.setLocation(execLocation);
            exec.setExePath(command);
            exec.run();
        }
    }

    // Substitutes the pid as restartSyslogd does, but runs the command through Executable at the
    // configuration's exec location.
    public static void stopSyslogd(SyslogConfiguration syslogConf) {
        LocationInfo execLocation = syslogConf.getExecLocation();
        String stopCmd = syslogConf.getStopCommand();
        String syslogPid = null;

        // first try to replace [SYSLOG_PID]
        if(syslogConf instanceof SyslogdConfiguration && stopCmd != null && stopCmd.indexOf("[SYSLOG_PID]") != -1) {
            syslogPid = getSyslogdPid((SyslogdConfiguration)syslogConf);
            if(syslogPid != null) {
                stopCmd = ZalmerioUtil.replaceAll(stopCmd, "[SYSLOG_PID]", syslogPid);
            }
        }

        if(stopCmd != null && stopCmd.length() > 0) {

            Executable exec = new Executable();
            exec.setLocation(execLocation);
            exec.setExePath(stopCmd);
            exec.run();
        }
    }

    // Returns the first non-empty line of the first readable file among the semicolon-separated
    // pid paths, or null. Paths are checked with java.io.File, so they are read on the machine
    // running this code, not at the exec location.
    public static String getSyslogdPid(SyslogdConfiguration syslogConf) {
        String syslogdPidPath = syslogConf.getSyslogdPidPath();
        if (syslogdPidPath != null) {
            String[] pidPaths = syslogdPidPath.split(";");
            for (int i=0; i<pidPaths.length; i++) {
                File file = new File(pidPaths[i]);
                if (file.exists()) {
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                        String line;
                        // Empty lines are skipped, so a file with only empty lines falls through
                        // to the next path.
                        while ((line = br.readLine()) != null) {
                            if (line.length() > 0)
                                return line;
                        }
                    } catch (IOException e) {
                        // A read failure is printed and the next path is tried.
                        e.printStackTrace();
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // Fetches one account from the address book, runs getConf for it and exits the JVM.
    public static void main(String[] args) {
        Account acc = AddressBook.getInstance().getAccountById("1213687907288");
        getConf(acc);
        System.exit(0);
    }
}
