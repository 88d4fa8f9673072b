/*
 * Drives one saved-search computation. init resolves the request's saved search and shared data
 * and builds the main module executer. execute runs that executer, then runs each module
 * configured for the saved search in priority order. If the main executer reports a failed last
 * run, execute first calls update on it and on every module, marks it completed and rebuilds it
 * before the normal run. Module builders are created by reflection from class names, and the
 * stopped flag set by stop is checked between steps.
 */
package zalmerio.eye.search.savedsearch.data.computation;

import java.lang.reflect.Constructor;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.builder.SavedSearchAggExecuterBuilder;
import zalmerio.eye.search.savedsearch.data.computation.builder.SavedSearchExecuterBuilder;
import zalmerio.eye.search.savedsearch.data.computation.builder.SavedSearchMainExecuterBuilder;
import zalmerio.eye.search.savedsearch.data.computation.builder.SavedSearchResultExecuterBuilder;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleSharedData;
import zalmerio.eye.system.ZalmeRioSystemProcess;

public class SavedSearchExecuter implements ZalmeRioSystemProcess, Cloneable {

    protected static Logger log = Logger.getLogger(SavedSearchExecuter.class);

    protected SavedSearchDataRequest request = null;
    /**
     * Main executer currently in use. stop() forwards to it, which is why runExecuter and
     * updateExecuter reassign it.
     */
    protected SavedSearchModuleExecuter moduleExecuter = null;
    protected boolean stopped = false;

    public SavedSearchDataRequest getRequest() {
        return request;
    }

    public void setRequest(SavedSearchDataRequest request) {
        this.request = request;
    }

    /**
     * Must be called before execute, which does nothing while this field is null. The field is
     * also null if the main builder returns null.
     */
    public void init() {
        preInit();
        SavedSearchModuleExecuter moduleExecuter = createMainModuleExecuter();
        init(moduleExecuter);
    }

    /**
     * Same steps as init. execute calls it to replace the main executer after a failed run has
     * been updated.
     */
    public void reinit() {
        preInit();
        SavedSearchModuleExecuter moduleExecuter = createMainModuleExecuter();
        init(moduleExecuter);
    }

    public void init(SavedSearchModuleExecuter executer) {
        this.moduleExecuter = executer;
    }

    /**
     * Creates shared data only when it is missing, so existing data is kept. Looks up the saved
     * search by id only when the search request lacks one; the module methods later read its id
     * from that object.
     */
    protected void preInit() {
        if (request != null && request.getSharedData() == null) {
            request.setSharedData(new SavedSearchModuleSharedData());
        }
        if (request != null && request.getSearchDataRequest() != null) {
            SearchDataRequest searchDataRequest = request.getSearchDataRequest();
            if (searchDataRequest.getSavedSearch() == null) {
                SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearchById(null, searchDataRequest.getSavedSearchId());
                searchDataRequest.setSavedSearch(savedSearch);
            }

        }
    }

    protected SavedSearchModuleExecuter createMainModuleExecuter() {
        SavedSearchExecuterBuilder mainBuilder = new SavedSearchMainExecuterBuilder(getRequest());
        return mainBuilder.build();
    }

    public void execute() {
        if (moduleExecuter == null) {
            return;
        }
        SavedSearchModuleExecuter mainModuleExecuter = moduleExecuter;
        // a previously failed run is first brought up to date, then the executer is rebuilt
        if (mainModuleExecuter != null && mainModuleExecuter.shouldRerunLastFailure()) {
            updateExecuter(mainModuleExecuter);
            updateSavedSearchModules();
            if (mainModuleExecuter != null) {
                mainModuleExecuter.completed();
            }
            // If the rebuilt main executer is null, execute ends without the normal run.
            reinit();
            if (moduleExecuter == null) {
                return;
            }
            mainModuleExecuter = moduleExecuter;
        }
        // When stopped, runExecuter returns at once, and the module loop then breaks before
        // running any module.
        runExecuter(mainModuleExecuter);
        runSavedSearchModules();
        // Completion is marked only when no stop arrived during the run.
        if (mainModuleExecuter != null && !isStopped()) {
            mainModuleExecuter.completed();
        }
    }

