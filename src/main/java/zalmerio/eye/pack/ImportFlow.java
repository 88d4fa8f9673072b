/*
 * Imports archives by extracting them into a fresh temp directory and passing the extracted tree
 * to a packing unit's unpackFromData. executeGeneralImport detects the kind of archive from its
 * content and checks in this order: an AllSupportInformation.xml file, a meta/Descriptor.xml
 * (module or configuration image), then a logs folder. Imported content goes under a parent module
 * that createImportParentModule derives from the folders holding the archive. Configuration-image
 * imports keep maps of illegal accounts and nodes for the caller to inspect afterwards. Some entry
 * points always delete the source archive, others only when asked.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.image.ConfigurationImagePackingUnit;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.XMLUtil;

public class ImportFlow {

    protected static Logger log = Logger.getLogger(ImportFlow.class);

    /**
     * Archive to import; setFile must be called before any execute method, since each one builds
     * its ArchiveService and temp directory name from it.
     */
    File archive = null;

    /**
     * Set only by executeImport; getLog reads the log manager from it.
     */
    LogPackingUnit logp = null;

    protected boolean overrideConfImage = false;

    /**
     * Replaced by a configuration-image unit's illegal-accounts map only when that map is
     * non-empty, so an earlier result otherwise stays.
     */
    protected HashMap accountsToCheck = new HashMap();

    protected HashMap xplgNodesToCheck = new HashMap();

    public ImportFlow() {
        super();
    }

    public void setFile(File _archive) {
        this.archive = _archive;
    }

    /**
     * Gets an unused directory under the temp path's imported folder: createTempFile reserves a
     * unique name that starts with the archive name, the file is deleted, and a directory is made
     * with that name.
     */
    private File creatUniqueDir() throws Exception {
        String root = Configuration.ZALMERIO_TEMP_PATH + "imported/";
        File imdir = new File(root);
        imdir.mkdir();
        File tmp = File.createTempFile(archive.getName(), "", imdir);
        String dirName = tmp.getAbsolutePath();
        tmp.delete();
        File rootDir = new File(dirName);
        rootDir.mkdirs();
        return rootDir;
    }

    private File createTempDir() throws Exception {
        return createTempDir(ArchiveService.getTempSiteRootDir());
    }
    
    /**
     * Same reserve-delete-mkdirs steps as creatUniqueDir, but under the given root directory.
     */
    private File createTempDir(String root) throws Exception {
        File imdir = new File(root);
        imdir.mkdir();
        File tmp = File.createTempFile(archive.getName(), "", imdir);
        String dirName = tmp.getAbsolutePath();
        tmp.delete();
        File rootDir = new File(dirName);
        rootDir.mkdirs();
        return rootDir;
    }

    /**
     * Content decides the unit: the first layout found wins, and if none matches, nothing is
     * unpacked. The archive is deleted only when toDeleteOldFile is set.
     */
    public void executeGeneralImport(boolean overrideConfImage, boolean toDeleteOldFile) throws Exception {
        ArchiveService archsvc = new ArchiveService(archive);
        File rootDir = creatUniqueDir();
        archsvc.extractAllToLocation(rootDir, true);
        PackingUnit unit = null;
        File dir = rootDir;
        // Default parent; it is replaced by a derived import module once a known layout is found.
        zalmerio.eye.Module parent = SiteManagment.getInstance().getModuleFromId("rootModule");

        boolean addModules = true;

        // A support bundle is unpacked from the extraction root as a root module under the derived
        // parent, with configuration-image override turned off.
        File f = new File(rootDir.getAbsoluteFile(), "AllSupportInformation.xml");
        if (f.exists()) {
            parent = createImportParentModule();
            ModulePackingUnit munit = new ModulePackingUnit();
            munit.setOverrideConfImage(false);
            munit.setModule(parent);
            munit.setIsRoot(true);
            unit = munit;
        }

        boolean alreadyUnPack = false;

        if (unit == null) {
            f = new File(rootDir.getAbsoluteFile(), "meta/Descriptor.xml");
            if (f.exists()) {
                try {
                    Document doc = XMLUtil.parseXML(f.getAbsolutePath());
                    if (doc != null) {
                        Element e = doc.getDocumentElement();
                        if (e != null) {
                            parent = createImportParentModule();
                            // A descriptor whose root is, or contains, a ConfigurationImage
                            // element is a configuration image. It is unpacked right here in mode
                            // 0, and alreadyUnPack makes the generic unpack below skip it.
                            if ((XMLUtil.getElementByTagName(e, "ConfigurationImage") == null) && !e.getTagName().equals("ConfigurationImage")) {
                                ModulePackingUnit munit = new ModulePackingUnit();
                                munit.setOverrideConfImage(false);
                                munit.setModule(parent);
                                munit.setIsRoot(true);
                                unit = munit;
                            } else {
                                ConfigurationImagePackingUnit cipu = new ConfigurationImagePackingUnit();
                                cipu.setModule(parent);
                                cipu.setIsRoot(true);
                                cipu.setImport(false);
                                cipu.setImagePackingMode(0);
                                cipu.unpackFromData(rootDir.getAbsolutePath());
                                if (cipu.getIllegalAccountsMap().size() != 0) {
                                    this.accountsToCheck = cipu.getIllegalAccountsMap();
                                }
                                if (cipu.getIllegalXplgNodesMap().size() != 0) {
                                    this.xplgNodesToCheck = cipu.getIllegalXplgNodesMap();
                                }
                                alreadyUnPack = true;
                                unit = cipu;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Parse or unpack failures are logged and rethrown, so no later detection runs
                    // and the archive is not deleted.
                    log.error("Failed to read meta/Descriptor.xml", ex);
                    throw ex;
                }
            }
        }

        // A log archive is unpacked from its logs subfolder, not from the extraction root, and is
        // attached to a derived parent only after unpacking.
        if (unit == null) {
            f = new File(rootDir.getAbsoluteFile(), "logs");
            if (f.exists()) {
                LogPackingUnit lunit = new LogPackingUnit();
                dir = f;
                unit = lunit;
            }
        }

        if (unit != null && !alreadyUnPack) {
            unit.unpackFromData(dir.getAbsolutePath());

            if (unit instanceof LogPackingUnit) {
                parent = createImportParentModule();
                LogBrowsingManager lbm = ((LogPackingUnit) unit).getLogBrowsingManager();
                SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);
            }
        }

        if (toDeleteOldFile) {
            archive.delete();
        }
    }

    /**
     * Rebuilds the archive's folder path as a chain of modules under rootModule. Under the temp
     * path, the part after that path is used; otherwise the absolute path. Folder names are
     * gathered upward while each parent exists on disk, then walked top-down. Example:
     * /data/in/x.zip starts at /data/in, adds "in" (since /data exists), then "data" (since /
     * exists), and stops at /, which has no parent. Result: data, then in, under rootModule. An
     * empty list returns rootModule itself.
     */
    protected zalmerio.eye.Module createImportParentModule() throws Exception {
        zalmerio.eye.Module rootModule = SiteManagment.getInstance().getModuleFromId("rootModule");
        zalmerio.eye.Module tmpModule = rootModule;
        LinkedList list = new LinkedList();
        File f = this.archive;
        if (f.getAbsolutePath().startsWith(new File(Configuration.ZALMERIO_TEMP_PATH).getAbsolutePath())) {
            f = new File(f.getAbsolutePath().substring(new File(Configuration.ZALMERIO_TEMP_PATH).getAbsolutePath().length()));
        } else {
            f = f.getAbsoluteFile();
        }

        f = f.getParentFile();
        for (File tmp = f; tmp != null && tmp.getParentFile() != null && tmp.getParentFile().exists(); tmp = tmp.getParentFile()) {
            list.addFirst(tmp.getName());
        }

        if (list.size() > 0) {
            // Index of all modules by id, so a member found by name is followed only if it is a
            // registered module.
            HashMap set = new HashMap();
            zalmerio.eye.Module[] modules = SiteManagment.getInstance().getAllModules();
            for (int i = 0; i < modules.length; i++) {
                set.put(modules[i].getId(), modules[i]);
            }

            for (int i = 0; i < list.size(); i++) {
                String str = (String) list.get(i);
                ModuleMember m = tmpModule.getMemberByName(str);
                if (m != null && set.containsKey(m.getId())) {
                    tmpModule = (zalmerio.eye.Module) set.get(m.getId());
                } else {
                    zalmerio.eye.Module newModule = new zalmerio.eye.Module();
                    newModule.setName(str);
                    // addModule returns the new id, which is looked up again so the next level is
                    // added under the stored module.
                    String id = SiteManagment.getAdminInstance().addModule(newModule, tmpModule);
                    tmpModule = SiteManagment.getInstance().getModuleFromId(id);
                }
            }
        }

        return tmpModule;
    }

    public void executeImport() throws Exception {
        executeImport(true);
    }

    /**
     * Imports one log archive; the unit is kept in logp so getLog can return its log manager
     * afterwards.
     */
    public void executeImport(boolean toDeleteOldFile) throws Exception {
        logp = new LogPackingUnit();
        this.execute(logp, toDeleteOldFile);
    }

    public void execute(PackingUnit unit) throws Exception {
        execute(unit, true);
    }

    /**
     * Unpacks only the first entry listed in the extraction root, so the archive should hold one
     * top-level folder; listFiles does not promise an order. If extraction yields no entries,
     * nothing is unpacked and the archive is kept.
     */
    public void execute(PackingUnit unit, boolean toDeleteOldFile) throws Exception {
        ArchiveService archsvc = new ArchiveService(archive);
        File rootDir = creatUniqueDir();
        archsvc.extractAllToLocation(rootDir, true);
        File dirs[] = rootDir.listFiles();
        if (dirs != null && dirs.length > 0) {
            File dir = dirs[0];
            unit.unpackFromData(dir.getAbsolutePath());

            if (toDeleteOldFile) {
                archive.delete();
            }
        }
    }

    /**
     * Unpacks the whole extraction root as a root module under the given parent, using
     * overrideConfImage, and then always deletes the archive.
     */
    public void executeImportModule(zalmerio.eye.Module parent) throws Exception {
        ModulePackingUnit modu = new ModulePackingUnit();
        modu.setOverrideConfImage(this.overrideConfImage);
        modu.setModule(parent);
        modu.setIsRoot(true);
        ArchiveService archsvc = new ArchiveService(archive);
        File rootDir = creatUniqueDir();
        archsvc.extractAllToLocation(rootDir, true);
        modu.unpackFromData(rootDir.getAbsolutePath());
        archive.delete();
    }

    public boolean executeImportConfigurationImage(zalmerio.eye.Module parent) {
        return executeImportConfigurationImage(parent, true);
    }

    public boolean executeImportConfigurationImage(zalmerio.eye.Module parent, boolean deleteAfterExtraction) {
        return executeImportConfigurationImage(parent, deleteAfterExtraction, 0);
    }

    /**
     * Extracts into a fresh directory directly under the configuration temp path and unpacks in
     * the given image packing mode. Any exception is logged and reported as false, and the archive
     * is not deleted in that case.
     */
    public boolean executeImportConfigurationImage(zalmerio.eye.Module parent, boolean deleteAfterExtraction, int imagePackingMode) {
        try {

            ArchiveService archsvc = new ArchiveService(archive);
            File rootDir = createTempDir(Configuration.ZALMERIO_TEMP_PATH);
            
            archsvc.extractAllToLocation(rootDir);
            ConfigurationImagePackingUnit cipu = new ConfigurationImagePackingUnit();
            if (cipu == null) {
                log.error("Failed to execute import configuration image from file " + archive.getAbsolutePath());
                return false;
            }
            cipu.setModule(parent);
            cipu.setIsRoot(true);
            cipu.setImport(false);
            cipu.setImagePackingMode(imagePackingMode);
            cipu.unpackFromData(rootDir.getAbsolutePath());
            // Non-empty illegal account and node maps are kept for getAccountsToCheck and
            // getXplgNodesToCheck.
            if (cipu.getIllegalAccountsMap().size() != 0) {
                this.accountsToCheck = cipu.getIllegalAccountsMap();
            }
            if (cipu.getIllegalXplgNodesMap().size() != 0) {
                this.xplgNodesToCheck = cipu.getIllegalXplgNodesMap();
            }
            if (deleteAfterExtraction) {
                archive.delete();
            }
            return true;
        } catch (Exception ex) {
            log.error("Failed to execute import configuration image", ex);
        }

        return false;
    }

    /**
     * Works only after executeImport has set logp.
     */
    public LogBrowsingManager getLog() {
        return logp.getLogBrowsingManager();
    }

    /**
     * Loads the root module first, then runs a log import of one fixed archive file.
     */
    public static void main(String[] args) throws Exception {
        SiteManagment.getInstance().getModuleFromId("rootModule");
        ImportFlow imf = new ImportFlow();
        imf.setFile(new File("C:/workspace/Zalmerio/Zalmerio/defaultroot/logeye/temp/Server_1061379639.zip"));
        imf.executeImport();
    }

    public boolean isOverrideConfImage() {
        return overrideConfImage;
    }

    public void setOverrideConfImage(boolean overrideConfImage) {
        this.overrideConfImage = overrideConfImage;
    }

    public HashMap getAccountsToCheck() {
        return accountsToCheck;
    }

    public void setAccountsToCheck(HashMap accountsToCheck) {
        this.accountsToCheck = accountsToCheck;
    }
    
    public HashMap getXplgNodesToCheck() {
        return xplgNodesToCheck;
    }

    public void setXplgNodesToCheck(HashMap xplgNodesToCheck) {
        this.xplgNodesToCheck = xplgNodesToCheck;
    }
}
