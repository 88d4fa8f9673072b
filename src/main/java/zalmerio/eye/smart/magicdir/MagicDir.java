/*
 * Turns a directory of log files into a module of log browsers. getNamePatterns lists the
 * directory's files through the filter's extension rule and groups them into name patterns, each
 * mapped to one file name. run walks those entries and skips files that the filter's name
 * expressions rule out, and also patterns that a log in the module already uses. For each
 * remaining entry it configures a LogInserter and registers the resulting LogBrowsingManager with
 * the module whose id is in moduleId. getConfiguration and setConfiguration write and read the
 * same XML attributes, sub-directory ids and nested filter element.
 */
package zalmerio.eye.smart.magicdir;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.smart.LogInserter;
import zalmerio.eye.util.XMLUtil;

public class MagicDir extends ZalmerioNode {

    private static final long serialVersionUID = 2105049631099241030L;
    public static final String MAGIC_DIR_TAG = "MagicDir";
    public static final String SUB_MAGIC_DIRS_TAG = "SubMagicDir";
    private static final String MAGIC_DIR_FILTER_TAG = "MagicDirFilter";
    public static final String DIRECTORY_ATT = "directory";
    public static final String FILTER_ATT = "filter";
    public static final String RECURSE_DIR_ATT = "recurse";
    public static final String OWNER_ATT = "owner";
    public static final String PARENT_MAGIC_DIR_ID_ATT = "parentMagicDirID";
    public static final String PARENT_MODULE_ID_ATT = "parentModuleID";
    public static final String MODULE_ID_ATT = "moduleID";
    public static final String LOG_TYPE = "Log";
    private String directory = "";
    private boolean recurseDirs = false;
    private String owner = "";
    private String parentModuleId = "";
    private String moduleId = "";
    private String parentMagicDirId = "";
    /**
     * Ids of sub-magic-dirs, kept as Strings; written out as SubMagicDir children and appended to,
     * not replaced, by setConfiguration.
     */
    private ArrayList members = new ArrayList();
    private MagicDirFilter filter = new MagicDirFilter();
    /**
     * Put between directory and file name when run builds a log's full path; getSubMagicDirs picks
     * its own separator instead.
     */
    private static String sep = "/";

    public String getTagName() {
        return MAGIC_DIR_TAG;
    }

