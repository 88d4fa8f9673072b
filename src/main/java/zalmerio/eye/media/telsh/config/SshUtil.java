/*
 * Builds shell command strings for reading, listing, measuring and managing files on a remote host
 * over SSH, from templates held in an SSH configuration. The constructor calls update, which looks
 * up the configuration for a query and copies each template and numeric setting into fields,
 * falling back to built-in defaults when a key or the whole configuration is absent. Each
 * construct method escapes its path through getAdjustedPath, picks a template by file suffix where
 * plain, tar and gzip files differ, and substitutes bracketed placeholders such as [PATH], [FILE]
 * and [OPTIONS]. The typed property getters expose the same configuration to callers, returning a
 * default or sentinel when none was found.
 */
package zalmerio.eye.media.telsh.config;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.ZalmerioUtil;

public class SshUtil {

    static Logger log = Logger.getLogger(ClassResourceManager.class);

    public static final String ZALMERIO_TEMP_FILE_NAME = "ZALMERIO_TEMP";

    /**
     * Null when the lookup in update found nothing; update and every property getter then fall
     * back to defaults or sentinels.
     */
    protected SshConfiguration sshConfiguration;

    /**
     * Templates below hold placeholders in square brackets that the construct methods replace; the
     * shared less options fill [OPTIONS] wherever it appears in the less templates.
     */
    protected String lessCommand;

    protected String lessCommandOptions;

    protected String tarLessCommand;

    protected String tarInnerGzipLessCommand;

    protected String tarGzipLessCommand;

    protected String tarGzipInnerGzipLessCommand;

    protected String gzipLessCommand;

    protected String lsCommand;

    /**
     * Used instead of lsCommand when a name pattern is listed; the default adds -d so matching
     * directories are shown as entries rather than expanded.
     */
    protected String lsCommandNamePattern;

    protected String tarLsCommand;

    protected String tarGzipLsCommand;

    protected String filePermissionsCommand;

    protected String headCommand;

    protected String gzipLengthCommand;

    protected String tarLengthCommand;

    protected String tarGzipLengthCommand;

    protected String tarInnerGzipLengthCommand;

    protected String tarGzipInnerGzipLengthCommand;

    protected String mkDirCommand;

    protected String createFileCommand;

    protected String deleteFileCommand;

    protected String moveCommand;

    protected String fileTypeCommand;

    protected String dateCommand;

    protected int numOfMediasToKeepAlive;

    /**
     * Read from configuration with defaults of 20 retries and 250 between them; this class only
     * stores them and hands them out through the getters.
     */
    protected int getSessionRetries;

    protected long getSessionRetrySleepInterval;

    public SshUtil(SshConfigurationQuery sshConfigurationQuery) {
        super();
        update(sshConfigurationQuery);
    }

