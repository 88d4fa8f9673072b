/*
 * Builds wizard configurators from a configuration element and uses the one that matches a
 * configuration file's type to turn that file into a tree of wizard nodes. setConfiguration
 * creates one configurator per Configurator element and stores it under its perffix attribute, and
 * also under a default key if it is marked as the default. getConfiguration writes the
 * configurators back out as elements. Callers set the configuration, the configuration file and
 * the root directory before configure runs. configure then has the chosen configurator parse the
 * file and builds module nodes first, then info nodes under them, in the shared nodes and
 * moduleNodes fields.
 */
package zalmerio.eye.admin.wizards.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.WizardException;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;

/**
 * Description:  Common API for creating and configuring wizard
 */
public class WizardCongurationHelper {

    /**
     * Name of the elements, searched at any depth, that each describe one configurator.
     */
    public final static String CONFIGURATOR_ELE = "Configurator";

    /**
     * Attribute that gives a configurator's key in configuratorsMap; getConfiguratorDescriptor
     * writes it back on export.
     */
    public final static String PERFFIX_ATT = "perffix";

    public final static String DEFAULT_ATT = "default";

    /**
     * Extra map key for the configurator marked default="true"; getConfigurator falls back to it
     * when no key matches exactly.
     */
    public final static String DEFAULT_CONFIGURATOR = "defaultConfigurator";

    protected Logger log = Logger.getLogger(getClass());

    protected String filePath;

    protected String fileType;

    protected File rootDir;

    /**
     * Maps a perffix to its configurator, so a default configurator is held under two keys.
     */
    protected HashMap configuratorsMap = new HashMap();

    protected WizardInfo wizardInfo;

    protected String actualFilePath;

    /**
     * Top-level nodes: parentless module nodes, placeholder modules and info nodes without a
     * parent module; configure replaces the list on each run.
     */
    protected List nodes = null;

    /**
     * Module nodes by id, which addNode and addModuleNode use to attach children; configure
     * rebuilds it on each run.
     */
    protected HashMap moduleNodes = new HashMap();

    public WizardCongurationHelper(){
        wizardInfo = new WizardInfo();
        nodes = new ArrayList();
    }

    public void setRootDirectory(File file){
        rootDir = file;
    }

    public File getRootDirectory(){
        return rootDir;
    }

    public void setConfigurationFile(String filePath,String fileType){
        this.filePath = filePath;
        this.fileType = fileType;

    }

    /**
     * The type is the text after the last dot, e.g. "logs/app.xml" gives "xml"; without a dot the
     * type is null, and configure then uses the default configurator.
     */
    public void setConfigurationFile(String filePath){
        String type = null;
        int index = filePath.lastIndexOf(".");
        if (index >= 0){
            type = filePath.substring(index + 1,filePath.length());
        }
        setConfigurationFile(filePath,type);
    }

    public List getWizardNodes(){
        return nodes;
    }

    /**
     * The info is stored first because createConfigurator loads classes through its class loader
     * and each configurator is given it.
     */
    public void setConfiguration(Element elem,WizardInfo wizardInfo){
        this.wizardInfo = wizardInfo;
        this.setConfiguration(elem);
    }


    protected void setConfiguration(Element elem){
        NodeList list = elem.getElementsByTagName(CONFIGURATOR_ELE);
        int size = list.getLength();
        for (int i = 0; i < size; i++){
            Element e = (Element) list.item(i);
            if (e != null){
                setConfigurator(e);
            }
        }
    }

    protected void setConfigurator(Element elem){
        // If the class cannot be created the element is skipped, and the error is logged in
        // createConfigurator.
        WizardConfigurator configurator = createConfigurator(elem.getAttribute("class"));
        if (configurator != null){
            configurator.setConfiguration(elem,wizardInfo);
            // A later element with the same perffix replaces the earlier one in the map.
            configuratorsMap.put(elem.getAttribute(PERFFIX_ATT),configurator);
            String defaultStr = elem.getAttribute(DEFAULT_ATT);
            // Only the exact string "true" marks the default, and the last such element wins.
            if (defaultStr != null && defaultStr.equals("true")){
                configuratorsMap.put(DEFAULT_CONFIGURATOR,configurator);
            }
        }
    }

