/*
 * Builds a wizard's node tree for one application from a stored XML configuration element.
 * setConfiguration only keeps the element. configure then creates a fresh root node and walks the
 * element's children: WizardNode elements become nodes of a configured class, WizardImport
 * elements pull in another wizard file, and WizardScannerNode elements run a configurator over the
 * application root to produce nodes. With the create flag false, an imported wizard is run inline
 * or its view controls are merged into the current controller; with it true, as in createRootNode,
 * placeholder import and scanner nodes are added instead. Errors collect in errorModel, and
 * setHost and setActualRootDir also stamp the wizard's metadata.
 */
package zalmerio.eye.admin.wizards.common.app;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardException;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.admin.wizards.common.config.WizardCongurationHelper;
import zalmerio.eye.admin.wizards.common.controlers.WizardConfigurationViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardImportNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardRootNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardScannerNode;
import zalmerio.eye.admin.wizards.generator.WizardGeneratorHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.meta.MetaData;

/**
 * @exclude
 *
 */
public class WizardApplicationHelper {

    protected static Logger log = Logger.getLogger(WizardApplicationHelper.class);


    public static final String WIZARD_IMPORT_ELE = "WizardImport";
    public static final String CONFIGURATOR_ELE = "Configurator";
    public static final String WIZARD_SCANNER_ELEM = "WizardScannerNode";
    public static final String PERFFIX_ATT = "perffix";
    public static final String WIZARD_CONF_PATH_ATT = "wizardConfigPath";
    public static final String CONFIG_CLASS_ATT = "configClass";

    /**
     * Application root directory, handed to every created node and to configurators.
     */
    protected File root;
    protected WizardInfo wizardInfo;

    protected WizardNode rootNode = null;
    /**
     * Element saved by setConfiguration and read by configure and createRootNode, so it must be
     * set first; when it is null the tree stays an empty root.
     */
    protected Element elemConfig;

    protected String host;

    /**
     * Root path as a string, passed along with root to nodes, imported wizards and configurators.
     */
    protected String actualRootDir;
    protected ErrorModel errorModel;

    /**
     * When true (the default), setHost rewrites the wizard's metadata id and name.
     */
    protected boolean createApplicationOnHost = true;

    /**
     * Starts with a blank WizardInfo and an empty error model, so setters and error reporting work
     * before configuration.
     */
    public WizardApplicationHelper() {
        wizardInfo = new WizardInfo();
        errorModel = new ErrorModel();
    }

    public void setApplicationRoot(File root) {
        this.root = root;
    }

    protected File getApplicationRoot() {
        return root;
    }

    public WizardNode getWizardRootNode() {
        return rootNode;
    }

    public void setConfiguration(Element elem, WizardInfo wizardInfo) {
        this.wizardInfo = wizardInfo;
        setConfiguration(elem);
    }

    protected void setConfiguration(Element elem) {
        this.elemConfig = elem;
    }

    /**
     * Records this helper's class name, plus the built tree's configuration when a root node
     * exists.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement("WizardApplication");
        elem.setAttribute("class", this.getClass().getName());
        if (rootNode != null) {
            Element e = rootNode.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }
        return elem;
    }

    /**
     * Visits only element children; unknown tags are ignored, and the first child that fails stops
     * the walk with false. A null element counts as success. One WizardManager is shared by all
     * imports at this level.
     */
    protected boolean addNodeChilds(Element elem, WizardNode parent, boolean createWizardImportNode) {
        if (elem == null) {
            return true;
        }

        NodeList list = elem.getChildNodes();
        int size = list.getLength();
        WizardManager manager = new WizardManager();
        boolean suc = true;

        for (int i = 0; i < size; i++) {
            Node n = list.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element e = (Element) n;
            if (e.getTagName().equals("WizardNode")) {
                suc = addNodeChild(e, parent, createWizardImportNode);
            } else if (e.getTagName().equals(WIZARD_IMPORT_ELE)) {
                suc = addImportingWizard(e, parent, manager, createWizardImportNode);
            } else if (e.getTagName().equals(WIZARD_SCANNER_ELEM)) {
                suc = addApplicationConfiguration(e, parent, createWizardImportNode);
            }

            if (suc == false) {
                return false;
            }
        }

        return suc;
    }

    protected boolean addNodeChild(Element elem, WizardNode parent, boolean createWizardImportNode) {
        // The node class is named by the "class" attribute and loaded through the wizard's class
        // loader; if it can't be created, the step fails.
        WizardNode node = (WizardNode) WizardUtil.createWizardBuilder(elem.getAttribute("class"),
                wizardInfo.getClassLoader());
        if (node != null) {
            // The node is attached and given root paths before its own configuration runs, and the
            // recursion then builds its child elements beneath it.
            parent.addChild(node);
            node.setRootDirectory(this.root);
            node.setRootDirString(this.actualRootDir);
            node.setConfiguration(elem, wizardInfo);
            return addNodeChilds(elem, node, createWizardImportNode);
        }

        return false;
    }

