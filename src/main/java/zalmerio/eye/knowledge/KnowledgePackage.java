/*
 * Describes one knowledge package: the folder that holds its package.xml, plus the id, name and
 * desc attributes read from that file's root element. getKnowledgePackage parses the file, binds
 * the parent folder and reads the attributes through setConfiguration. getConfiguration writes the
 * same three attributes into a new KnowledgePackage element.
 */
package zalmerio.eye.knowledge;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class KnowledgePackage {
    public static final String KNOWLEDGE_PACKAGE_ELE="KnowledgePackage";
    public static final String ID_ATT="id";
    public static final String NAME_ATT="name";
    public static final String DESC_ATT="desc";
    
    protected File packageDir;
    protected String name="";
    protected String id="";
    protected String desc="";
    
    public KnowledgePackage() {
        
    }
    
    public void setConfiguration(Element elem) {
        // Each attribute is read with an empty-string default.
        setId(XMLUtil.getAttribute(elem,  ID_ATT, ""));
        setName(XMLUtil.getAttribute(elem,  NAME_ATT, ""));
        setDesc(XMLUtil.getAttribute(elem,  DESC_ATT, ""));
       
    }
    
    public Element getConfiguration(Document doc) {
        // The element is created by doc but not appended; the caller must insert it into the tree.
        Element elem=doc.createElement(KNOWLEDGE_PACKAGE_ELE);
        elem.setAttribute(NAME_ATT, getName());
        elem.setAttribute(DESC_ATT, getDesc());
        elem.setAttribute(ID_ATT, getId());
        return elem;
    }
    
    
    public KnowledgePackage(File packageDir) {
        setPackageDir(packageDir);
    }
    
    public File getPackageDir() {
        return packageDir;
    }
    
    public void setPackageDir(File packageDir) {
        this.packageDir=packageDir;
    }
    
    /**
     * Returns null for a null or missing file, a document without a root element, or any
     * exception, which is printed. The root element's name is not checked. The package folder is
     * the file's parent, the folder initPackagesDir was scanning.
     */
    public static KnowledgePackage getKnowledgePackage(File file) {
        if (file == null ||  !file.exists()) 
            return null;
        try {
            Document doc=XMLUtil.parseXML(file.getAbsolutePath());
            Element elem=doc==null?null:doc.getDocumentElement();
            if (elem == null)
                return null;
            KnowledgePackage result=new KnowledgePackage(file.getParentFile());
            result.setConfiguration(elem);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }    
        return null;    
    }
    
    public String getDesc() {
        return desc;
    }
    
    public void setDesc(String desc) {
        this.desc=desc;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name=name;
    }

    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id=id;
    }
}
