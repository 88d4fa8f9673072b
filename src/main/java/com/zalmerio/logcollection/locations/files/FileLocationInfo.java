package com.zalmerio.logcollection.locations.files;

import com.zalmerio.logcollection.data.writers.CollectionFileWriter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.patterns.DatePattern;
import com.zalmerio.logcollection.locations.files.patterns.FileNamePattern;
import com.zalmerio.logcollection.locations.files.patterns.FileSeqIdPattern;
import com.zalmerio.logcollection.locations.files.patterns.SimpleFileLocationInfoPattern;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds file location information.
 */
public class FileLocationInfo extends LocationInfo {

    private static final long serialVersionUID = -4820639541721201252L;

    public static final String FILE_TYPE = "File";

    public static final String PATH_ATT = "path";

    public static final String FILE_NAME_PATTERN_ATT = "fileNamePattern";

    public static final String RECURSE_SUB_DIRECTORIES_ATT = "recurseSubDirs";

    public static final String INCLUDE_PATTERN_ATT = "include";

    public static final String EXCLUDE_PATTERN_ATT = "exclude";

    public static final String COMPRESS_ATT = "compress";

    public static final String DEFAULT_COLLECTION_PATH = "[DEFAULT_COLLECTION_PATH]";

    /**
     * Imports or exports files going to this path, optionally considering
     * patterns, sub directories etc
     */
    protected String path;

    /**
     * The file name pattern that this location info will accept
     */
    protected String fileNamePattern;

    /**
     * Defines if files under sub directories of root path will be considered.
     * default is false
     */
    protected boolean recurseSubDirs = false;

    /**
     * Defines prefixes to allow 
     */
    protected String[] includePatterns;

    /**
     * Defines prefixes to filter out
     */
    protected String[] excludePatterns;

    protected FileLocationInfoPattern[] subPatterns;

    protected MessageFormat messageFormat;

    /**
     * Defines if we the log files should be compressed before sent
     * or after it is received
     */
    protected boolean compress = false;

    /**
     * Defines the the rotation policy to apply
     */
    protected FileRotationPolicy rotationPolicy;


    /**
     * Defines if we should accept all files
     */
    protected boolean acceptAll = false;



    /**
     * Holds a list of file location info patterns that
     * are supported.
     */
    private static final FileLocationInfoPattern[] patterns;

    /**
     * The array order is the scan order used by updatePatterns: [FILE_NAME] first, then
     * [date,...], then [SEQ]. Text that none of them match becomes a simple constant pattern.
     */
    static
    {
        patterns = new FileLocationInfoPattern[3];

        // These instances are shared prototypes. updatePatterns only reads their regex and type
        // and never adds them to a location's list.
        patterns[0] = new FileNamePattern("\\[FILE_NAME\\]", true, 0);

        patterns[1] = new DatePattern("\\[date,([^\\]]+)\\]", true, 0);

        patterns[2] = new FileSeqIdPattern("\\[SEQ\\]", true, 0);
    }

    @Override
    public String getType() {

        return FILE_TYPE;
    }

    /**
     * Splits the file name pattern into an ordered array of sub patterns. On an empty pattern it
     * records an error and leaves subPatterns untouched, so getFileName then yields "".
     */
    @Override
    public void init()
    {

        if ((this.fileNamePattern == null) || (this.fileNamePattern.length() == 0))
        {

            this.setError("Failed to initialize FileLocaitonInfo - file name pattern is empty");

            return;
        }

        List list = new LinkedList();

        this.updatePatterns(this.fileNamePattern, list, 0, 0);

        this.subPatterns = ((FileLocationInfoPattern[]) list.toArray(new FileLocationInfoPattern[list.size()]));
    }