    protected void runSavedSearchModules() {
        Map<String, SavedSearchModuleConf> allModulesConfForSavedSearch = SavedSearchManager.getInstance().getAllModulesConfForSavedSearch(request.getSearchDataRequest().getSavedSearch().getId());
        if (MapUtils.isEmpty(allModulesConfForSavedSearch)) {
            log.error("no module Confs were found for  saved search " + request.getSearchDataRequest().getSavedSearchId());
            return;
        }
        // distinct drops configurations stored under more than one key. The stable sort orders by
        // ascending priority index, so indexes 3, 1, 2 run as 1, 2, 3, and ties keep map iteration
        // order.
        List<SavedSearchModuleConf> orderedModuleConfs = allModulesConfForSavedSearch.values().stream().distinct().sorted(Comparator.comparingInt(SavedSearchModuleConf::getPriorityIndex)).toList();
        for (SavedSearchModuleConf curr : orderedModuleConfs) {
            SavedSearchExecuterBuilder savedSearchExecuterBuilder = createBuilder(curr);
            if (savedSearchExecuterBuilder == null) {
                log.error("failed to build builder" + curr.getBuilderClass());
                continue;
            }
            SavedSearchModuleExecuter executer = savedSearchExecuterBuilder.build();
            if (executer == null) {
                continue;
            }
            // Checked before each module but after its executer is built. Module executers are not
            // stored, so stop() cannot reach one that is already running.
            if (this.isStopped()) {
                break;
            }
            executer.run();
        }

    }

    /**
     * Uses the same ordering as runSavedSearchModules but calls update on each module and never
     * checks the stopped flag.
     */
    protected void updateSavedSearchModules() {
        Map<String, SavedSearchModuleConf> allModulesConfForSavedSearch = SavedSearchManager.getInstance().getAllModulesConfForSavedSearch(request.getSearchDataRequest().getSavedSearch().getId());
        if (MapUtils.isEmpty(allModulesConfForSavedSearch)) {
            log.error("no module Confs were found for  saved search " + request.getSearchDataRequest().getSavedSearchId());
            return;
        }
        List<SavedSearchModuleConf> orderedModuleConfs = allModulesConfForSavedSearch.values().stream().distinct().sorted(Comparator.comparingInt(SavedSearchModuleConf::getPriorityIndex)).toList();
        for (SavedSearchModuleConf curr : orderedModuleConfs) {
            SavedSearchExecuterBuilder savedSearchExecuterBuilder = createBuilder(curr);
            if (savedSearchExecuterBuilder == null) {
                log.error("failed to build builder" + curr.getBuilderClass());
                continue;
            }
            SavedSearchModuleExecuter executer = savedSearchExecuterBuilder.build();
            if (executer == null) {
                continue;
            }
            executer.update();
        }
    }

    private SavedSearchExecuterBuilder createBuilder(SavedSearchModuleConf curr) {
        return createBuilder(curr, getRequest());

    }

    /**
     * getConstructor finds only a public no-argument constructor. Any failure, or a class that is
     * not a builder, is logged and returns null, which both module loops skip.
     */
    public static SavedSearchExecuterBuilder createBuilder(SavedSearchModuleConf curr, SavedSearchDataRequest savedSearchRequest) {
        String builderClass = curr.getBuilderClass();
        try {
            Class<?> aClass = Class.forName(builderClass);
            Constructor<?> constructor = aClass.getConstructor();
            Object o = constructor.newInstance();
            if (o instanceof SavedSearchExecuterBuilder) {
                SavedSearchExecuterBuilder builder = (SavedSearchExecuterBuilder) o;
                builder.setSavedSearchRequest(savedSearchRequest);
                builder.setModuleConf(curr);
                return builder;
            } else {
                log.error("the class is not instance of " + SavedSearchExecuterBuilder.class.getName());
            }
        } catch (Throwable e) {
            log.error("failed to create class for class "+builderClass);
        }

        return null;
    }

    protected void runExecuter(SavedSearchModuleExecuter executer) {
        if (isStopped()) {
            return;
        }
        // Stored before the run so that stop() reaches this executer while it runs.
        this.moduleExecuter = executer;
        if (executer != null) {
            executer.run();
        }
    }

    /**
     * Unlike runExecuter, this runs regardless of the stopped flag.
     */
    protected void updateExecuter(SavedSearchModuleExecuter executer) {
        this.moduleExecuter = executer;
        if (executer != null) {
            executer.update();
        }
    }

    protected SavedSearchModuleExecuter createResultModuleExecuter() {
        SavedSearchExecuterBuilder builder = new SavedSearchResultExecuterBuilder(getRequest()).setFixedInterval("last#last24Hours");
        return builder.build();
    }

    protected SavedSearchModuleExecuter createAggModuleExecuter() {
        SavedSearchExecuterBuilder builder = new SavedSearchAggExecuterBuilder(getRequest());
        return builder.build();
    }

    /**
     * Sets the flag before stopping the main executer, so checks made after its run see it.
     * Nothing in this class clears the flag, so later execute calls skip the main run and all
     * modules.
     */
    @Override
    public void stop() {
        setStopped(true);
        if (moduleExecuter != null) {
            moduleExecuter.stop();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

}
