/*
 * Holds one shared engine that loads knowledge packages and adapter factories from folders under
 * the knowledge root, and hands out repositories that are initialized on first use. Building the
 * engine runs init, which collects the package folders under repository/system and repository/user
 * into the configuration. It then gives that configuration to new, uninitialized repositories and
 * registers one adapter factory per file found under adapters. Last, it sets up a file watcher
 * over the two repository folders. checkForChanged uses that watcher to swap in a fresh engine, or
 * else lets each factory refresh itself; updateKnowledge unpacks an archive under the root and
 * clears the engine so the next getInstance rebuilds it.
 */
package zalmerio.eye.knowledge;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.knowledge.repository.KnowledgeRepositories;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class KnowledgeEngine {
    protected static Logger log=Logger.getLogger(KnowledgeEngine.class);
    /**
     * Base for every path the engine reads: adapters/, repository/system/ and repository/user/ are
     * appended to it, and updateKnowledge extracts archives into it.
     */
    public static final String KNOWLEDGE_PATH=Configuration.ZALMERIO_ROOT_PATH + "knowledge/";
    protected static final FileFilter KNOWLEDGE_FILE_FILETR=new KnowledgeFileFilter();
    
    /**
     * Filled together with adaptersList by addAdapterFactory; the list keeps every factory in load
     * order, while the map keys them by getType, so a second factory with the same type replaces
     * the first in the map but both stay in the list.
     */
    protected HashMap adaptersMap=new HashMap();
    protected ArrayList adaptersList=new ArrayList();
    protected KnowledgeConfiguration knowledgeConfig=new KnowledgeConfiguration();
    protected KnowledgeRepositories repositories=new KnowledgeRepositories();
    /**
     * Volatile so the unlocked first check in doRepositoriesInit sees the true written inside the
     * lock.
     */
    protected volatile boolean isRepositoriesInit=false;
    protected FileWatcher knowledgeWatcher=null;
    
    /**
     * The single engine; null until the first getInstance call, and set back to null by
     * updateKnowledge.
     */
    private static volatile KnowledgeEngine current=null;
    private KnowledgeEngine() {
        // Construction does all of init's disk scanning, so the first getInstance call pays for
        // it.
        init();
    }
    
    /**
     * Lazy double-checked creation; current is volatile, so a thread that sees it set also sees
     * the fully built engine.
     */
    public static KnowledgeEngine getInstance() {
        if (current == null) {
            synchronized (KnowledgeEngine.class) {
                if (current == null)
                    current=new KnowledgeEngine();
            }
        }
        return current;    
    }
    
    
    
    public void init() {
        // The fresh configuration must exist before the next steps: initPackages stores the
        // package list in it, and initRepositories and every adapter factory are given this same
        // object.
        knowledgeConfig=new KnowledgeConfiguration();
        initPackages();
        initRepositories();
        File f=new File(KNOWLEDGE_PATH + "adapters/");
        initAdaptersDir(f);
        knowledgeWatcher=new FileWatcher();
        // Watches the same two folders that initPackages scans, so isPackagesChanged reflects
        // changes to package content.
        knowledgeWatcher.setFiles(new File[] {new File(KNOWLEDGE_PATH + "repository/system/"), new File(KNOWLEDGE_PATH + "repository/user/")});
        knowledgeWatcher.setIncludeDirectoryModified(true);
        knowledgeWatcher.setIncludeSubDirs(true);
        knowledgeWatcher.setFilter(KNOWLEDGE_FILE_FILETR);
        
    }
    
    protected void initRepositories() {
        repositories=new KnowledgeRepositories();
        repositories.setKnowledgeConfig(knowledgeConfig);
        isRepositoriesInit=false; // will be initialized by the first request
    }
    
    /**
     * Runs repositories.initRepositories at most once per engine; the second check inside the lock
     * stops two threads that both saw false from initializing twice.
     */
    protected void doRepositoriesInit() {
        if (!isRepositoriesInit) {
            synchronized (this) {
                if (!isRepositoriesInit) { // double check for performance
                    repositories.initRepositories();
                    isRepositoriesInit=true;
                }
            }    
        }
    
    }
    
    protected void initAdaptersDir(File dir) {
        dir=dir.getAbsoluteFile();
        
        if (!dir.exists())
            return;
        // Subfolders are walked recursively, and every other entry the default filter accepts is
        // treated as one adapter definition.
        File[] files=dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    initAdaptersDir(files[i]);
                } else {
                    initAdapterFactory(files[i]); 
                }
            }
        }
    }
  
    /**
     * Parses the file, builds the factory from its root element, and then gives it the shared
     * configuration and that element before init and registration. Any exception is logged and
     * only this file is skipped; that includes a parse error, or a ClassCastException when the
     * built object is not a factory.
     */
    protected void initAdapterFactory(File f) {
        try {
          
            Document doc=XMLUtil.parseXML(f.getAbsolutePath());
            Element e=doc==null?null:doc.getDocumentElement();
            if (e != null) {
                KnowledgeAdapterFactory adapter=(KnowledgeAdapterFactory)Configurator.createInstance(e);
                if (adapter != null) {
                    adapter.setKnowledgeConfig(knowledgeConfig);
                    adapter.setConfiguration(e);
                    adapter.init();
                    addAdapterFactory(adapter);
                }
            }
        } catch (Exception e) {
                log.error("init adapter factory",e);
        }  
    }
    
    /**
     * Init knowledge packages from the default directories
     */
    protected void initPackages() {
        // Replaces the configuration's package list with what is found on disk now.
        initPackages(knowledgeConfig);
    }
   
    /**
     * Init knowledge packages from the default directories
     */
    static public void initPackages(KnowledgeConfiguration knowledgeConfig) {
        // System folders are scanned before user folders, so system packages come first in the
        // array.
        ArrayList list=new ArrayList();
        initPackagesDir(new File(KNOWLEDGE_PATH + "repository/system/"), list);
        initPackagesDir(new File(KNOWLEDGE_PATH + "repository/user/"), list);
        knowledgeConfig.setPackages((KnowledgePackage[])list.toArray(new KnowledgePackage[list.size()]));
    }
    
    static public void initPackagesDir(File dir, ArrayList list) {
        dir=dir.getAbsoluteFile();
        if (!dir.exists())
            return ;
        
        // A folder holding package.xml is one package, and its subfolders are not searched. For
        // example, with user/a/package.xml and user/a/b/package.xml only a is added. This holds
        // even when the file fails to load and nothing is added.
        File f=new File(dir, "package.xml");
        if (f.exists()) {
            KnowledgePackage knowPackage=KnowledgePackage.getKnowledgePackage(f);
            if (knowPackage != null) 
                list.add(knowPackage);
            return; // ******* Found Package
        }     
        File[] files=dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    initPackagesDir(files[i], list);
                }
            }
        }  
    }
    
    public boolean isValid() {
        // Only the system repository folder is checked; the user folder and adapters folder may be
        // absent.
        File f=new File(KNOWLEDGE_PATH + "repository/system/");
        return f.exists();
    }
    
    protected void addAdapterFactory(KnowledgeAdapterFactory adapter) {
        adaptersList.add(adapter);
        adaptersMap.put(adapter.getType(), adapter);
    }
    
    public KnowledgeAdapterFactory getKnowledgeAdapterFactory(String type) {
        // Returns null for a type no loaded factory reported.
        return (KnowledgeAdapterFactory)adaptersMap.get(type);
    }
    
   public KnowledgeRepositories getRepositories() {
        // First access triggers the one-time repository initialization.
        doRepositoriesInit();
        return repositories;
    }
    
    public void setRepositories(KnowledgeRepositories repositories) {
        this.repositories=repositories;
        // Marking it initialized keeps doRepositoriesInit from calling initRepositories on the
        // supplied object.
        isRepositoriesInit=true; // manually set repositories
        
    }
    
    public KnowledgeConfiguration getKnowledgeConfig() {
        return knowledgeConfig;
    }
    
    public void setKnowledgeConfig(KnowledgeConfiguration knowledgeConfig) {
        this.knowledgeConfig=knowledgeConfig;
    }
    
    public List getAdaptersList() {
        return adaptersList;
    }
    
    public void setAdaptersList(ArrayList adaptersList) {
        this.adaptersList=adaptersList;
    }
    
    public HashMap getAdaptersMap() {
        return adaptersMap;
    }
    
    public void setAdaptersMap(HashMap adaptersMap) {
        this.adaptersMap=adaptersMap;
    }
    
    public static void checkForChanged() {
        // Returns without creating an engine when none exists yet, so polling never forces the
        // initial load.
        synchronized (KnowledgeEngine.class) { 
            if (current == null) // no need to check
                return;
        }
        KnowledgeEngine engine=getInstance();
        if (engine != null && engine.isPackagesChanged()) {
            synchronized (KnowledgeEngine.class) {
                // Replaces the engine only if no other thread has already replaced or cleared it
                // since it was read.
                if (current == engine) 
                    current=new KnowledgeEngine();
            }
        } else if (engine != null) {
           // When packages are unchanged, each factory is asked to check and apply its own updates
           // instead of rebuilding the whole engine.
           engine.isAdaptersChanged(true);
        }  
    }
    
    public boolean isPackagesChanged() {
        return knowledgeWatcher != null && knowledgeWatcher.isFileChanged(false);
    }
    
    public boolean isAdaptersChanged(boolean doUpdate) {
        boolean result=false;
        KnowledgeAdapterFactory factory;
        List list=getAdaptersList();
        for (int i = 0; i < list.size(); i++) {
            factory=(KnowledgeAdapterFactory)list.get(i);
            // Every factory is asked even after one reports a change, so each gets its doUpdate
            // chance; the result is true if any changed.
            if (factory.isChanged(doUpdate)) {
                result=true;
            }
        }
        return result;
    }
    
    /**
     * Accepts every file and folder except folders that contain package.xml.
     */
    static class KnowledgeWatcherFilter implements FileFilter {

        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                File f=new File(pathname, "package.xml");
                if (f.exists())
                    return false;
            } 
            return true;
        }
        
    }
    
    /**
     *  Update the knowledge from an archive file like knowledge.zip
     *  @param file file that contain knowledge zip file
     */
    public static void updateKnowledge(File file) throws Exception {
        // A missing archive is ignored without error.
        if (!file.exists()) 
            return;
        // Extraction and reset run under the class lock, so getInstance and checkForChanged wait
        // until the files are in place. Code that already holds the old engine keeps using it.
        synchronized (KnowledgeEngine.class) {
            ArchiveService srcs=new ArchiveService(file);
            srcs.extractAllToLocation(KNOWLEDGE_PATH);
            current=null;
        }
    }
}