    /**
     * Reassigns every field from the configuration matching the query, so calling it again with
     * another query replaces all templates and settings. A failed lookup is logged, not thrown;
     * the fields then take the defaults given here because getProperty returns the default when
     * sshConfiguration is null.
     */
    public void update(SshConfigurationQuery sshConfigurationQuery) {
        sshConfiguration = SshConfigurationManager.getInstance().getSshConfiguration(sshConfigurationQuery);
        if (sshConfiguration == null) {
            log.error("Failed to get ssh configuration, query is: " + sshConfigurationQuery);
        }

        lessCommand = getProperty("lessCommand", "less [OPTIONS] [PATH]");

        lessCommandOptions = getProperty("lessCommandOptions",
                                         "-n -U -f -Ps%bt-%bB -~");

        tarLessCommand = getProperty("tarLessCommand",
                                     "tar xfO [PATH] [FILE] | less [OPTIONS]");

        tarInnerGzipLessCommand = getProperty("tarInnerGzipLessCommand",
                                              "tar xfO [PATH] [FILE] | gunzip -c | less [OPTIONS]");

        tarGzipLessCommand = getProperty("tarGzipLessCommand",
                                         "tar zxfO [PATH] [FILE] | less [OPTIONS]");

        tarGzipInnerGzipLessCommand = getProperty("tarGzipInnerGzipLessCommand",
                                                  "tar zxfO [PATH] [FILE] | gunzip -c | less [OPTIONS]");

        gzipLessCommand = getProperty("gzipLessCommand",
                                      "gunzip -c [PATH] | less [OPTIONS]");

        lsCommand = getProperty("lsCommand", "ls -ltA --color=never [PATH]");

        lsCommandNamePattern = getProperty("lsCommandNamePattern",
                                           "ls -ltAd --color=never [PATH]");

        tarLsCommand = getProperty("tarLsCommand", "tar tvf [PATH]");

        tarGzipLsCommand = getProperty("tarGzipLsCommand",
                                       "tar ztvf [PATH]");

        filePermissionsCommand = getProperty("filePermissionsCommand",
                                             "head -1 [PATH]");

        headCommand = getProperty("headCommand",
                                  "head -[NUM_OF_LINES] [PATH]");

        gzipLengthCommand = getProperty("gzipLengthCommand",
                                        "gzip -l [PATH]");

        tarLengthCommand = getProperty("tarLengthCommand",
                                       "tar xfO [PATH] | wc -c");

        tarGzipLengthCommand = getProperty("tarGzipLengthCommand",
                                           "tar zxfO [PATH] | wc -c");

        tarInnerGzipLengthCommand = getProperty("tarInnerGzipLengthCommand",
                                                "tar xfO [PATH] [FILE] | gunzip -c | wc -c");

        tarGzipInnerGzipLengthCommand = getProperty("tarGzipInnerGzipLengthCommand",
                                                    "tar zxfO [PATH] [FILE] | gunzip -c | wc -c");

        // The configuration key is spelled mkdirCommand, with a lowercase d, unlike the field
        // name.
        mkDirCommand = getProperty("mkdirCommand", "mkdir [PATH]");

        createFileCommand = getProperty("createFileCommand",
                                        "echo [TEXT] >> [FILE]");

        deleteFileCommand = getProperty("deleteFileCommand", "rm -f [FILE]");

        moveCommand = getProperty("moveCommand",
                                  "mv [SOURCE_FILE] [TARGET_FILE]");

        fileTypeCommand = getProperty("fileTypeCommand", "file [PATH]");

        numOfMediasToKeepAlive = getPropertyAsInt("numOfMediasToKeepAlive", 1);

        getSessionRetries = getPropertyAsInt("getSessionRetries", 20);

        getSessionRetrySleepInterval = getPropertyAsLong("getSessionRetrySleepInterval",
                                                         250);

        dateCommand = getProperty("dateCommand", "date");
    }

    /**
     * Without a default this returns null when no configuration was found; the numeric variants
     * below return -1 and the boolean variant false in that case, so a sentinel cannot be told
     * apart from a configured -1 or false.
     */
    public String getProperty(String key) {

        if (sshConfiguration == null) {
            return null;
        }

        return sshConfiguration.getProperty(key);
    }

    /**
     * With a configuration present, handling of a missing key is left to SshConfiguration; the
     * default is used here only when the whole configuration is missing.
     */
    public String getProperty(String key, String defaultValue) {

        if (sshConfiguration == null) {
            return defaultValue;
        }

        return sshConfiguration.getProperty(key, defaultValue);
    }

    public int getPropertyAsInt(String key) {

        if (sshConfiguration == null) {
            return -1;
        }

        return sshConfiguration.getPropertyAsInt(key);
    }

    public int getPropertyAsInt(String key, int defaultValue) {

        if (sshConfiguration == null) {
            return defaultValue;
        }

        return sshConfiguration.getPropertyAsInt(key, defaultValue);
    }

    public long getPropertyAsLong(String key) {

        if (sshConfiguration == null) {
            return -1;
        }

        return sshConfiguration.getPropertyAsLong(key);

    }

    public long getPropertyAsLong(String key, long defaultValue) {

        if (sshConfiguration == null) {
            return defaultValue;
        }

        return sshConfiguration.getPropertyAsLong(key, defaultValue);

    }

    public double getPropertyAsDouble(String key) {

        if (sshConfiguration == null) {
            return -1;
        }

        return sshConfiguration.getPropertyAsDouble(key);
    }