    /**
     * Updates the sub patterns from the passed text
     * @param text  The text to be scanned for sub patterns
     * @param list  The list to hold the created sub patterns
     * @param patternIndex  The pattern index that we are trying to find for the passed text.
     * @param pos    The position of the sub pattern in the list to be created.
     * @return      the position to be used for the next sub pattern
     */
    protected int updatePatterns(String text,
                                 List list,
                                 int patternIndex,
                                 int pos)
    {

        FileLocationInfoPattern pattern;

        Pattern p;

        Matcher matcher;

        String value;

        int start, end, i;

        boolean found;

        p = null;

        // no more patterns, the remaining text is of type constant
        if ((patternIndex < 0) || (patternIndex >= patterns.length))
        {

            pattern = new SimpleFileLocationInfoPattern(text, false, pos);

            list.add(pattern);

            pos++;
        }
        else
        {

            pattern = patterns[patternIndex];

            p = Pattern.compile(pattern.getPattern());

            matcher = p.matcher(text);

            i = 0;

            end = 0;

            found = false;

            while (matcher.find(i))
            {

                found = true;

                value = matcher.group();

                start = matcher.start();

                // Text before this match can still contain later pattern kinds, so it is scanned
                // with the next index before this match is added. This keeps positions in
                // left-to-right order.
                if (start > i)
                {

                    pos = this.updatePatterns(text.substring(i, start),
                            list,
                            patternIndex + 1,
                            pos);
                }

                // A fresh instance of the same type is created so that the static prototype is not
                // mutated. Its pattern is the matched text (e.g. "[date,MMddyyyyHH]"), not the
                // regex.
                pattern = FileLocationInfoPattern.getPatternByType(pattern.getType());

                pattern.setPattern(value);

                pattern.setPosition(pos++);

                // add the current pattern
                list.add(pattern);

                end = matcher.end();

                i = end;
            }

            if (found)
            {

                // Trailing text after the last match gets the same treatment. When the match ends
                // the text, nothing is added.
                if (end < text.length())
                {

                    pos = this.updatePatterns(text.substring(end),
                            list,
                            patternIndex + 1,
                            pos);
                }
            }
            else
            {
                // text has no matches, try other patterns for the given text
                pos = this.updatePatterns(text,
                        list,
                        patternIndex + 1,
                        pos);
            }
        }

        return pos;
    }

    /**
     * Returns the file name based on the internal file name pattern
     * 
     * @return the file name based on the internal file name pattern
     */
    public String getFileName()
    {
    	
    	return getFileName(null);
    }
    
    /**
     * The main logic to get the file name
     * @param query The object with all data to lookup
     * @return the file name built from the sub patterns
     */
    public String getFileName(FileLocationInfoQuery query)
    {

        StringBuffer buff = new StringBuffer();

        FileLocationInfoPattern pattern;

        // Concatenates each sub pattern's value in position order. A null query is passed through
        // to every pattern.
        for (int i = 0; (this.subPatterns != null) && (i < this.subPatterns.length); i++)
        {

            pattern = this.subPatterns[i];

            buff.append(pattern.getValue(query));
        }

        return buff.toString();
    }

    /**
     * Gets a file resource by its file name and optional parent
     * @param request The request object
     * @return the file response or null if the request has no file name
     */
    public FileLocationResponse getFile(FileLocationFileRequest request)
    {
        String parent = request.getParent();
        String fileName = request.getFileName();
        File file = null;
        // The parent is optional. A null file name yields null instead of a response.
        if (fileName != null)
        {
            if (parent != null)
            {
                file = new File(parent, fileName);
            }
            else
            {
                file = new File(fileName);
            }
            return new FileLocationResponse(file);
        }
        else
        {
            return null;
        }
    }

    /**
     * Creates a new collection writer for this location info
     * @param file The file to be used by the writer
     * @return The created file writer
     * @throws Exception if the writer cannot be created
     */
    public CollectionFileWriter createCollectionFileWriter(File file) throws Exception
    {

        return new CollectionFileWriter(file, "rw"); //$NON-NLS-1$
    }


