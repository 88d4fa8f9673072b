/*
 * Holds a magic dir's two filters and their XML form. The first is an extension list with an
 * INCLUDE or EXCLUDE type, applied through MagicDirFileNameFilter when files are listed. The
 * second is a list of space-separated name expressions with their own type, which
 * getNamePatternFilesList resolves to the set of matching file names in a directory. With the
 * defaults, empty lists and EXCLUDE, every non-directory file passes the extension filter.
 */
package zalmerio.eye.smart.magicdir;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.util.Configurator;

//MagicDirFilter defines the filters for a MagicDir
//It can be filtered by the file extension (txt, log, html, etc)
//and by the name expression  (localhost_log.{string}.txt, localhost_log.2007{string}.txt, etc)
public class MagicDirFilter extends Configurator implements Cloneable {

    private static final String MAGIC_DIR_FILTER_TAG = "MagicDirFilter";
    public static final String FILE_EXT_ATT = "FileExtensions";
    public static final String FILE_EXT_FILTER_TYPE_ATT = "FileExtFilterType";
    public static final String NAME_EXP_ATT = "NameExpressions";
    public static final String NAME_EXP_FILTER_TYPE_ATT = "NameExpFilterType";
    private String fileExtensions = "";
    private String fileExtType = "EXCLUDE";
    private String nameExpressions = "";
    private String nameExpType = "EXCLUDE";

    /**
     * Missing attributes come back as empty strings and replace the EXCLUDE defaults; an empty
     * extension type matches neither EXCLUDE nor INCLUDE, so the extension filter then rejects
     * every file.
     */
    public void setConfiguration(Element elem) {

        setFileExtensions(elem.getAttribute(FILE_EXT_ATT));
        setFileExtType(elem.getAttribute(FILE_EXT_FILTER_TYPE_ATT));
        setNameExpressions(elem.getAttribute(NAME_EXP_ATT));
        setNameExpType(elem.getAttribute(NAME_EXP_FILTER_TYPE_ATT));
    }

    public Element getConfiguration(Document doc) {

        Element elem = doc.createElement(MAGIC_DIR_FILTER_TAG);

        elem.setAttribute(FILE_EXT_ATT, getFileExtensions());
        elem.setAttribute(FILE_EXT_FILTER_TYPE_ATT, getFileExtType());
        elem.setAttribute(NAME_EXP_ATT, getNameExpressions());
        elem.setAttribute(NAME_EXP_FILTER_TYPE_ATT, getNameExpType());

        return elem;
    }

    public String getTagName() {
        return MAGIC_DIR_FILTER_TAG;
    }

    // filter the files by their extensions; directories are never accepted
    public class MagicDirFileNameFilter implements FilenameFilter {
        /**
         * The extension is the text after the last dot, lower-cased, and is searched for in the
         * lower-cased list. Example: INCLUDE with "log txt" accepts "a.LOG" because "log" is
         * found, and rejects "readme" because a name without a dot never counts as found.
         */
        public boolean accept(File dir, String name) {
            int extIndex = name.lastIndexOf(".");
            String ext = "";
            if (extIndex > -1 && extIndex < name.length() - 1) {
                ext = name.substring(extIndex + 1).toLowerCase();
            }
            // Directories are rejected whatever the type and extension.
            boolean isDir = new File(dir.getPath() + "/" + name).isDirectory();
            boolean extFound = (getFileExtensions().toLowerCase().indexOf(ext) != -1
                                && extIndex != -1);

return (((fileExtType.equals("EXCLUDE"))
                  && (!extFound))
                 || ((fileExtType.equals("INCLUDE"))
                  && (extFound)))
                 && !isDir;
        }
    }

    /**
     * Splits on single spaces, so consecutive spaces yield empty entries, which
     * getNamePatternFilesList skips.
     */
    String[] getNameExpressionsAsArray() {
        return nameExpressions.split(" ");
    }

    /**
     * Each non-empty expression is parsed, and both the expression and its parsed pattern are
     * appended to lists that grow across iterations. The data source is then given a
     * NameExpression built from all expressions so far. Only bare file names go into the set.
     */
    protected HashSet getNamePatternFilesList(String dir) throws Exception {
        HashSet set = new HashSet();
        MultiFilesDataSource mds = new MultiFilesDataSource();
        List zalmerioList = new ArrayList();
        List patternList = new ArrayList();
        String[] nexps = getNameExpressionsAsArray();
        for (int i = 0; i < nexps.length; i++) {
            if (!nexps[i].equals("")) {
                zalmerioList.add(nexps[i]);

                DefaultZalmerioParser parser = new DefaultZalmerioParser(nexps[i]);

                parser.parse();


                patternList.add(parser.getHead().getPatternToEnd());

                NameExpression exp = new NameExpression(dir, patternList, zalmerioList);

                mds.setNameExpression(exp);
                mds.update();
            }
        }
        // Any failure while listing is swallowed, so the set is returned as built so far, possibly
        // empty.
        try {
            File[] files = mds.getFileList();
            for(int i=0; i < files.length; i++){
                set.add(files[i].getName());
            }
        }catch (Exception e){};

        return set;
    }

    /**
     * Because the class implements Cloneable, super.clone does not throw here; the null return
     * covers only the caught CloneNotSupportedException.
     */
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            System.err.println("can't clone");
        }
        return o;
    }


    /**
     * @return the file name filter
     */
    public MagicDirFileNameFilter getFileNameFilter() {
        // Each call creates a new inner-class instance that reads this filter's current fields
        // when accept runs, so later setter calls change its behaviour.
        return new MagicDirFileNameFilter();
    }

    /**
     * @return the fileExtensions
     */
    public String getFileExtensions() {
        return fileExtensions;
    }

    /**
     * @return the fileExtType
     */
    public String getFileExtType() {
        return fileExtType;
    }

    /**
     * @return the nameExpressions
     */
    public String getNameExpressions() {
        return nameExpressions;
    }

    /**
     * @return the nameExpType
     */
    public String getNameExpType() {
        return nameExpType;
    }

    /**
     * @param string the fileExtensions to set
     */
    public void setFileExtensions(String string) {
        this.fileExtensions = string;
    }

    /**
     * @param string the fileExtType to set
     */
    public void setFileExtType(String string) {
        this.fileExtType = string;
    }

    /**
     * @param string the nameExpressions to set
     */
    public void setNameExpressions(String string) {
        this.nameExpressions = string;
    }

    /**
     * @param string the nameExpType to set
     */
    public void setNameExpType(String string) {
        this.nameExpType = string;
    }

}