    protected boolean addImportingWizard(Element elem, WizardNode parent, WizardManager manager,
                                         boolean createWizardImportNode) {
        String wizardConfigPath = elem.getAttribute(WIZARD_CONF_PATH_ATT);
        // Element-driven imports always use the application root and no extra properties.
        return addImportingWizard(wizardConfigPath, parent, manager, getApplicationRoot(), null, createWizardImportNode);
    }

    protected boolean addImportingWizard(String wizardConfigPath, WizardNode parent, WizardManager manager,
                                         File applicationRoot, Properties globalProp) {
        // This overload always imports inline, never as a placeholder node.
        return addImportingWizard(wizardConfigPath, parent, manager, applicationRoot, globalProp, false);
    }

    protected boolean addImportingWizard(String wizardConfigPath, WizardNode parent, WizardManager manager,
                                         File applicationRoot, Properties globalProp, boolean createWizardImportNode) {

        // An empty or missing path fails the import.
        if (wizardConfigPath == null || wizardConfigPath.length() <= 0) {
            return false;
        }

        // The path is resolved inside the directory formed by WIZARD_DIR_PATH followed by this
        // wizard's path.
        File file = new File(new File(WizardManager.WIZARD_DIR_PATH +
                wizardInfo.getWizardPath()), wizardConfigPath);

        if (file == null || file.exists() == false) {
            return false;
        }

        WizardInfo info = manager.getWizardFromFile(file);
        // The imported wizard inherits settings from this wizard before anything else is applied.
        info.updateFromWizardInfo(wizardInfo);
        if (createWizardImportNode == false) {
            if (globalProp != null) {
                info.addExternalProperties(globalProp);
            }
            // Inline mode points the imported wizard at the same application root, so it works on
            // the same files.
            info.setParentRootDirectory(applicationRoot);
            info.setParentRootDirString(this.actualRootDir);
            DefaultWizardBuilder builder = (DefaultWizardBuilder) info.createWizardBuilder();
            WizardControler control = builder.getControler();

            List list = control.getViewControlsToRunOrDisplay();

            // no view controls to show: prepare the imported wizard's data directly
            if (list == null || list.isEmpty()) {
                boolean suc = control.prepareExportData();


                if (suc == false) {
                    log.error("Failed while preparing import data for wizard " + wizardInfo.getName());
                    // Export errors go both to the log and to this helper's errorModel.
                    String[] errors = control.getExportErrorModel().getErrors();
                    for (int i = 0; i < errors.length; i++) {
                        log.error(errors[i]);
                        this.errorModel.addError(errors[i]);
                    }
                    return false;
                } else {
                    WizardNode n = control.getExportData();
                    if (n != null) {
                        // The export root's children are grafted onto the parent; the export root
                        // itself is not added.
                        parent.addChilds(n.getChilds());
                    }
                }
            } else {
                addViewControlsToCurrent(parent, list);
            }
            return true;
        }


        // Placeholder mode: the imported wizard is represented by one selected node instead of
        // being run.
        WizardImportNode node = new WizardImportNode();
        String fileName = file.getName();
        if (fileName != null) {
            // Drops the extension: "import.xml" becomes "import". A name with no dot, or one
            // ending in a dot, is kept as is.
            int index = fileName.lastIndexOf(".");
            if (index != -1 && index < fileName.length() - 1) {
                fileName = fileName.substring(0, index);
            }
        }
        node.setWizardInfo(info);
        node.setID(fileName);
        node.setName(info.getName());
        node.setDescription(info.getDesc());
        node.setSelected(true);
        node.setWizardConfigPath(wizardConfigPath);

        WizardConfigurationViewControl control =
                WizardGeneratorHelper.getWizardConfigurationViewControl(info);

        // The config file path is set only when the imported wizard has a configuration view
        // control.
        if (control != null) {
            node.setConfigFilePath(control.getConfigFileStr());
        }

        parent.addChild(node);

        return true;
    }