    /**
     * Returns true if this location info has sub patters with the
     * passed pattern type
     * @param type The pattern type to look for
     * @return  true if this location info has sub patters with the
     * passed pattern type, false otherwise
     */
    public boolean usesFileLocationInfoPattern(String type) {

        if (type == null) {
            return false;
        }

        for(int i = 0; this.subPatterns != null && i < this.subPatterns.length; i++)
        {

            if (type.equals(this.subPatterns[i].getType())) {

                return true;
            }
        }

        return false;
    }

    /**
     * Sets the configuration for this file location
     * @param elem The configuration XML element
     */
    @Override
    public void setConfiguration(Element elem)
    {
    	// Order matters here: setFileNamePattern turns compress on for ".gz" or ".zip". The later
    	// setCompress from the attribute, or from the policy, then overrides that value.
    	super.setConfiguration(elem);
        this.setFileNamePattern(XMLUtil.getAttribute(elem, FILE_NAME_PATTERN_ATT, null));

        this.setRecurseSubDirs(XMLUtil.getAttribute(elem, RECURSE_SUB_DIRECTORIES_ATT, false));
        // Without a policy, each setting comes from this element. With a policy, path, filters,
        // compress, account and rotation are copied from the policy, and the element's own values
        // for them are ignored.
        if (logCollectionPolicy == null)
        {
        	this.setPath(XMLUtil.getAttribute(elem, PATH_ATT, null));
            final String includePatternsStr = XMLUtil.getAttribute(elem, INCLUDE_PATTERN_ATT, null);
            if (includePatternsStr != null)
            {
                // Comma separated, with no trimming, so spaces around commas stay part of each
                // pattern.
                this.includePatterns = includePatternsStr.split(",");
            }
            final String excludePatternsStr = XMLUtil.getAttribute(elem, EXCLUDE_PATTERN_ATT, null);
            if (excludePatternsStr != null)
            {
                this.excludePatterns = excludePatternsStr.split(",");
            }
            this.setCompress(XMLUtil.getAttribute(elem, COMPRESS_ATT, false));
            Account acc = null;
            Element accElem = XMLUtil.getElementByTagName(elem, "Account");
            if (accElem != null)
            {
            	// An account referenced by id in the address book is preferred. Only when the
            	// lookup gives nothing is a new account built from the element itself.
            	if (accElem.hasAttribute("id"))
            	{
            		acc = AddressBook.getInstance().getAccountById(accElem.getAttribute("id"));
            	}
            	if (acc == null)
            	{
            		acc = (Account) Configurator.createInstance(accElem);
                	if (acc != null)
                	{
                		acc.setConfiguration(accElem);
                	}            		
            	}
            	setAccount(acc);
            }
            Element rotationPolicyElem = XMLUtil.getElementByTagName(elem, "FileRotationPolicy");
            if (rotationPolicyElem != null)
            {
            	FileRotationPolicy rotationPolicy = new FileRotationPolicy();
            	rotationPolicy.setConfiguration(rotationPolicyElem);
            	setRotationPolicy(rotationPolicy);
            }
        }
        else
        {
        	// inherit configuration from parent, LogCollectionPolicy
        	setPath(logCollectionPolicy.getPath());
        	includePatterns = logCollectionPolicy.getIncludePatterns();
            excludePatterns = logCollectionPolicy.getExcludePatterns();
            setCompress(logCollectionPolicy.isCompress());
            setAccount(logCollectionPolicy.getAccount());
            setRotationPolicy(logCollectionPolicy.getRotationPolicy());
        }
    }

    @Override
    public Element getConfiguration(Document doc)
    {

        Element elem = super.getConfiguration(doc);

        if (this.path != null)
        {
            elem.setAttribute(PATH_ATT, this.path);
        }
        if (fileNamePattern != null)
        {
        	elem.setAttribute(FILE_NAME_PATTERN_ATT, fileNamePattern);
        }
        elem.setAttribute(RECURSE_SUB_DIRECTORIES_ATT, String.valueOf(recurseSubDirs));
        // Written back comma joined, mirroring the split in setConfiguration. Null or empty arrays
        // omit the attribute.
        if (this.includePatterns != null && this.includePatterns.length > 0) {

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < this.includePatterns.length; i ++)
            {

                if (sb.length() > 0)
                {

                    sb.append(",");
                }

                sb.append(this.includePatterns[i]);
            }

            elem.setAttribute(INCLUDE_PATTERN_ATT, sb.toString());
        }

