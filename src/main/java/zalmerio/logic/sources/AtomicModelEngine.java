/*
 * Builds and runs a sampling pipeline for one data session. init creates a SamplingEngine from the
 * publisher and session runtime and, when no transaction paradigms were given, uses every paradigm
 * the repository holds. It then loads data sources through a DataSourcesMgr, points the shared
 * DataMapping and AtomicModelReactor singletons at the configuration manager, and registers one
 * time-based sampler per paradigm. Call setConfigurationManager, setPublisher, setDataRule and
 * setModeMonitoringLinger before init, because init reads these fields. Another engine's init
 * re-points the same singletons.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * This class represents an engine that gets and process data into the platform.
 */
public class AtomicModelEngine {

    protected Logger log = Logger.getLogger(this.getClass());

    // -- Communication -----------
    protected Publisher bus = null; // this allows to pass data and event outside of the app structure
    /**
     * Passed to DataSourcesMgr, DataMapping and the reactor during init.
     */
    protected AtomicConfigurationManager confManager = null;
    protected DataSourcesMgr dsMgr = null; //Data source manger
    protected SamplingEngine sampExe = null;

    // -- Flow ---------------
    protected DataSessionRuntime dataSesRuntime; //this is a wrapper for data session (which is more than session information)
    protected TransactionParadigm[] transactionParadigms; //defines the transactions that this model handles.
    protected FilterCollection dataRule = null; //data rule, cloned into each transaction sampler
    protected MultiJobStatus jstat = null;
    // -- optimization
    protected OptimizeSamplers optimizeSamplers;

    /**
     * Only copied into samplers at registration, so changing it after init does not reach existing
     * samplers.
     */
    protected boolean modeMonitoringLinger = false; // a flag indicator if the model is alive or can be disposed.

    /**
     * Null paradigms make init load every paradigm from the repository.
     */
    public AtomicModelEngine(DataSessionRuntime _dataSesRuntime) {
        this(_dataSesRuntime, null);
    }

    public AtomicModelEngine(DataSessionRuntime _dataSesRuntime, TransactionParadigm[] _transactionParadigms) {
        dataSesRuntime = _dataSesRuntime;
        transactionParadigms = _transactionParadigms;
    }

    /**
     * The only constructor that sets a data rule. Otherwise call setDataRule before init.
     */
    public AtomicModelEngine(DataSessionRuntime _dataSesRuntime, TransactionParadigm[] _transactionParadigms, FilterCollection _dataRule) {
        dataSesRuntime = _dataSesRuntime;
        transactionParadigms = _transactionParadigms;
        dataRule = _dataRule;
    }

    public void init() {

        // create a sampler executor
        sampExe = new SamplingEngine(getPublisher(), dataSesRuntime);

        BrainConfigurationRepository brainConf = BrainConfigurationRepository.getRepository();

        // in case no trans paradigms defined, loads all existing trans paradigms
        if (transactionParadigms == null) {
            Collection col = brainConf.getTransactionsParadigms();
            // The raw collection's elements are copied into a typed array. An element that is not
            // a TransactionParadigm raises ArrayStoreException.
            transactionParadigms = (TransactionParadigm[]) col.toArray(new TransactionParadigm[col.size()]);
        }

        //instantiate the class
        optimizeSamplers = createOptimizeSamplers();

        // create data src manager
        dsMgr = new DataSourcesMgr(confManager, transactionParadigms);

        // map data source ids to their atomic paradigms
        DataMapping.getInstance().setAtomicConfigurationManager(confManager);

        // load all data sources
        dsMgr.loadSources();

        // initiat executor
        sampExe.init();

        // init atomic reactor
        AtomicModelReactor.getInstance().setConfManager(confManager);
        AtomicModelReactor.getInstance().setDataSourceMgr(dsMgr);
        // initReactor calls confManager.getParadigms(), so the configuration manager must be set
        // on the reactor first.
        AtomicModelReactor.getInstance().initReactor();

        // register samplers to executor
        registerAllSamplersForExecution();
    }

    /**
     * Hook that subclasses can override. Returning null makes optmizeSamplers pass lists through
     * unchanged.
     */
    protected OptimizeSamplers createOptimizeSamplers() {
        return new OptimizeSamplers();
    }

    protected void registerAllSamplersForExecution() {
        // samplers[i] always corresponds to transactionParadigms[i].
        ModelSampler[] samplers = new ModelSampler[transactionParadigms.length];
        ArrayList jlist = new ArrayList();
        for (int i = 0; i < transactionParadigms.length; i++) {
            // Null when the paradigm id has no entry in the manager's map; it is passed on as is.
            List list = dsMgr.getAllModelSamplerListForTranPdgm(transactionParadigms[i].getId());
            samplers[i] = getTransactionSamplerForTransaction(list, transactionParadigms[i].getId());
            samplers[i].setModeMonitoringLinger(isModeMonitoringLinger());
            if (dataRule != null) {
                // Each sampler gets a separate clone, re-identified with that sampler's id.
                FilterCollection flc = (FilterCollection) dataRule.clone();
                flc.setId(samplers[i].getId());
                samplers[i].setDataRules(flc);
            }
            // Runs after setDataRules, so any rule is already attached when the sampler
            // initializes.
            samplers[i].initSamplerWithRules();
            jlist.add(samplers[i].getJobStatus());
        }
        // Aggregates the per-sampler statuses in paradigm order. getJobStatus returns null until
        // this runs.
        jstat = new MultiJobStatus(jlist);
        sampExe.registerModelSamplers(samplers);
    }

    protected List optmizeSamplers(List samplersList) {
        if (optimizeSamplers != null) {
            return optimizeSamplers.optimizeSamplers(samplersList);
        }
        return samplersList;
    }

    /**
     * Before init, optimizeSamplers is null, so a direct call gets an unoptimized sampler.
     */
    public ModelSampler getTransactionSamplerForTransaction(List _samplers, String _tranId) {
        _samplers = optmizeSamplers(_samplers);
        return new TimeTransactionModelSampler(_samplers, _tranId);
    }

    public void start() {
        sampExe.start();
    }

    public void pause() {
        sampExe.pause();
    }

    /**
     * stop and close both end in dispose.
     */
    public void stop() {
        close();
    }

    public void close() {
        dispose();
    }

    /**
     * Stops the executor before disposing sources. A call before init, or a second call, throws
     * NullPointerException because dsMgr is null.
     */
    public void dispose() {
        sampExe.stop();
        dsMgr.dispose();
        bus = null;
        dsMgr = null;
    }

    /**
     * Empty hook. Configuration changes are not applied here.
     */
    public void configurationChanged() {
    }

    // ====== Setter & Getter =======
    public Publisher getPublisher() {
        return bus;
    }

    public void setPublisher(Publisher bus) {
        this.bus = bus;
    }

    public void setConfigurationManager(AtomicConfigurationManager confManager) {
        this.confManager = confManager;
    }

    public DataSessionRuntime getDataSesRuntime() {
        return dataSesRuntime;
    }

    public void setDataSesRuntime(DataSessionRuntime dataSesRuntime) {
        this.dataSesRuntime = dataSesRuntime;
    }

    public FilterCollection getDataRule() {
        return dataRule;
    }

    public void setDataRule(FilterCollection dataRule) {
        this.dataRule = dataRule;
    }

    public JobStatus getJobStatus() {
        return jstat;
    }

    public boolean isModeMonitoringLinger() {
        return modeMonitoringLinger;
    }

    public void setModeMonitoringLinger(boolean modeMonitoringLinger) {
        this.modeMonitoringLinger = modeMonitoringLinger;
    }
}
