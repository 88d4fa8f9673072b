/*
 * Holds the file searcher's settings: the path of the principal file and the record pattern used
 * to parse it. Both are read from and written to attributes of the configuration element, next to
 * whatever the superclass stores there. Missing attributes are read as empty strings, which the
 * searcher treats as nothing to search.
 */
package zalmerio.eye.jaas.fs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.base.ZalmerioJaasConfiguration;
import zalmerio.eye.util.XMLUtil;

public class FilePrincipalSearcherConfiguration extends ZalmerioJaasConfiguration
{
    public static final String FILE_PATH_ATT = "filePath";
    public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
    
    protected String filePath = "";
    protected String zalmerioPattern = "";
    
    public void setConfiguration(Element elem)
    {
        // The superclass reads its own settings first; the two attributes below are then layered
        // on the same element.
        super.setConfiguration(elem);
        filePath = XMLUtil.getAttribute(elem,FILE_PATH_ATT,"");
        zalmerioPattern = XMLUtil.getAttribute(elem,ZALMERIO_PATTERN_ATT,"");
    }
    
    public void updateConfiguration(Document doc, Element elem)
    {
        super.updateConfiguration(doc,elem);
        // Both attributes are always written, so empty values are saved as empty attributes and
        // read back as empty strings.
        elem.setAttribute(FILE_PATH_ATT,filePath);
        elem.setAttribute(ZALMERIO_PATTERN_ATT,zalmerioPattern);
    }
    
    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getZalmerioPattern()
    {
        return zalmerioPattern;
    }

    public void setZalmerioPattern(String zalmerioPattern)
    {
        this.zalmerioPattern = zalmerioPattern;
    }
    
    public static FilePrincipalSearcherConfiguration createFileConf(String confPath)
    {
        // A null or empty path falls back to the default relative configuration file.
        if (confPath == null || confPath.length() == 0)
        	confPath = "conf/general/security/fileSearhcerConf.xml";
        // Loading is delegated to the superclass with a fresh instance to fill; the cast requires
        // it to return an object of this class.
        return (FilePrincipalSearcherConfiguration)createConf(confPath, new FilePrincipalSearcherConfiguration());
    }
}