        if (this.excludePatterns != null && this.excludePatterns.length > 0) {

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < this.excludePatterns.length; i ++)
            {

                if (sb.length() > 0)
                {

                    sb.append(",");
                }

                sb.append(this.excludePatterns[i]);
            }

            elem.setAttribute(EXCLUDE_PATTERN_ATT, sb.toString());
        }

        elem.setAttribute(COMPRESS_ATT, String.valueOf(this.isCompress()));
        if (rotationPolicy != null)
        {
            Element e = rotationPolicy.getConfiguration(doc);
            if (e != null)
            {
                elem.appendChild(e);
            }
        }
        return elem;
    }

    /**
     * Returns true if the file name pattern has a sub pattern that changes over time
     * @return true if any sub pattern is dynamic, false otherwise
     */
    public boolean useDynamicPattern()
    {

        if ((this.subPatterns == null) || (this.subPatterns.length == 0))
        {

            return false;
        }

        for (int i = 0; i < this.subPatterns.length; i++)
        {

            if (this.subPatterns[i].isDynamic())
            {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns the imports exports file root path, using the default
     * collection path and replacing environment variable references.
     * 
     * @return the file path.
     */
    public String getPath()
    {

        return getPath(true);
    }

    /**
     * Returns the imports exports file root path.
     * 
     * @param useDefault
     *            If true, if the path pattern is equals to [DEFAULT_COLLECTION_PATH] the
     *            default system directory is returned
     * @return the file path.
     */
    public String getPath(boolean useDefault)
    {

        return getPath(useDefault, true);
    }

    /**
     * Returns the imports exports file root path.
     * 
     * @param useDefault
     *            If true, if the path pattern is equals to [DEFAULT_COLLECTION_PATH] the
     *            default system directory is returned
     * @param dereference If true, any references to environment variables will be replaced
     * with real values from global map
     * @return the file path.
     */
    public String getPath(boolean useDefault, boolean dereference)
    {

        return getPath(useDefault, dereference, logCollectionPolicy);
    }

    /**
     * Returns the imports exports file root path.
     * 
     * @param useDefault
     *            If true, if the path pattern is equals to [DEFAULT_COLLECTION_PATH] the
     *            default system directory is returned
     * @param dereference If true, any references to environment variables will be replaced
     * with real values from global map
     * @return the file path.
     */
    public String getPath(boolean useDefault, boolean dereference, LogCollectionPolicy logCollectionPolicy)
    {
        String p = path;
        // The placeholder is swapped for the default writer's path only when useDefault is set.
        // Environment references are expanded after that swap, so they also apply to the default
        // path.
        if (useDefault && path != null && path.equals(DEFAULT_COLLECTION_PATH))
        {
        	p = getDefaultFileLocationPath(dereference, logCollectionPolicy);
        }
        
        if (dereference) {

            return ZalmerioUtil.replaceWithEnvVariables(p);
        }
        return p;
    }

    public void setPath(String path)
    {

        this.path = path;
    }

    /**
     * @return the fileNamePattern
     */
    public String getFileNamePattern()
    {

        return fileNamePattern;
    }

    /**
     * @param fileNamePattern the fileNamePattern to set
     */
    public void setFileNamePattern(String fileNamePattern)
    {

        this.fileNamePattern = fileNamePattern;
        if (fileNamePattern != null && (fileNamePattern.endsWith(".gz") || fileNamePattern.endsWith(".zip")))
        {
            this.setCompress(true);
        }
    }

    public String getFullPath()
    {

        // Joined with "/" regardless of platform. The default path is resolved here.
        return new File(getPath() + "/" + getFileNamePattern()).getAbsolutePath();
    }

    /**
     * @return the recurseSubDirs
     */
    public boolean isRecurseSubDirs() {

        return recurseSubDirs;
    }

    /**
     * @param recurseSubDirs the recurseSubDirs to set
     */
    public void setRecurseSubDirs(boolean recurseSubDirs) {

        this.recurseSubDirs = recurseSubDirs;
    }

    public String[] getIncludePatterns()
    {
        return includePatterns;
    }
    
    public String[] getExcludePatterns()
    {
        return excludePatterns;
    }

    /**
     * Test function
     * @param args .
     */
    public static void main(String[] args) {

        FileLocationInfo info = new FileLocationInfo();
        info.setFileNamePattern("[FILE_NAME]_[date,MMddyyyyHH].log");
        info.init();

        FileLocationInfoQuery query = new FileLocationInfoQuery();
        query.setTime(new Date().getTime());
        String fileName = info.getFileName(query);
        System.out.println(fileName);
    }

    @Override
    public void close()
    {
        // nothing to do
    }

    /**
     * Updates the message format to be used
     */
    protected void updateMessageFormat() {

        if ((this.subPatterns == null) || (this.subPatterns.length == 0)) {

            return;
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < this.subPatterns.length; i++) {

            sb.append(this.subPatterns[i].getFormatString());
        }

        this.messageFormat = new MessageFormat(sb.toString());
    }


    /**
     * Returns a hash map of lists of files in the root file location
     * @return a hash map of lists of files in the root file location
     */
    public HashMap getFilesList()
    {

        return this.getFilesList(true);
    }

    /**
     * Returns a hash map of lists of files in the sub path, for each sub directory
     * @return a hash map of lists of files in the root file location
     */
    public HashMap getFilesList(boolean readSubDirs)
    {

        // Subdirectories are read only when readSubDirs and recurseSubDirs are both true.
        return this.getFilesList("", readSubDirs);
    }

    /**
     * Returns a HashMap of files list. The key is the root could be "" or the sub path
     * based on the passed path parameter
     * @param path The sub path or empty string
     * @return  a hash map of lists of files in a spaceific root
     */
    public HashMap getFilesList(String path, boolean readSubDirs)
    {

        HashMap filesMap = new HashMap();

        // Uses the raw path, so a [DEFAULT_COLLECTION_PATH] value is not replaced here, unlike in
        // updateSize.
        File dir = new File(this.getPath(false, true, logCollectionPolicy));

        if (dir.exists() && dir.isDirectory())
        {

            if (path == null)
            {

                path = "";
            }

            this.addFiles(path, dir, filesMap, readSubDirs && this.recurseSubDirs);
        }

        return filesMap;
    }

    /**
     * Creates an entry in the passed filesMap list with key the passed path and
     * value the list of files under the passed directory.
     * @param path  The root path to aid us get a key for the map to store the files list into
     * @param dir   The directory to read
     * @param filesMap The files map to add it
     */
    protected void addFiles(String path, File dir, HashMap filesMap)
    {

        this.addFiles(path, dir, filesMap, this.recurseSubDirs);
    }

    /**
     * Same as addFiles, descending into sub directories only when recurse is true
     */
    private void addFiles(String path, File dir, HashMap filesMap, boolean recurse)
    {

        if ((dir == null) || (!dir.isDirectory()) || (filesMap == null))
        {

            return;
        }

        LinkedList filesList;

        // Map key is the subpath relative to the root ("" for the root itself), and each value is
        // a list of the accepted files directly in it. Directories without accepted files get no
        // entry.
        File[] files = dir.listFiles();

        if (files != null)
        {

            for (int i = 0; i < files.length; i++)
            {

                if (this.accept(files[i])) {

                    if (files[i].isDirectory())
                    {

                        if (!recurse)
                        {
                            continue;
                        }

                        String newPath = path;

                        // The child key reuses the separator style already in the key. "logs" plus
                        // "a" gives "logs/a", and "x\\y" plus "a" gives "x\\y\\a".
                        if ((path == null) || (path.length() == 0))
                        {
                            newPath = files[i].getName();
                        }
                        else if (path.endsWith("/") || path.endsWith("\\")) {

                            newPath += files[i].getName();
                        }
                        else if (newPath.indexOf("\\") != -1) {

                            newPath = path + "\\" + files[i].getName();
                        }
                        else {
                            newPath = path + "/" + files[i].getName();
                        }

                        this.addFiles(newPath, files[i], filesMap, recurse);
                    }
                    else
                    {
                        filesList = (LinkedList) filesMap.get(path);

                        if (filesList == null)
                        {

                            filesList = new LinkedList();

                            filesMap.put(path, filesList);
                        }

                        filesList.add(files[i]);
                    }
                }
            }
        }
    }
    
    /**
     * The MessageFormat is built lazily on first use from the sub patterns' format strings.
     * Directories and acceptAll bypass name matching.
     */
    @Override
    public boolean accept(Object o)
    {

        if (this.messageFormat == null)
        {

            this.updateMessageFormat();
        }

        if (o instanceof File)
        {
            File f = (File)o;
            if (f.isDirectory())
            {
                return true;
            }
            
            if (acceptAll)
            {
            	return true;
            }

            if (this.messageFormat == null)
            {
                return false;
            }

            Object formattedObject = null;

            try
            {

                // A name matches only if MessageFormat can parse it as a whole. A mismatch raises
                // ParseException and the name is rejected.
                formattedObject = this.messageFormat.parse(((File) o).getName());

                return formattedObject != null;
            }
            catch (ParseException e)
            {

                return false;
            }
        }

        return false;
    }

    @Override
    public String getLocationDescription() {

        return null;
    }

    @Override
    public String getKey() {

        // "*;*" separates type, resolved path and file name pattern in the key.
        return this.getType() + "*;*" + this.getPath() + "*;*" + this.getFileNamePattern();
    }

    /**
     * Returns true if this file location info has the passed pattern type
     * @param type The type of pattern to check
     * @return  true if this file location info has the passed pattern type
     */
    public boolean hasPatternFromType(String type) {

        if (this.subPatterns != null)
        {

            for (int i = 0; i < this.subPatterns.length; i++)
            {

                if (this.subPatterns[i].getType().equals(type))
                {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the pattern value from the first FileLocationInfoPattern of the passed type
     * @param type The type of the pattern
     * @return pattern value
     */
    public String getPatternByType(String type) {

        if (this.subPatterns != null)
        {

            for (int i = 0; i < this.subPatterns.length; i++)
            {

                if (this.subPatterns[i].getType().equals(type))
                {

                    return this.subPatterns[i].getPattern();
                }
            }
        }
        return null;
    }

    /**
     * Returns the trailing file pattern suffix or an empt string ("")
     * @return the trailing file pattern suffix or an empt string ("")
     */
    public String getFilePatternSuffix() {

        // Only a trailing constant counts. For "[FILE_NAME]_[date,MMddyyyyHH].log" this is ".log",
        // and for a pattern ending in [SEQ] it is "".
        if ((this.subPatterns != null) &&
                (this.subPatterns.length > 0) &&
                (this.subPatterns[this.subPatterns.length - 1].getType().equals("simple"))) {

            return this.subPatterns[this.subPatterns.length - 1].getPattern();
        }

        return "";
    }

    /**
     * Clones this file location info
     */
    @Override
    public Object clone() {
        FileLocationInfo info = null;

        info = (FileLocationInfo) super.clone();

        // Arrays, sub patterns and the format are copied, so changing a clone's patterns leaves
        // this instance unchanged.
        String[] includePs = this.includePatterns != null ? this.includePatterns.clone() : null;

        String[] excludePs = this.excludePatterns != null ? this.excludePatterns.clone() : null;

        FileLocationInfoPattern[] subPs = this.subPatterns != null ? new FileLocationInfoPattern[this.subPatterns.length] : null;

        if (subPs != null) {
            for (int i = 0; i < subPs.length; i++) {

                subPs[i] = (FileLocationInfoPattern) this.subPatterns[i].clone();
            }
        }

        MessageFormat msgFormat = this.messageFormat != null ? (MessageFormat) messageFormat.clone() : null;

        info.includePatterns = includePs;
        info.excludePatterns = excludePs;
        info.subPatterns = subPs;
        info.messageFormat = msgFormat;


        return info;
    }

    /**
     * Returns default file location path
     * @return the default file location path or null
     */
    public static String getDefaultFileLocationPath(boolean dereference, LogCollectionPolicy logCollectionPolicy)
    {
    	FilePacketWriter pw = null;
    	if (logCollectionPolicy != null)
        {
            pw = (FilePacketWriter) logCollectionPolicy.getDefaultPacketWriter();
        }

        FileLocationInfo defaultWriterLocationInfo = pw != null ? pw.getFileLocationInfo() : null;

        if (defaultWriterLocationInfo != null) {

            // Calls getPath with useDefault false, so a writer whose own path is the placeholder
            // does not recurse back here.
            return defaultWriterLocationInfo.getPath(false, dereference, logCollectionPolicy);
        }

        return null;
    }

    /**
     * @return the compress
     */
    public boolean isCompress() {
        return compress;
    }

    /**
     * @param compress the compress to set
     */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }
    
    public FileLocationInfoPattern[] getSubPatterns()
    {
    	return subPatterns;
    }

    @Override
    public String toString()
    {
        return "path: " + this.path + ", fileNamePattern: " + fileNamePattern;
    }

    @Override
    public void updateSize()
    {
        long size = 0;
        HashMap filesMap = new HashMap();
        
        // Unlike getFilesList, this resolves the default path placeholder. Sizes are summed only
        // over files that accept lets through.
        File dir = new File(this.getPath());

        if (dir.exists() && dir.isDirectory())
        {
            this.addFiles("", dir, filesMap);
        }

        if (filesMap != null) {

            java.util.Iterator it = filesMap.values().iterator();

            java.util.List list;

            File f;

            while (it.hasNext()) {

                list = (java.util.List) it.next();

                if (list != null) {

                    for (int i = 0; i < list.size(); i++) {

                        f = (File) list.get(i);

                        size += f.length();
                    }
                }
            }
        }

        this.setSize(size);
    }
    
    public void cropFile(File file, long size) {
    	
    	try
    	{
    		FileUtil.cropFile(file, size);
    	}
    	catch (IOException e)
    	{
    		log.error("Failed to crop file " + file, e);
    	}
    }

    public FileRotationPolicy getRotationPolicy() {
        return rotationPolicy;
    }

    public void setRotationPolicy(FileRotationPolicy rotationPolicy) {
        this.rotationPolicy = rotationPolicy;
    }

    public void handleFile(File file)
    {
    	
    }
    
    public static String getActualPath(String cuId, String caId, String path)
    {
    	if (path == null || caId == null || caId.length() <= 0 || cuId == null || cuId.length() <= 0)
    	{
    		return path;
    	}
		// The separator is "/" if the path contains one, else "\\". For example, "/data" with "c"
		// and "a" gives "/data/c/a", and "C:\\logs\\" gives "C:\\logs\\c\\a". A missing or empty
		// id returns the path unchanged.
		String sep = (path.indexOf("/") != -1) ? "/" : "\\";
		if (path.endsWith("/") || path.endsWith("\\"))
		{
			path += cuId + sep + caId;
		}
		else
		{
			path += sep + cuId + sep + caId;
		}
    	return path;
    }

	/**
	 * @return the acceptAll
	 */
	public boolean isAcceptAll() {
		return acceptAll;
	}

	/**
	 * @param acceptAll the acceptAll to set
	 */
	public void setAcceptAll(boolean acceptAll) {
		this.acceptAll = acceptAll;
	}
}