    public double getPropertyAsDouble(String key, double defaultValue) {

        if (sshConfiguration == null) {
            return defaultValue;
        }

        return sshConfiguration.getPropertyAsDouble(key, defaultValue);
    }

    public boolean getPropertyAsBoolean(String key) {

        if (sshConfiguration == null) {
            return false;
        }

        return sshConfiguration.getPropertyAsBoolean(key);
    }

    public boolean getPropertyAsBoolean(String key, boolean defaultValue) {

        if (sshConfiguration == null) {
            return defaultValue;
        }

        return sshConfiguration.getPropertyAsBoolean(key, defaultValue);
    }

    /**
     * Chooses one of six less templates: tar paths split into archive and entry, then pick by
     * whether the archive is gzipped and whether the entry ends in .gz; plain gzip files go
     * through gunzip; anything else uses lessCommand. Example: logs/a.tar.gz?b.log.gz is tar, gzip
     * and inner gzip, so the default gives tar zxfO logs/a.tar.gz b.log.gz | gunzip -c | less
     * followed by the options.
     */
    public String constructLessCommand(String path, int lessVersion,
                                       boolean calculateLineNumbers, boolean doEchoEndLessCommand) {

        String command = "";

        // Escaping happens before the split at '?', which is not in the escaped set and so still
        // marks the entry.
        path = getAdjustedPath(path);

        if (isTar(path)) {

            // a tar path may name an inner entry after '?', e.g. archive.tar?entry
            String tarPath = path;
            String file = "";

            String innerTarName = null;

            int index = tarPath.indexOf("?");

            if (index > -1) {
                tarPath = path.substring(0, index);
                file = path.substring(index + 1);
                // innerTarName stays null without '?', so a whole-archive read uses a template
                // without gunzip.
                innerTarName = path.substring(index + 1);
            }

            if (isGzip(path)) {

                if (innerTarName != null && isInnerGzip(innerTarName)) {

                    command = tarGzipInnerGzipLessCommand;
                } else {

                    command = tarGzipLessCommand;
                }
            } else {

                if (innerTarName != null && isInnerGzip(innerTarName)) {

                    command = tarInnerGzipLessCommand;
                } else {

                    command = tarLessCommand;
                }
            }

            // [PATH] receives only the archive part and [FILE] the entry, so the '?' itself never
            // appears in the command.
            command = ZalmerioUtil.replaceAll(command, "[PATH]", tarPath);
            command = ZalmerioUtil.replaceAll(command, "[FILE]", file);
            command = ZalmerioUtil.replaceAll(command, "[OPTIONS]",
                                            lessCommandOptions);
        } else if (isGzip(path)) {

            command = gzipLessCommand;

            command = ZalmerioUtil.replaceAll(command, "[PATH]", path);
            command = ZalmerioUtil.replaceAll(command, "[OPTIONS]",
                                            lessCommandOptions);
        } else {

            command = lessCommand;

            command = ZalmerioUtil.replaceAll(command, "[PATH]", path);
            command = ZalmerioUtil.replaceAll(command, "[OPTIONS]",
                                            lessCommandOptions);
        }

        if (doEchoEndLessCommand) {
            // The semicolon runs the echo after less exits whatever its status, leaving a fixed
            // marker line at the end of the output.
            command += " ; echo endLessCommand";
        }

        return command;
    }

    public String constructLsCommand(String path) {

        return constructLsCommand(path, false);
    }

    /**
     * Glob characters such as * and ? are not escaped by getAdjustedPath, so a name pattern in the
     * path can still expand on the remote shell.
     */
    public String constructLsCommand(String path,
                                     boolean useNamePatternInLsCommand) {

        path = getAdjustedPath(path);

        String command = lsCommand;

        if (useNamePatternInLsCommand) {
            command = lsCommandNamePattern;
        }

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        return command;
    }

    /**
     * The .gz and .tgz suffix test selects the z variant; the path is substituted whole, with no
     * '?' split.
     */
    public String constructTarLsCommand(String path) {

        path = getAdjustedPath(path);

        String tarCommand = "";

        if (isGzip(path)) {

            tarCommand = tarGzipLsCommand;
        } else {

            tarCommand = tarLsCommand;
        }

        String command = tarCommand;

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        return command;
    }