    public Element getConfiguration(Document doc){
        Element elem = doc.createElement("WizardConfiguration");
        elem.setAttribute("class",this.getClass().getName());
        getConfiguratorsDescriptor(elem,doc);
        return elem;
    }

    public void getConfiguratorsDescriptor(Element elem,Document doc){
        if (elem == null || configuratorsMap == null)
            return;
        // HashMap order is unspecified, so exported children may come out in a different order,
        // and the default configurator is exported a second time under the default key.
        Iterator it = configuratorsMap.keySet().iterator();
        while (it.hasNext()){
            String prefix = (String) it.next();
            WizardConfigurator configurator = (WizardConfigurator) configuratorsMap.get(prefix);
            if (prefix != null && configurator != null){
                Element e = getConfiguratorDescriptor(prefix,configurator,doc);
                if (e != null){
                    elem.appendChild(e);
                }
            }
        }
    }

    public Element getConfiguratorDescriptor(String prefix,WizardConfigurator configurator,Document doc){
        Element elem = configurator.getConfiguration(doc);
        if (elem != null){
            // Stamping the key on the configurator's own element lets setConfigurator store it
            // under the same key when it reads the element back.
            elem.setAttribute(PERFFIX_ATT,prefix);
        }
        return elem;
    }

    protected WizardConfigurator createConfigurator(String cls){
        WizardConfigurator result = null;
        if (cls != null){
            // The instance is created with the wizard's class loader and cast to
            // WizardConfigurator.
            result = (WizardConfigurator) WizardUtil.createWizardBuilder(cls,wizardInfo.getClassLoader());
        }
        // A null class name or a failed creation is reported to the log and to standard output,
        // and null is returned.
        if (result == null){
            log.error("Missing resource ( " + cls + " ) for this wizard - Please check with the support team <a href=\"http://www.vendor.example/\">http://www.vendor.example/</a>");
            System.out.println("Missing resource ( " + cls + " ) for this wizard - Please check with the support team <a href=\"http://www.vendor.example/\">http://www.vendor.example/</a>");
        }
        return result;
    }

    /**
     * Lookup order is the exact key, then the default configurator, and otherwise a
     * WizardException listing every key; e.g. keys "log" and "xml" and the request "txt" give "...
     * Supported types:</b> log , xml ]", in map order.
     */
    protected WizardConfigurator getConfigurator(String key) throws WizardException{
        WizardConfigurator result = (WizardConfigurator) configuratorsMap.get(key);
        if (result != null)
            return result;
        WizardConfigurator defaultResult = (WizardConfigurator) configuratorsMap.get(DEFAULT_CONFIGURATOR);
        if (defaultResult != null){
            return defaultResult;
        }
        StringBuffer message = new StringBuffer("Unsupported configuration type - [ <b> Supported types:</b> ");
        for (Iterator i = configuratorsMap.keySet().iterator(); i.hasNext();){
            String type = (String) i.next();
            message.append(type);
            if (i.hasNext()){
                message.append(" , ");
            }
        }
        message.append(" ]");
        throw new WizardException(message.toString());
    }


    public void init(){
    }

    public void configure() throws WizardException{
        // Fresh collections keep repeated runs from piling up nodes; the configurator is cleared
        // because the same instance is reused on each run.
        nodes = new ArrayList();
        moduleNodes = new HashMap();
        WizardConfigurator configurator = getConfigurator(fileType);
        configurator.clear();
        configurator.setFile(filePath);
        configurator.setActualFilePath(actualFilePath);
        configurator.setRootDirectory(getRootDirectory());
        configurator.parseConfiguration();
        addNodesToList(configurator.getInfoList(),configurator.getModsList());
    }

    public void addNodesToList(List infoList,List modsList){
        // Module nodes are built first so addNode finds declared parent modules instead of
        // creating placeholders for them.
        addModuleNodes(modsList);
        for (int i = 0; i < infoList.size(); i++){
            addNode(nodes,(WizardConfigurationDataInfo) infoList.get(i));
        }
    }

