/*
 * Builds and keeps the shared state that log-admin knowledge adapters are created from. That state
 * is a LogAdminInventory wrapping a PatternInventory filled from every package's log/pattern tree,
 * the LogAdminConfiguration objects read from every package's log/admin tree, and the handlers
 * flattened out of those configurations. init rebuilds all three in a fixed order and then hands
 * the new inventory to each handler. isChanged polls the handlers and reruns init when one reports
 * a change, and createKnowledgeAdapter gives each new adapter a reference to this factory.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import zalmerio.eye.knowledge.KnowledgeAdapter;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeRequest;
import zalmerio.eye.knowledge.log.pattern.PatternConfiguration;
import zalmerio.eye.knowledge.log.pattern.PatternInventory;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;

public class LogAdminKnowledgeAdapterFactory extends KnowledgeAdapterFactory {

    /**
     * Matches one whitespace character at a time, so splitting "a  b" with it yields an empty
     * token between the two spaces.
     */
    protected Pattern defaultTokensSplitter = Pattern.compile("\\s", Pattern.MULTILINE);

    /**
     * All handlers of all configs, in config order; each updateHandlers call replaces it with a
     * new array, and isChanged compares references to detect that.
     */
    protected LogAdminHandler[] handlers;

    /**
     * Configurations from every package's log/admin tree, in package order and then directory
     * listing order.
     */
    protected LogAdminConfiguration[] configs;

    protected LogAdminInventory inventory;

    /**
     * Order matters: updateConfiuration must set the handlers array, and createInventory must
     * build the inventory, before initHandlers can pass that inventory to each handler. Being
     * synchronized, it cannot overlap createKnowledgeAdapter or the reinit inside isChanged.
     */
    @Override
    public synchronized void init() {
        createInventory();
        updateConfiuration();
        initHandlers();
    }

    public void createInventory() {
        LogAdminInventory inventory = new LogAdminInventory();
        inventory.setPatternInventory(createPatternInventory());
        setInventory(inventory);
    }

    /**
     * Adds each configuration to the inventory in collection order, then calls the no-argument
     * init once, after every configuration is in. With no packages or no readable files, only that
     * final init runs.
     */
    public PatternInventory createPatternInventory() {
        PatternInventory inventory = new PatternInventory();
        ArrayList configsList = new ArrayList();
        KnowledgePackage[] packages = this.knowledgeConfig.getPackages();
        for (int i = 0; i < packages.length; i++) {
            updatePatternConfiuration(packages[i], configsList);
        }
        PatternConfiguration config;
        for (int i = 0; i < configsList.size(); i++) {
            config = (PatternConfiguration) configsList.get(i);
            inventory.init(config);
        }
        inventory.init();
        return inventory;
    }

    public void updatePatternConfiuration(KnowledgePackage knowledgePackage, ArrayList configList) {
        // Scans the package directory's log/pattern subtree; a missing directory contributes
        // nothing.
        File f = new File(knowledgePackage.getPackageDir(), "log/pattern");
        updatePatternConfiuration(knowledgePackage, f, configList);
    }

    public void updatePatternConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList configList) {
        if (dir == null) {
            return;
        }
        dir = dir.getAbsoluteFile();
        if (!dir.exists()) {
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read, hence the
        // null check; its ordering is not guaranteed, so configuration order can differ between
        // file systems.
        File files[] = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        File file;
        PatternConfiguration config;
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                file = files[i];
                // Subdirectories are walked depth-first, and their configurations land at the
                // point where the directory appears in the listing.
                if (file.isDirectory()) {
                    updatePatternConfiuration(knowledgePackage, file, configList);
                    continue;
                }
                // A file that yields no configuration comes back as null and is skipped.
                config = PatternConfiguration.getPatternConfiguration(file, knowledgePackage);
                if (config != null) {
                    configList.add(config);
                }
            }
    }

    /**
     * Rebuilds configs from every package's log/admin tree, then derives handlers from them. It
     * expects getPackages to return an array; with zero packages, both fields become empty arrays
     * rather than null.
     */
    public void updateConfiuration() {
        ArrayList configsList = new ArrayList();
        KnowledgePackage[] packages = this.knowledgeConfig.getPackages();
        for (int i = 0; i < packages.length; i++) {
            updateLogAdminConfiuration(packages[i], configsList);
        }
        setConfigs((LogAdminConfiguration[]) configsList.toArray(new LogAdminConfiguration[configsList.size()]));
        updateHandlers();
    }

    public void updateHandlers() {
        ArrayList handlersList = new ArrayList();
        // Handlers keep the order of their configurations, e.g. configs holding [a,b] and [c] give
        // [a,b,c].
        for (int i = 0; i < configs.length; i++) {
            handlersList.addAll(configs[i].getHandlersList());
        }
        setHandlers((LogAdminHandler[]) handlersList.toArray(new LogAdminHandler[handlersList.size()]));
    }

    /**
     * Unlike updateLogAdminConfiuration, this variant puts each configuration's handlers straight
     * into the list instead of the configuration objects.
     */
    public void updateConfiuration(KnowledgePackage knwoledgePackage, ArrayList handlersList) {
        File f = new File(knwoledgePackage.getPackageDir(), "log/admin");
        updateConfiuration(knwoledgePackage, f, handlersList);
    }

    /**
     * Pushes the current inventory into every handler; a null handlers array leaves nothing to do.
     */
    public void initHandlers() {
        LogAdminHandler[] handlers = getHandlers();
        if (handlers != null) {
            LogAdminInventory inv = getInventory();
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].updateInventory(inv);
            }
        }
    }

    public void updateConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList handlersList) {
        if (dir == null) {
            return;
        }
        dir = dir.getAbsoluteFile();
        if (!dir.exists()) {
            return;
        }
        File files[] = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        File file;
        LogAdminConfiguration config;
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                file = files[i];
                if (file.isDirectory()) {
                    updateConfiuration(knowledgePackage, file, handlersList);
                    continue;
                }
                config = LogAdminConfiguration.getLogAdminConfiguration(file, knowledgePackage);
                if (config != null) {
                    handlersList.addAll(config.getHandlersList());
                }
            }
    }

    public void updateLogAdminConfiuration(KnowledgePackage knowledgePackage, ArrayList configList) {
        // File ignores the trailing slash, so this scans the same log/admin directory.
        File f = new File(knowledgePackage.getPackageDir(), "log/admin/");
        updateLogAdminConfiuration(knowledgePackage, f, configList);
    }

    public void updateLogAdminConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList configList) {
        if (dir == null) {
            return;
        }
        dir = dir.getAbsoluteFile();
        if (!dir.exists()) {
            return;
        }
        File files[] = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        File file;
        LogAdminConfiguration config;
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                file = files[i];
                if (file.isDirectory()) {
                    updateLogAdminConfiuration(knowledgePackage, file, configList);
                    continue;
                }
                config = LogAdminConfiguration.getLogAdminConfiguration(file, knowledgePackage);
                if (config != null) {
                    configList.add(config);
                }
            }
    }

    public LogAdminHandler[] getHandlers() {
        return handlers;
    }

    public void setHandlers(LogAdminHandler[] handlers) {
        this.handlers = handlers;
    }

    public LogAdminInventory getInventory() {
        return inventory;
    }

    public void setInventory(LogAdminInventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Each call builds a fresh adapter bound to this factory; the request does not affect what is
     * built.
     */
    @Override
    public synchronized KnowledgeAdapter createKnowledgeAdapter(KnowledgeRequest request) {
        KnowledgeAdapter result = new LogAdminKnowledgeAdapter();
        result.initWithFactory(this);
        return result;
    }

    public Pattern getDefaultTokensSplitter() {
        return defaultTokensSplitter;
    }

    public void setDefaultTokensSplitter(Pattern defaultTokensSplitter) {
        this.defaultTokensSplitter = defaultTokensSplitter;
    }

    public LogAdminConfiguration[] getConfigs() {
        return configs;
    }

    public void setConfigs(LogAdminConfiguration[] configs) {
        this.configs = configs;
    }

    @Override
    public boolean isChanged(boolean doUpdate) {
        // Local snapshot, because init may swap this.handlers from another thread while this loop
        // runs.
        LogAdminHandler handlers[] = this.handlers;
        if (handlers != null)
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i].isChanged()) {
                    synchronized (this) {
                        // Reinitializes only if no other thread has replaced the handlers array
                        // since the snapshot; either way the change is reported as true.
                        if (handlers == this.handlers) {
                            init();
                        }
                    }
                    return true;
                }
            }
        return false;
    }
}