    public String constructFilePermissionsCommand(String path) {

        path = getAdjustedPath(path);

        String command = filePermissionsCommand;

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        return command;
    }

    public String constructReadHeadCommand(String path, int numOfLines) {

        path = getAdjustedPath(path);

        String command = headCommand;

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        // numOfLines is formatted as a plain decimal, e.g. 25 gives head -25 with the default
        // template.
        command = ZalmerioUtil.replaceAll(command, "[NUM_OF_LINES]",
                                        Integer.toString(numOfLines));

        return command;
    }

    public String constructGzipLengthCommand(String path) {

        path = getAdjustedPath(path);

        String command = gzipLengthCommand;

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        return command;
    }

    public String constructTarLengthCommand(String path) {

        path = getAdjustedPath(path);

        String command = tarLengthCommand;

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        return command;
    }

    public String constructTarGzipLengthCommand(String path) {

        path = getAdjustedPath(path);

        String command = tarGzipLengthCommand;

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        return command;
    }

    /**
     * Both branches use an inner-gzip template; the outer gzip test only chooses between tar zxfO
     * and tar xfO. Example: a.tar?b.gz gives tar xfO a.tar b.gz | gunzip -c | wc -c. Without '?',
     * [FILE] becomes empty and the whole archive stream goes through gunzip.
     */
    public String constructInnerGzipLengthCommand(String path) {

        path = getAdjustedPath(path);

        String command = "";

        String tarPath = path;
        String file = "";

        int index = tarPath.indexOf("?");

        if (index > -1) {
            tarPath = path.substring(0, index);
            file = path.substring(index + 1);
            path = path.substring(0, index);
        }

        if (isGzip(path)) {

            command = tarGzipInnerGzipLengthCommand;
        } else {

            command = tarInnerGzipLengthCommand;
        }

        command = ZalmerioUtil.replaceAll(command, "[PATH]", tarPath);
        command = ZalmerioUtil.replaceAll(command, "[FILE]", file);

        return command;
    }

    /**
     * Looks only at the part before '?', so the archive's own compression decides, and the test
     * ignores case, e.g. LOGS.TGZ?x counts as gzip while a.tar?x.gz does not.
     */
    public boolean isGzip(String path) {

        final String GZIP = ".gz";
        final String TAR_GZ = ".tgz";

        int index = path.indexOf("?");

        if (index > -1) {
            path = path.substring(0, index);
        }

        return (path.toLowerCase().endsWith(GZIP) || path.toLowerCase().endsWith(TAR_GZ));
    }

    /**
     * Takes an entry name rather than a full path and compares case-sensitively with no '?'
     * handling, e.g. x.gz gives true and X.GZ gives false.
     */
    public boolean isInnerGzip(String path) {

        return path.endsWith(".gz");
    }

    /**
     * .tar.gz is listed separately because a name ending in .tar.gz does not end in .tar; the part
     * after '?' is ignored.
     */
    public boolean isTar(String path) {

        final String TAR = ".tar";
        final String TAR_GZIP = ".tar.gz";
        final String TAR_GZ = ".tgz";

        int index = path.indexOf("?");

        if (index > -1) {
            path = path.substring(0, index);
        }

        return (path.toLowerCase().endsWith(TAR) || path.toLowerCase().endsWith(TAR_GZIP) || path.toLowerCase().endsWith(TAR_GZ));
    }

    public String constructMkDirCommand(String path) {

        path = getAdjustedPath(path);

        String command = mkDirCommand;

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        return command;
    }

    /**
     * Builds a fresh temp name from the current millisecond time, in the same form
     * getZalmerioTempFileName returns.
     */
    public String constructCreateFileCommand(String path) {

        String tmpFileName = "ZALMERIO_TEMP_" + System.currentTimeMillis();

        return constructCreateFileCommand(path, tmpFileName);
    }

