/*
 * Wizard step that points an application helper at a root directory and shows the nodes the helper
 * builds. setConfiguration takes the root from the rootDir attribute or the wizard's parent
 * directory, and creates the helper from the WizardApplication child element. doNext validates the
 * root, gives the helper the resolved root, the entered path and the host, runs its configure, and
 * copies its errors or its root node's children into this step. The root is kept both as a File (a
 * MediaFile when an SSH account is in use) and as the entered path string.
 */
package zalmerio.eye.admin.wizards.common.controlers;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.app.WizardApplicationHelper;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardApplicationViewControl extends WizardViewControl{

    public static final String WIZARD_APP_ELE = "WizardApplication";

    /**
     * Resolved root, joined to the wizard's parent directory when one is set.
     */
    protected File rootDir;

    protected WizardApplicationHelper helper;

    /**
     * Entered path after variable substitution and the '{' cut but not joined to the parent
     * directory; it appears in error messages and is passed to the helper as the actual root.
     */
    protected String rootDirString;

    protected String host;

    protected boolean isMultiDir  = false;

    /**
     * Full path before the cut, kept only for multi-directory paths.
     */
    protected String multiDirOrigRootDirString = null;

    public WizardApplicationViewControl(){
    }



    protected void setConfiguration(Element elem){
        super.setConfiguration(elem);
        // A missing attribute reads as an empty string, so the parent directory is used instead.
        String str = elem.getAttribute("rootDir");
        if (str != null && str.length() > 0){
            this.setRootDirectory(str);
        }
        else if (wizardInfo.getParentDirectory() != null)
            this.setRootDirectory(wizardInfo.getParentDirectory());
        Element e = WizardUtil.getFirstElementByTagName(elem,WIZARD_APP_ELE);
        if (e != null){
            initHelper(e);
        }
    }

    protected void initHelper(Element elem){
        helper =(WizardApplicationHelper) WizardUtil.createWizardBuilder(elem.getAttribute("class"),wizardInfo.getClassLoader());
        helper.setConfiguration(elem,wizardInfo);
    }



    public void setRootDirectory(File file){
        if (file != null)
            file = new File(ZalmerioUtil.replaceWithEnvVariables(file.getPath()));
        if (this.usingSshAccount()){
            if (file != null){
                // With an SSH account the path is wrapped in a MediaFile that is marked as a
                // directory.
                rootDir = new MediaFile(file.getPath());
                ((MediaFile) rootDir).setIsDirectory(true);
            }
            else{
                rootDir = file;
            }
        }
        else
            rootDir = file;
    }

    public void setRootDirectory(String file){
        if (file != null)
           file = ZalmerioUtil.replaceWithEnvVariables(file);
        // a '{' marks a multi-directory path; the root is the part before it
        int index = file.indexOf("{");
        // E.g. "/var/logs/{a,b}" sets the multi-directory flag and keeps "/var/logs/" as the root.
        if (index != -1){
            isMultiDir = true;
            multiDirOrigRootDirString = file;
            file = file.substring(0,index);
        }else{
            isMultiDir = false;
            multiDirOrigRootDirString = null;
        }
        File rootDirStringFile = null,rootDirectoryFile = null;
        if (this.usingSshAccount()){
            rootDirStringFile = new MediaFile(file);
            // Relative paths are joined to the parent directory, e.g. parent "/opt" and "logs"
            // give rootDir "/opt/logs" while rootDirString stays "logs".
            if (wizardInfo.getParentDirectory() == null)
                rootDirectoryFile = new MediaFile(rootDirStringFile.getPath());
            else
                rootDirectoryFile = new MediaFile(wizardInfo.getParentDirectory().getPath(),rootDirStringFile.getPath());
        }
        else{
            rootDirStringFile = new File(file);
            if (wizardInfo.getParentDirectory() == null)
                rootDirectoryFile = new File(file);
            else
                rootDirectoryFile = new File(wizardInfo.getParentDirectory(),file);
        }
        rootDirString = rootDirStringFile.getPath();
        // The File overload substitutes variables again and applies the SSH wrapping.
        setRootDirectory(rootDirectoryFile);
    }

    public File getRootDirectory(){
        return rootDir;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRootDirString() {
        return rootDirString;
    }

    public void setRootDirString(String rootDirString) {
        this.rootDirString = rootDirString;
    }

    public boolean doNext() {
        // Errors from an earlier attempt are cleared so only this attempt's errors are reported.
        clearErrorModel();
        if(!doValidation()) return false;
        try{
            helper.setApplicationRoot(rootDir);
            helper.setActualRootDir(rootDirString);
            // An empty or missing host falls back to "localhost".
            if (host != null && host.length() > 0)
                helper.setHost(host);
            else
                helper.setHost("localhost");
            boolean suc = helper.configure();
            if (!suc) {
                if (log.isDebugEnabled()) log.debug("Failed to create wizard");
                String[] errors = helper.getErrorModel().getErrors();
                if (errors != null && errors.length > 0) {
                    for (int i = 0; i < errors.length; i++) {
                        errorModel.addError(errors[i]);
                    }
                }
                return false;
            }
            WizardNode appNode = helper.getWizardRootNode();
            WizardNode node = getData();
            // The data node's children are replaced by the helper root's children, which are added
            // as the same objects.
            if (node != null){
                node.clearChilds();
                for (int i = 0; i < appNode.getChildsCount(); i++) {
                    node.addChild(appNode.getChildAt(i));
                }
            }
            return true;
        }
        catch(Exception e){
            // Any exception is turned into two error messages and a false result.
            errorModel.addError("Application wizard encountered building problems:");
            errorModel.addError(e.getMessage());
            System.out.println("e = " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Walks the chain of following views, running doNext on each auto-run view; a failed step does
     * not stop the walk.
     */
    protected void doNext(WizardViewControl view){
        if (view == null)
            return;
        if (view.isAutoRun())
            view.doNext();
        doNext(view.getNext());
    }

    protected boolean doValidation(){
        boolean result = super.doValidation();
        if (rootDirString == null || rootDirString.length() == 0){
            errorModel.addError("No application root path was specified");
            // In wizard mode 1 the second, advisory message is left out.
            if (wizardInfo.getWizardMode() != 1)
                errorModel.addError("Please specify the application root path");
            result= false;
        }
        else if (account == null && !rootDir.exists() && !isMultiDir){
            errorModel.addError("The directory " + rootDirString + " does not exist");
            if (wizardInfo.getWizardMode() != 1)
                errorModel.addError("Please verify that the specified path is correct");
            result= false;
        }
        else if (account == null && !rootDir.isDirectory() && !isMultiDir){
            errorModel.addError("The specified path " + rootDirString + " is not a directory");
            if (wizardInfo.getWizardMode() != 1)
                errorModel.addError("Please verify that the specified path is correct");
            result= false;
        }
        return result;
    }

    protected boolean prepareExportData(){
        // Export runs the whole validation and configure sequence again.
        return doNext();
    }

    public WizardApplicationHelper getHelper() {
        return helper;
    }

    public void setHelper(WizardApplicationHelper helper) {
        this.helper = helper;
    }

    public Element getConfiguration(Document doc) {
        // The helper's configuration is nested inside this view's element when both exist.
        Element elem = super.getConfiguration(doc);
        if (elem != null && helper != null){
            Element e = helper.getConfiguration(doc);
            if (e != null){
                elem.appendChild(e);
            }
        }
        return elem;
    }

    public boolean isMultiDir() {
        return isMultiDir;
    }

    public String getMultiDirOrigRootDirString() {
        return multiDirOrigRootDirString;
    }
}