    public ModuleMemberPermissions getParentPermissions() {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the base member attributes through updateBasicMemberConfiguration, then this node's
     * attributes, one SubMagicDir child per member id, and the filter element last;
     * setConfiguration reads the same names back.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(MAGIC_DIR_TAG);
        updateBasicMemberConfiguration(doc, elem);
        elem.setAttribute(DIRECTORY_ATT, getDirectory());
        elem.setAttribute(RECURSE_DIR_ATT, String.valueOf(isRecurseDirs()));
        elem.setAttribute(OWNER_ATT, getOwner());
        elem.setAttribute(PARENT_MODULE_ID_ATT, parentModuleId);
        elem.setAttribute(MODULE_ID_ATT, moduleId);
        elem.setAttribute(PARENT_MAGIC_DIR_ID_ATT, parentMagicDirId);
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                Element member = doc.createElement(SUB_MAGIC_DIRS_TAG);
                // Every entry must be a String id, otherwise this cast throws ClassCastException.
                member.setAttribute("id", (String) members.get(i));
                elem.appendChild(member);
            }
        }
        Element filterElement = filter.getConfiguration(doc);
        elem.appendChild(filterElement);
        return elem;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setDirectory(elem.getAttribute(DIRECTORY_ATT));
        // Only the exact string "true" turns recursion on; DOM getAttribute gives an empty string
        // for a missing attribute, which yields false.
        setRecurseDirs(elem.getAttribute(RECURSE_DIR_ATT).equals("true"));
        setOwner(elem.getAttribute(OWNER_ATT));
        setParentModuleId(elem.getAttribute(PARENT_MODULE_ID_ATT));
        setModuleId(elem.getAttribute(MODULE_ID_ATT));
        setParentMagicDirId(elem.getAttribute(PARENT_MAGIC_DIR_ID_ATT));
        List list = XMLUtil.getChildsElementsByTagName(elem, SUB_MAGIC_DIRS_TAG);
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            // Ids are added to whatever members already holds, so calling setConfiguration twice
            // on one object lists each id twice.
            members.add(e.getAttribute("id"));
        }
        // getElementsByTagName searches all descendants in document order, and only the first
        // MagicDirFilter element it finds is applied.
        NodeList nList = elem.getElementsByTagName(MAGIC_DIR_FILTER_TAG);
        if (nList != null) {
            Element filterElement = (Element) nList.item(0);
            filter.setConfiguration(filterElement);
        }
    }

    /**
     * Builds a module named, owned and described like this node, adds it under the module with
     * parentModuleId and stores the returned id in moduleId; on any exception it prints to
     * standard error and leaves moduleId unchanged.
     */
    protected void createModule() {

        SiteManagment mgmt = SiteManagment.getInstance();
        SiteAdministrator admin = SiteManagment.getAdminInstance();
        zalmerio.eye.Module mod = new zalmerio.eye.Module();
        mod.setName(getName());
        mod.setOwner(getOwner());
        mod.setDescription(getDescription());
        try {
            zalmerio.eye.Module parent = mgmt.getModuleFromId(parentModuleId);
            moduleId = admin.addModule(mod, parent);
        } catch (Exception e) {
            System.err.println("Could not create Module");
            System.err.println(e);
        }
    }

    /**
     * Detects the directory's name patterns and hands them to run(Iterator), which adds a log for
     * each entry that passes its checks.
     */
    public void run() throws Exception {
        Map map = getNamePatterns();
        Iterator it = map.entrySet().iterator();
        run(it);
    }

    /**
     * Each entry's key is a file-name pattern and its value a file name, both Strings. The module
     * is looked up once from moduleId, and a single LogInserter is reused for all entries, with
     * its setters overwriting the previous entry's values before each createLogBrowsing call.
     */
    public void run(Iterator it) throws Exception {
        SiteManagment mgmt = SiteManagment.getInstance();
        SiteAdministrator admin = SiteManagment.getAdminInstance();
        zalmerio.eye.Module mod = mgmt.getModuleFromId(moduleId);
        // With the flag fixed to true, timeZoneId is always the JVM default zone id.
        boolean isUsingDefaultTimeZone = true;
        TimeZone defaultZone = TimeZone.getDefault();
        String timeZoneId = isUsingDefaultTimeZone ? defaultZone.getID() : "";
        LogBrowsingManager lbm = null;

        LogInserter li = new LogInserter();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String logFilePattern = (String)entry.getKey();
            String logFileName = (String)entry.getValue();

            // The name-expression file set is rebuilt from the directory for every entry. EXCLUDE
            // skips files in the set, INCLUDE skips files outside it, and any other type value
            // applies no name filtering.
            HashSet set = this.filter.getNamePatternFilesList(this.directory);
            if (this.filter.getNameExpType().equals("EXCLUDE")
                    && set.contains(logFileName)) {
                continue;
            }else if (this.filter.getNameExpType().equals("INCLUDE")
                    && !set.contains(logFileName)) {
                    continue;
            }else {
              // A pattern already used by a log in the module is not added again, so running twice
              // over the same directory does not register it twice.
              if(!checkLogFilePatternExists(mod, mgmt, logFilePattern)) {

                    String logName = getLogName(logFileName);

                    // Example: directory "/var/logs" and file "app-01.log" give full path
                    // "/var/logs/app-01.log", and getLogName turns the file name into "app", which
                    // becomes both the log's name and its description.
                    li.setLogDir(directory);
                    li.setLogNamePat(logFilePattern);
                    li.setLogName(logName);
                    li.setLogDesc(logName);
                    li.setLogTimeZone(timeZoneId);
                    li.setFullPath(directory + this.sep + logFileName);

                    // createLogBrowsing returns null if reading the file or building the manager
                    // throws.
                    lbm = li.createLogBrowsing();
                    //check if there is something in the new log
                    String[] lines = LogAdminHelper.readLines(lbm, 20);
                    boolean existLines = false;
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i] != null && lines[i].length() > 0) {
                            existLines = true;
                        }
                    }
                    admin.addLogBrowser(lbm, mod);
                }
            }
        }
    }

    /**
     * Drops the last extension, then, only if a Latin letter remains, deletes digits, square
     * brackets, braces, parentheses and hyphens and trims runs of punctuation from both ends.
     * Example: "[2007]_server-3.log" becomes "[2007]_server-3", then "_server", then "server";
     * "2007-01.log" has no letters and stays "2007-01".
     */
    private String getLogName(String logFileName) {
        String logName = logFileName;
        //cut out the file extension from the log name
        int lastDot = logName.lastIndexOf('.');
        // A leading dot is not treated as an extension start, but the punctuation trim below still
        // removes it, so ".log" becomes "log".
        if (lastDot > 0) {
            logName = logName.substring(0, lastDot);
        }
        //if there are letters in the log name, remove digits, brackets and '-'
        //and trim the punctuation left at both ends
        Pattern pWordChars = Pattern.compile("[a-zA-Z]");
        Matcher mWordChars = pWordChars.matcher(logName);
        Pattern pOtherChars = Pattern.compile("[\\d\\[\\]\\{\\}\\(\\)-]");
        Matcher mOtherChars = pOtherChars.matcher(logName);
        if (mWordChars.find()) {
            logName = mOtherChars.replaceAll("");
            //erase undesired punctuation from the start of the name
            Pattern pstart = Pattern.compile("^[_\\.\\p{Punct}]+");
            Matcher mstart = pstart.matcher(logName);
            logName = mstart.replaceAll("");
            //erase undesired punctuation from the end of the name
            Pattern pend = Pattern.compile("[_\\.\\p{Punct}]+$");
            Matcher mend = pend.matcher(logName);
            logName = mend.replaceAll("");
        }
        return logName;
    }


    /**
     * Looks only at members whose type is exactly "Log", fetches each one's manager and file
     * patterns, and returns true on the first exact, case-sensitive match; other member types are
     * ignored.
     */
    boolean checkLogFilePatternExists(zalmerio.eye.Module mod, SiteManagment mgmt, String logFilePattern)
        throws Exception {
        //List of all the modules members in the module
        List list = mod.getModuleMembers();
        // Check if a log in the module already uses this file pattern
        for (int j = 0; j < list.size(); j++) {
            ModuleMember modMem = (ModuleMember)list.get(j);
            if (modMem.getType().equals(LOG_TYPE)) {
                LogBrowsingManager logbm = mgmt.getLogBrowserManager(modMem.getId());
                List lfpList = LogAdminHelper.getLogFilesPattern(logbm);
                Iterator lfpIt = lfpList.iterator();
                while (lfpIt.hasNext()) {
                    if (((String) lfpIt.next()).equals(logFilePattern))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns names of non-directory entries accepted by the filter's extension rule; File.list
     * returns null if the directory is missing or cannot be read.
     */
    public String[] getFiles() {
        File file = new File(getDirectory());
        return file.list(filter.getFileNameFilter());
    }

    /**
     * Passes the filtered file names to NamePatternDetector; the returned map is what run
     * iterates, keyed by pattern with a file name as value.
     */
    public Map getNamePatterns() {

        NamePatternInput input = new NamePatternInput(getFiles());
        NamePatternDetector detect = new NamePatternDetector();
        NamePatternOutput output = detect.process(input);

        return output.getResult();
    }

    public void printNamePatterns() {

        System.out.println("Name Patterns: ");

        Iterator it = getNamePatterns().keySet().iterator();

        while (it.hasNext()) {
            System.out.println(it.next());
        }

    }


    /**
     * Returns names, not paths, of the immediate sub-directories, or null under the same
     * conditions as getFiles.
     */
    public String[] getSubDirectories() {
        File file = new File(getDirectory());
        return file.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return new File(dir.getPath() + "/" + name).isDirectory();
            }
        });
    }

    /**
     * Builds one unsaved MagicDir per sub-directory. Each copies owner and recursion flag, gets a
     * clone of the filter, has its name and description suffixed with the folder name, and takes
     * this node's id as its parent. Example: name "logs" and folder "web" give "logs_web". Returns
     * null when the directory cannot be listed.
     */
    public MagicDir[] getSubMagicDirs() {
        String[] files = getSubDirectories();
        if (files != null) {
            MagicDir[] subMagicDirs = new MagicDir[files.length];
            for (int i = 0; i < files.length; i++) {
                MagicDir magicDir = new MagicDir();
                magicDir.setId("");
                // A backslash is used when the parent path already contains one, so the child path
                // keeps the parent's separator style.
                String sep = directory.indexOf("\\") != -1 ? "\\" : "/";
                magicDir.setDirectory(directory + sep + files[i]);
                magicDir.setName(name + "_" + files[i]);
                magicDir.setOwner(owner);
                magicDir.setDescription(description + "_" + files[i]);
                // The parent module is left empty; the child points back to this node through
                // parentMagicDirId instead.
                magicDir.setParentModuleId("");
                magicDir.setParentMagicDirId(id);
                // Cloning lets a child's filter change without touching this one; Object.clone
                // copies the String fields, and since Strings are immutable nothing mutable is
                // shared.
                magicDir.setFilter((MagicDirFilter) filter.clone());
                magicDir.setRecurseDirs(recurseDirs);
                subMagicDirs[i] = magicDir;
            }
            return subMagicDirs;
        }
        return null;
    }

    protected void addMember(String memId) {
        members.add(memId);
    }

    protected void removeMember(String memId) {
        members.remove(memId);
    }

    protected void removeAllMembers() {
        members.clear();
    }


    protected List getNamePatternFilesList() throws Exception {
        ArrayList list = new ArrayList();

        MultiFilesDataSource mds = new MultiFilesDataSource();

        List zalmerioList = new ArrayList();

        zalmerioList.add("localhost_log.{string}.txt");


        DefaultZalmerioParser parser = new DefaultZalmerioParser("localhost_log.{string}.txt");

        parser.parse();

        List patternList = new ArrayList();

        patternList.add(parser.getHead().getPatternToEnd());

        mds.getFileList();

        return list;
    }

    /**
     * Sorts MagicDir nodes by name with String.compareTo, so the order is case-sensitive and a
     * null name throws NullPointerException.
     */
    public static class NameComp implements Comparator {

        public int compare(Object o1, Object o2) {
            return ((MagicDir)o1).getName().compareTo(((MagicDir)o2).getName());
        }
    }

    /**
     * @return the directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * @param string the directory to set
     */
    public void setDirectory(String string) {
        this.directory = string;
    }

    /**
     * @return the filter
     */
    public MagicDirFilter getFilter() {
        return filter;
    }

    /**
     * @param f the filter to set
     */
    public void setFilter(MagicDirFilter f) {
        this.filter = f;
    }

    /**
     * @return whether sub directories are included
     */
    public boolean isRecurseDirs() {

        return this.recurseDirs;
    }

    /**
     * Returns "true" or an empty string, never "false".
     */
    public String isRecurseDirStr() {
        String result = "";
        if (isRecurseDirs()) {
            result = "true";
        }
        return result;
    }

    /**
     * @param b whether sub directories are included
     */
    public void setRecurseDirs(boolean b) {
        this.recurseDirs = b;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @param string the owner to set
     */
    public void setOwner(String string) {
        this.owner = string;
    }

    /**
     * @return the parentModuleId
     */
    public String getParentModuleId() {
        return parentModuleId;
    }

    /**
     * @param string the parentModuleId to set
     */
    public void setParentModuleId(String string) {
        this.parentModuleId = string;
    }

    /**
     * @return the moduleId
     */
    public String getModuleId() {
        return moduleId;
    }

    /**
     * @param string the moduleId to set
     */
    public void setModuleId(String string) {
        this.moduleId = string;
    }

    /**
     * @return the members
     */
    public ArrayList getMembers() {
        // Returns the live list, so changes made by callers alter what getConfiguration writes.
        return members;
    }

    /**
     * @param list the members to set
     */
    public void setMembers(ArrayList list) {
        this.members = list;
    }

    /**
     * @return the parentMagicDirId
     */
    public String getParentMagicDirId() {
        return parentMagicDirId;
    }

    /**
     * @param string the parentMagicDirId to set
     */
    public void setParentMagicDirId(String string) {
        this.parentMagicDirId = string;
    }


}
