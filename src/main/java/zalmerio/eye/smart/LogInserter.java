package zalmerio.eye.smart;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.smart.patternrec.PatternDetector;
import zalmerio.eye.smart.patternrec.PatternInput;
import zalmerio.eye.smart.patternrec.PatternOutput;
import zalmerio.eye.util.NamePattern;
import zalmerio.eye.util.WebUtil;

/**
 * This class inserts a new log (files)<br> Basically the constructor gets the path of the file (for example logs/app-01.log) several
 * properties are set: name, description name pattern etc<br> createLogBrowsing() creates the LogBrowsingManager.<br>
 */
public class LogInserter {

    protected static final Logger log = Logger.getLogger(LogInserter.class);

    /** number of lines the first match pattern will read */
    private int max = 200;

    /** module id */
    private String modId = "";

    /** log name */
    private String logName = "";

    /** optional log description */
    private String logDesc = "QuickLog";

    /** the log directory */
    private String logDir = "";

    /** log name pattern */
    private String logNamePat = "";

    /** the data pattern string: something like "{int}\t{float}\t{float}" "{string}" */
    private String logDataPat = "{string}";

    /** full path to the file */
    private String fullPath = "";

    /** the log time zone id */
    private String logTimeZone = "";

    public LogInserter() {
    }

    public LogInserter(String path) {
        fullPath = path;
        updatePaths(path);
    }

    /**
     * updates the directory, name pattern and log name from the full path.
     * @param fullPath String
     */
    void updatePaths(String fullPath) {

        // A null path leaves logDir, logNamePat and logName at their previous values.
        if (fullPath == null) {
            return;
        }
        /*
         * look for "/" or "\" (linux and DOS path separators)
         * so we will be able to split the file name from the directory
         */
        int index = fullPath.lastIndexOf("/");
        if (index < 0) {
            index = fullPath.lastIndexOf("\\");
        }

        // When neither separator is found index stays -1, so logDir becomes "" and the whole path
        // is taken as the name pattern.
        logDir = fullPath.substring(0, index + 1);

        logNamePat = fullPath.substring(index + 1, fullPath.length());

        NamePattern np = new NamePattern(logNamePat);

        // From here on logNamePat holds the expression built by NamePattern rather than the raw
        // file name.
        logNamePat = np.getRegExp();

        // The name keeps the pattern text with every "{string}" token removed, then special
        // characters are stripped by WebUtil.
        logName = logNamePat.replaceAll("\\{string\\}", "");
        logName = WebUtil.removeSpecialCharecter(logName);
    }

    /**
     * This method creates a LogBrowsingManager for the log through a SimpleLogBrowserBuilder.
     *
     * First we read up to the first 200 lines from the log and pass them to getFirstMatchPattern(),
     * whose first detected pattern is set as the pattern of the log.
     * @return LogBrowsingManager
     */
    public zalmerio.eye.LogBrowsingManager createLogBrowsing() {

        BufferedReader br = null;
        try {
            // The reader is closed in the finally block on every path, including the exception path below.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fullPath)));

            ArrayList list = new ArrayList();
            String line = null;
            int i = 0;

            // Checking i before readLine stops at max lines without consuming line max+1; a
            // shorter file simply ends the loop early.
            while (i < max && (line = br.readLine()) != null) {
                list.add(line);
                i++;
            }

            SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();

            //set the  log's parameters
            builder.setLogsDirectory(logDir);
            builder.setLogsFileNamePattern(logNamePat);
            builder.setLogDescription(logDesc);
            builder.setTimeZoneId(logTimeZone);
            builder.setName(logName);


            //attach the  log's pattern
            String pattern = getFirstMatchPattern(list.toArray());
            builder.addRecordPattern(pattern);

            /*
             * create the  log's name expression
             */
            NameExpression nexpr = new NameExpression();
            nexpr.setDirectory(logDir);

            // The name expression is built from logName, not logNamePat, so it depends on
            // updatePaths or setLogName having run first.
            nexpr.setZalmerioNamePatternsStr(logName);

            ArrayList l = new ArrayList();
            l.add(nexpr);
            builder.setNameExprList(l);


            // Every builder setter must run before updateBuilder, which turns them into the
            // manager read on the next line.
            builder.updateBuilder();


            LogBrowsingManager lbn = builder.getLogBrowserManager();

            lbn.setUsingProxy(false);

            return lbn;

        } catch (Exception e) {
            log.error("Failed to create log brosing manager", e);
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    log.error("Failed to close log file", e);
                }
            }
        }
    }

    /**
     * getFirstMatchPattern
     * @return String
     * @param logLines Object[]
     */
    protected String getFirstMatchPattern(Object[] logLines) {

        // An empty or null sample yields the catch-all "{string}" pattern instead of calling the
        // detector.
        if (logLines == null || logLines.length == 0) {
            return "{string}";
        }
        try {
            PatternInput input = new PatternInput(logLines);

            PatternDetector prec = new PatternDetector();

            PatternOutput out = prec.process(input);


            // A null output or an empty result list is treated like no detection at all.
            ArrayList pl = (out != null) ? (ArrayList) out.getResult() : null;

            if (pl == null || pl.size() < 1) {
                return "{string}";
            }

            // Only the first detected pattern is used; any others are ignored.
            return pl.get(0).toString().trim();

        } catch (Exception e) {
            log.error("Error creating pattern", e);
            return "{string}";
        }
    }

    /**
     * toString
     * @return String
     */
    @Override
    public String toString() {
        return "LogInserter";
    }

    /**
     * Returns the logTimeZone.
     * @return String
     */
    public String getLogTimeZone() {
        return logTimeZone;
    }

    /**
     * Sets the logTimeZone.
     * @param string The logTimeZone to set
     */
    public void setLogTimeZone(String string) {
        logTimeZone = string;
    }


    public String getLogDataPat() {
        return logDataPat;
    }

    public String getLogDesc() {
        return logDesc;
    }

    public String getLogDir() {
        return logDir;
    }

    public String getLogName() {
        return logName;
    }

    public String getLogNamePat() {
        return logNamePat;
    }

    public String getModId() {
        return modId;
    }

    public String getFullPath() {
        return fullPath;
    }

    /**
     * Sets the logDataPat.
     * @param string The logDataPat to set
     */
    public void setLogDataPat(String string) {
        logDataPat = string;
    }


    /**
     * Sets the logDesc.
     * @param string The logDesc to set
     */
    public void setLogDesc(String string) {
        logDesc = string;
    }

    /**
     * Sets the logDir.
     * @param string The logDir to set
     */
    public void setLogDir(String string) {
        logDir = string;
    }

    /**
     * Sets the logName.
     * @param string The logName to set
     */
    public void setLogName(String string) {
        logName = string;
    }

    /**
     * Sets the logNamePat.
     * @param string The logNamePat to set
     */
    public void setLogNamePat(String string) {
        logNamePat = string;
    }

    /**
     * Sets the modId.
     * @param string The modId to set
     */
    public void setModId(String string) {
        modId = string;
    }

    /**
     * Sets the fullPath.
     * @param string The fullPath to set
     */
    public void setFullPath(String string) {
        fullPath = string;
    }

}
