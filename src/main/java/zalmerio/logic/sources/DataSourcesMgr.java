package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * This class manages all the {@link DataSource} in the zalmerio. The DataSourceMgr loads the data sources and
 * initializes their samplers per transaction paradigm.
 */
public class DataSourcesMgr {

    protected static Logger log = Logger.getLogger(DataSourcesMgr.class);
    // -------
    protected HashMap dsMap = null; // data source pool
    /**
     * Maps a transaction paradigm id to the array of data sources cloned for it, one per routine.
     */
    protected HashMap tranIdToDataSources = null; //map of transaction to associated data sources
    protected AtomicConfigurationManager confManager = null; //conf mngr
    protected TransactionParadigm[] transactionParadigms;

    public DataSourcesMgr(AtomicConfigurationManager _confManager) {
        this(_confManager, null);
    }

    public DataSourcesMgr(AtomicConfigurationManager _confManager, TransactionParadigm[] _transactionParadigms) {
        confManager = _confManager;
        transactionParadigms = _transactionParadigms;
        dsMap = new HashMap();
    }
    

    
    /**
     * Load all data sources from configuration and initial each data source with samplers.
     *  	//create samplers for all routines per data source
     * 		//then create samplers for TIME Trans
     */

    public void loadSources() {
        // Replaces the map made in the constructor with the manager's map.
        dsMap = confManager.getDataSourcesMap();
        // Bind all samplers to transaction 
        BrainConfigurationRepository brainConf = BrainConfigurationRepository.getRepository();

	// in case no trans paradigms defined, loads all existing trans paradigms
        if ((transactionParadigms == null)) {
            Collection col = brainConf.getTransactionsParadigms();
            transactionParadigms = (TransactionParadigm[]) col.toArray(new TransactionParadigm[col.size()]);
        }
        tranIdToDataSources = new HashMap();
        for (int i = 0; i < transactionParadigms.length; i++) {
        	//get all order routineas
            List routines = brainConf.getOrderRoutinePdgmForTranPdgm(transactionParadigms[i]);
        	// get all Samplers per data source and routine paradigm
            DataSource dsa[] = new DataSource[routines.size()];
            // build order samplers for specific transaction
            for (int j = 0; j < routines.size(); j++) {
                AtomicRoutineParadigm ap = (AtomicRoutineParadigm) routines.get(j);
                //conf manager is responsible for cross mapping. 
                String dsId = ((ZalmeRioAtomicParadigm) confManager.getParadigmById(ap.getAtomicParadigmID())).getDataSourceId();
                // Clone data source  for seperate job run
                try {
                    // A missing data source id makes this a null pointer rather than
                    // CloneNotSupportedException. A clone that fails leaves a null entry in the
                    // array, which later loops read.
                    dsa[j] = (DataSource) ((DataSource) dsMap.get(dsId)).clone();
                } catch (CloneNotSupportedException e) {
                    log.error("loadSources failed to clone data source", e);
                    continue; //next iteration
                }
                // Only sources already in RUN_STATE get samplers and producers; any other source
                // is kept but has none.
                if (dsa[j].getState() == DataSource.RUN_STATE) {
                    dsa[j].initSamplersOnSource(); // build per routine            	
                    dsa[j].initProducerssOnSource(); // build dependency model producers
                    Runtime.getRuntime().gc();
                }
            }
            // Called again, a paradigm id overwrites its earlier array.
            tranIdToDataSources.put(transactionParadigms[i].getId(), dsa);
        }
    }

    public ModelSampler[] getAllActiveSamplers() {
        return getAllSamplers();
    }

    /**
     * Returns samplers array from all data source for all transaction paradigm
     * @return
     */
    public ModelSampler[] getAllSamplers() {
        ArrayList list = new ArrayList();
        DataSource[] dsa = null;
        Collection col = tranIdToDataSources.values();
        for (Iterator iter = col.iterator(); iter.hasNext();) {
            dsa = (DataSource[]) iter.next(); // datasource of transaction
            for (int i = 0; i < dsa.length; i++) {
                ModelSampler msa[] = dsa[i].getAllModelSamplers();// samples of a datasource
                list.addAll(Arrays.asList(msa));
            }
        }
        return (ModelSampler[]) list.toArray(new ModelSampler[list.size()]);
    }

    /**
     * Returns samplers from all data source carrying specific transaction.
     * @param tpdgmId
     * @return
     */
    public ArrayList getAllModelSamplerListForTranPdgm(String tpdgmId) {
        // Null means the id is unknown, not that it has no samplers; a known id with no samplers
        // gives an empty list.
        if (tpdgmId == null || !tranIdToDataSources.containsKey(tpdgmId)) {
            return null;
        }
        DataSource[] dsarr = (DataSource[]) tranIdToDataSources.get(tpdgmId);
        ArrayList list = new ArrayList();
        for (int i = 0; i < dsarr.length; i++) {
            ModelSampler msa[] = dsarr[i].getAllModelSamplers();
            list.addAll(Arrays.asList(msa));

        }
        return list;
    }

    /**
     * Get data source by specific id.
     * @param id
     * @return
     */
    public DataSource getDataSourcebyId(String id) {
        if (id == null) {
            return null;
        }
        // Reads the shared pool, not the per-transaction clones.
        return (DataSource) dsMap.get(id);
    }

    public boolean suspendDataSource(String id) {
        return false;
    }

    public boolean resumeDataSource(String id) {
        return false;
    }

    public String updateDataSource(DataSource ds) {
        return ds.getId();
    }

    public boolean discardDataSource(DataSource ds) {
        return false;
    }

    /**
     * @return the tranIdToDataSources
     */
    public HashMap getTranIdToDataSources() {
        return tranIdToDataSources;
    }

    /**
     * @param tranIdToDataSources the tranIdToDataSources to set
     */
    public void setTranIdToDataSources(HashMap tranIdToDataSources) {
        this.tranIdToDataSources = tranIdToDataSources;
    }

    /**
     * @return the transactionParadigms
     */
    public TransactionParadigm[] getTransactionParadigms() {
        return transactionParadigms;
    }

    /**
     * @param transactionParadigms the transactionParadigms to set
     */
    public void setTransactionParadigms(TransactionParadigm[] transactionParadigms) {
        this.transactionParadigms = transactionParadigms;
    }

    /**
     * After this, most lookups throw a null pointer until loadSources runs again.
     */
    public void dispose() {
        dsMap = null;
        tranIdToDataSources = null;
    }
}