    /**
     * The echoed text is a second millisecond reading made only of digits, so it is not escaped;
     * >> appends, so an existing file of that name grows rather than being replaced. Example:
     * /var/tmp with ZALMERIO_TEMP_42 gives echo followed by the millis, then >>
     * /var/tmp/ZALMERIO_TEMP_42.
     */
    public String constructCreateFileCommand(String path, String tmpFileName) {

        String command = createFileCommand;

        command = ZalmerioUtil.replaceAll(command, "[TEXT]",
                                        String.valueOf(System.currentTimeMillis()));

        // The slash is added only when missing, so dir and dir/ yield the same file path; joining
        // comes before escaping, so the temp name is escaped along with the directory.
        path = path + (path.endsWith("/") ? "" : "/") + tmpFileName;

        path = getAdjustedPath(path);

        command = ZalmerioUtil.replaceAll(command, "[FILE]", path);

        return command;
    }

    /**
     * Each call returns a new name, so a caller that needs the same name later must keep the
     * returned value.
     */
    public String getZalmerioTempFileName() {

        return "ZALMERIO_TEMP_" + System.currentTimeMillis();
    }

    public String constructDeleteFileCommand(String path) {

        path = getAdjustedPath(path);

        String command = deleteFileCommand;

        command = ZalmerioUtil.replaceAll(command, "[FILE]", path);

        return command;
    }

    public String constructFileTypeCommand(String path) {

        path = getAdjustedPath(path);

        String command = fileTypeCommand;

        command = ZalmerioUtil.replaceAll(command, "[PATH]", path);

        return command;
    }

    /**
     * No placeholders are substituted; the configured date command is returned as loaded.
     */
    public String constructDateCommand() {

        return dateCommand;
    }

    public String constructMoveCommand(String fromPath, String toPath) {

        // Both paths are escaped independently before substitution, so either may hold spaces or
        // shell metacharacters.
        fromPath = getAdjustedPath(fromPath);
        toPath = getAdjustedPath(toPath);

        String command = moveCommand;

        command = ZalmerioUtil.replaceAll(command, "[SOURCE_FILE]", fromPath);

        command = ZalmerioUtil.replaceAll(command, "[TARGET_FILE]", toPath);

        return command;
    }

    /**
     * Returns the value loaded by the last update, 1 when not configured.
     */
    public int getNumOfMediasToKeepAlive() {
        return numOfMediasToKeepAlive;
    }

    public int getGetSessionRetries() {
        return getSessionRetries;
    }

    public long getGetSessionRetrySleepInterval() {
        return getSessionRetrySleepInterval;
    }

    // escapes shell metacharacters and spaces for the shell; XPLG_SPACE stands for a literal, unescaped space
    private String getAdjustedPath(String path) {

        // Null is returned unchanged, leaving it to the caller's placeholder substitution.
        if (path == null) {
            return null;
        }

        StringBuilder escaped = new StringBuilder(path.length() + 16);
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Each listed character, the backslash included, gets one preceding backslash, e.g.
            // a;b becomes a\;b and a\b becomes a\\b.
            if ("\\;&|$`()<>'\"\n\r".indexOf(c) > -1) {
                escaped.append('\\');
            }
            escaped.append(c);
        }

        String result = escaped.toString();

        // Spaces are escaped after the loop so the backslash added here is not doubled; doing it
        // first would turn each space into an escaped backslash followed by a bare space. Example:
        // my file;x becomes my\ file\;x.
        result = ZalmerioUtil.replaceAll(result, " ", "\\ ");
        // Running this last keeps the substituted space unescaped, since the space pass above has
        // already run.
        result = ZalmerioUtil.replaceAll(result, "XPLG_SPACE", " ");

        return result;
    }

    /**
     * Builds a utility for one host and prints three raw properties, which come out as null or -1
     * when no configuration matches.
     */
    public static void main(String[] args) {

        SshConfigurationQuery query = new SshConfigurationQuery();
        query.setHost("testhost.example");

        SshUtil sshUtil = new SshUtil(query);
        System.out.println(sshUtil.getProperty("terminalType"));
        System.out.println(sshUtil.getPropertyAsInt("blockSize"));
        System.out.println(sshUtil.getProperty("lessVersionCommand"));
    }
}