    protected void addNode(List nodes,WizardConfigurationDataInfo info){
        WizardConfigureNode n = null;
        // Only the exact type "Xml" gives an XML node, and its info must then be a
        // WizardConfigurationXMLPatternInfo or the cast fails.
        if (info.getType().equals("Xml")){
            n = new XMLWizardConfigureNode((WizardConfigurationXMLPatternInfo) info);
        }
        else
            n = new WizardConfigureNode(info);
        n.setWizardInfo(wizardInfo);
        String parentModuleName = info.getParentModuleName();
        String parentModuleId = info.getParentModuleId();
        // An empty module id falls back to the module name, e.g. id "" and name "Web" file the
        // node under "Web".
        if (parentModuleId == null || parentModuleId.length() == 0)
            parentModuleId = parentModuleName;
        if (parentModuleId != null){
            WizardModuleNode parent = (WizardModuleNode) moduleNodes.get(parentModuleId);
            // An unknown parent gets a placeholder module named after its id, added at top level
            // and registered so later infos share it.
            if (parent == null){
                parent = new WizardModuleNode();
                parent.setID(parentModuleId);
                parent.setName(parentModuleId);
                nodes.add(parent);
                moduleNodes.put(parentModuleId,parent);
            }
            parent.addChild(n);
        }
        else
            nodes.add(n);
    }

    protected void addModuleNodes(List modInfoNodes){
        if (modInfoNodes == null)
            return;
        WizardConfigurationModuleInfo n = null;
        // All module infos are indexed by id first, so a parent can be found whatever its position
        // in the list.
        HashMap modInfosMap = new HashMap();
        for (int i = 0; i < modInfoNodes.size(); i++){
            n = (WizardConfigurationModuleInfo) modInfoNodes.get(i);
            modInfosMap.put(n.getId(),n);
        }
        for (int i = 0; i < modInfoNodes.size(); i++){
            n = (WizardConfigurationModuleInfo) modInfoNodes.get(i);
            // Modules already built while their child was being built are skipped here.
            if (!moduleNodes.keySet().contains(n.getId()))
                addModuleNode(n,modInfosMap);
        }
    }

    protected void addModuleNode(WizardConfigurationModuleInfo modNodeInfo,HashMap map){
        // The early return builds each module once, even when several children reach it as their
        // parent.
        if (modNodeInfo == null || moduleNodes.containsKey(modNodeInfo.getId()))
            return;
        String parentId = modNodeInfo.getParentModuleId();
        WizardConfigurationModuleInfo parent = (WizardConfigurationModuleInfo) map.get(parentId);
        WizardModuleNode parentWizardModuleNode = null;
        if (parent != null){
            // The parent is built first so its node exists; e.g. with B listed before its parent
            // A, building B builds A at top level and then puts B under A. A module whose parent
            // id is unknown goes at top level.
            addModuleNode(parent,map);
            parentWizardModuleNode = (WizardModuleNode) moduleNodes.get(parent.getId());
        }
        WizardModuleNode mod = new WizardModuleNode();
        mod.setID(modNodeInfo.getId());
        // Without a name, the id is used as the display name.
        mod.setName(modNodeInfo.getName() == null ? modNodeInfo.getId() : modNodeInfo.getName());
        mod.setDescription(modNodeInfo.getDescription());
        mod.setWizardInfo(wizardInfo);
        moduleNodes.put(mod.getID(),mod);
        if (parentWizardModuleNode != null)
            parentWizardModuleNode.addChild(mod);
        else
            nodes.add(mod);
        moduleNodes.put(mod.getID(),mod);
    }

    public String getActualFilePath(){
        return actualFilePath;
    }

    public void setActualFilePath(String actualFilePath){
        this.actualFilePath = actualFilePath;
    }

    public WizardInfo getWizardInfo(){
        return wizardInfo;
    }

    /**
     * The new info is passed on to every configurator already created, so they use the same wizard
     * info as this helper.
     */
    public void setWizardInfo(WizardInfo wizardInfo){
        this.wizardInfo = wizardInfo;
        if (configuratorsMap != null){
            Iterator it = configuratorsMap.keySet().iterator();
            while (it.hasNext()){
                String prefix = (String) it.next();
                WizardConfigurator configurator = (WizardConfigurator) configuratorsMap.get(prefix);
                configurator.setWizardInfo(wizardInfo);
            }
        }
    }
}