    protected boolean addApplicationConfiguration(Element elem, WizardNode parent, boolean createScannerNode) {

        WizardScannerNode scannerNode = new WizardScannerNode();
        scannerNode.setConfiguration(elem);

        // In placeholder mode the scanner node itself is added and nothing is scanned.
        if (createScannerNode == true) {
            parent.addChild(scannerNode);
            return true;
        }

        WizardConfigurator wizardAppConf = null;
        WizardCongurationHelper configurationHelper = new WizardCongurationHelper();
        configurationHelper.setWizardInfo(this.wizardInfo);

        String cls = scannerNode.getFullClassPath();
        if (cls != "") {
            wizardAppConf = (WizardConfigurator)
                    WizardUtil.createWizardBuilder(cls, this.wizardInfo.getClassLoader());
            if (wizardAppConf != null) {
                // The configurator works on a fresh WizardInfo taken from the configuration
                // helper, updated from this wizard.
                WizardInfo info = configurationHelper.getWizardInfo();
                info.updateFromWizardInfo(wizardInfo);
                wizardAppConf.setWizardInfo(info);
                File dir = getApplicationRoot();
                // Without an application root, nothing is parsed and the method still returns true
                // with no nodes added.
                if (dir != null) {
                    wizardAppConf.setRootDirectory(dir);
                    wizardAppConf.setActualFilePath(actualRootDir);
                    wizardAppConf.parseConfiguration();

                    List infoList = wizardAppConf.getInfoList();
                    List modsList = wizardAppConf.getModsList();

                    // Both lists present but empty means the scan found nothing. This fails with a
                    // "no logs" error, plus a path hint unless the wizard mode is 1. A null list
                    // skips this check.
                    if (infoList != null && infoList.size() == 0 &&
                            modsList != null && modsList.size() == 0) {

                        String msg = "No logs were found under directory " + this.actualRootDir;
                        this.errorModel.addError(msg);
                        if (wizardInfo.getWizardMode() != 1) {
                            msg = "Please verify that the specified path is correct";
                            this.errorModel.addError(msg);
                        }

                        return false;
                    }

                    // The helper turns the scanned infos and modules into nodes, which are
                    // appended to the parent in order.
                    configurationHelper.addNodesToList(infoList, modsList);

                    List nodes = configurationHelper.getWizardNodes();

                    for (int i = 0; i < nodes.size(); i++) {
                        parent.addChild((WizardNode) nodes.get(i));
                    }

                }
            } else {
                // A configurator class that couldn't be created fails the step.
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void addViewControlsToCurrent(WizardNode parent, List wvcList) {
        if (wvcList == null) {
            return;
        }

        // Merges into this helper's own wizard controller, not into the imported wizard's.
        WizardControler wizardControler = ((DefaultWizardBuilder) wizardInfo.getWizardBuilder()).getControler();
        wizardControler.addViewControlsToCurrent(parent, wvcList);
    }

    /**
     * Resets errors and always starts from a new root node, so calling it again rebuilds the tree.
     * For a "winAuthentication" account whose root directory doesn't exist locally, the files are
     * fetched first by absolute path, and the tree is then built in inline mode.
     */
    public boolean configure() throws WizardException {
        clearErrorModel();
        rootNode = new WizardRootNode();


        if (wizardInfo != null) {
            if (wizardInfo.getAccount() != null &&
                    wizardInfo.getAccount().getType().equals("winAuthentication") &&
                    root != null && root.exists() == false) {
                wizardInfo.updateFileFromMedia(root.getAbsolutePath());
            }
        }
        return addNodeChilds(elemConfig, rootNode, false);
    }

    /**
     * Builds a separate placeholder tree; it ignores the build result and doesn't replace
     * rootNode.
     */
    public WizardNode createRootNode() {
        WizardNode node = new WizardRootNode();
        addNodeChilds(elemConfig, node, true);
        return node;
    }


    public WizardNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(WizardNode rootNode) {
        this.rootNode = rootNode;
    }

    public String getHost() {
        return host;
    }

    /**
     * Example with host "srv1": metadata id "42" becomes "srv1_42" and name "Logs" becomes "srv1
     * Logs". When no metadata exists, a new one is created with the current time in milliseconds
     * as its id. Ids or names already starting with the host are left alone, and an empty host or
     * "localhost" never prefixes the name. The host is always stored as the "host" property.
     */
    public void setHost(String host) {
        this.host = host;
        if (wizardInfo != null && createApplicationOnHost) {
            MetaData metaData = wizardInfo.getMetaData();
            if (metaData == null) {
                metaData = new MetaData();
                metaData.setId(String.valueOf(System.currentTimeMillis()));
                wizardInfo.setMetaData(metaData);
            } else {
                if (metaData.getId().startsWith(host) == false) {
                    metaData.setId(host + "_" + metaData.getId());
                }

            }

            if (metaData.getName().startsWith(host) == false &&
                    host.equals("") == false && host.equals("localhost") == false) {
                metaData.setName(host + " " + metaData.getName());
            }

            metaData.setProperty("host", host);
        }
    }

    public String getActualRootDir() {
        return actualRootDir;
    }

    /**
     * The "path" property is recorded only if metadata already exists; calling setHost first with
     * createApplicationOnHost set makes sure it does.
     */
    public void setActualRootDir(String actualRootDir) {
        this.actualRootDir = actualRootDir;
        if (wizardInfo != null) {
            MetaData metaData = wizardInfo.getMetaData();
            if (metaData != null) {
                metaData.setProperty("path", actualRootDir);
            }
        }
    }

    public ErrorModel getErrorModel() {
        return errorModel;
    }

    /**
     * Installs a new model, so an error model fetched earlier keeps its old errors.
     */
    public void clearErrorModel() {
        this.errorModel = new ErrorModel();
    }

    public boolean isCreateApplicationOnHost() {
        return createApplicationOnHost;
    }

    public void setCreateApplicationOnHost(boolean createApplicationOnHost) {
        this.createApplicationOnHost = createApplicationOnHost;
    }


}
