package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.model.AtomicModel;

/**
 * This class parses the data that arrives in a DataObj into atomic models.
 */
public class AtomicModelReactor {

    /**
     * Created eagerly at class load, so getInstance always returns this one object.
     */
    private static AtomicModelReactor current = new AtomicModelReactor();
    HashMap builders = null;

    protected AtomicConfigurationManager confManager = null;
    protected DataSourcesMgr dsMgr = null;
    protected boolean generateDanglingModels = false;
    ZalmeRioAtomicParadigm danglingParadigm = new ZalmeRioAtomicParadigm();
    
    public HashMap getBuilders() {
        return builders;
    }

    public void setBuilders(HashMap builders) {
        this.builders = builders;
    }

    public AtomicConfigurationManager getConfManager() {
        return confManager;
    }

    public void setConfManager(AtomicConfigurationManager confManager) {
        this.confManager = confManager;
    }

    public void setDataSourceMgr(DataSourcesMgr _dsMgr) {
        dsMgr = _dsMgr;
    }

    private AtomicModelReactor() {

    }

    public static synchronized AtomicModelReactor getInstance() {

        return current;
    }

    public void initReactor() {
    	// Called only so the paradigms get loaded now and not on the first data object. A null
    	// confManager throws here.
    	confManager.getParadigms();// force loading data
    }

    /**
     * Builds an atomic model with the dangling paradigm for data that has no matching paradigm.
     */
    public AtomicModel buildUnknownAtomic(DataObj dobj) {
        if (dobj == null) {
            return null;
        }
        // Unlike buildAtomicModel, this sets no timestamp on the model it returns.
        return danglingParadigm.buildAtomic(dobj.getModel(), dobj.getMetaData());
    }

    
    /**
     * Find matched paradigms and use them to create atomic model from the data retrieved from a DataObj.
     * The method itetrate on all atomic paradigms the builds the atomics. 
     * The method is assuming the fact that the no of paradigms is relatively small. 
     * 
     * @param dobj
     * @return
     */
    public AtomicModel[] buildAtomicModel(DataObj dobj) {
        // Always returns an array and never null: empty for null input, for data that is not a
        // model, or when no paradigm yields a model.
        ArrayList models = new ArrayList();
        if (dobj == null) {
            return new AtomicModel[0];
        }
        DataMapping dmap = DataMapping.getInstance();
        AtomicModelParadigm[] para = null;
        if (dobj.isModel()) {
            para = dmap.getParadigmForData(dobj); //get map between data object and its mapped paradigm
            // Without matching paradigms, at most one dangling model is made, and only when the
            // flag is on; if building it fails, a null can end up in the result.
            if ((para == null) || (para.length == 0)) { // unknown data paradigm
            	if(isGenerateDanglingModels()) // decide if to create dangling atomic
            		models.add(buildUnknownAtomic(dobj));
            } else {
            	AtomicModel m = null;  
            	for (int i = 0; i < para.length; i++) { //build atomic model via its paradigm
            		m = para[i].buildAtomic(dobj.getModel(), dobj.getMetaData());
            		if (m != null) {
            			// Falls back to the current time when the data carries no timestamp, so
            			// every returned model has one.
            			m.setTimestamp(dobj.getDataTimestamp() == null ? new Date() : dobj.getDataTimestamp()); //even if no timestamp in paradigm
            			models.add(m);
            		}
            	}
            }
            return (AtomicModel[]) models.toArray(new AtomicModel[models.size()]);
        } else {
            return new AtomicModel[0];
        }
    }

	/**
	 * @return the danglingParadigm
	 */
	public ZalmeRioAtomicParadigm getDanglingParadigm() {
		return danglingParadigm;
	}

	/**
	 * @param danglingParadigm the danglingParadigm to set
	 */
	public void setDanglingParadigm(ZalmeRioAtomicParadigm danglingParadigm) {
		this.danglingParadigm = danglingParadigm;
	}

	/**
	 * @return the generateDanglingModels
	 */
	public boolean isGenerateDanglingModels() {
		return generateDanglingModels;
	}

	/**
	 * @param generateDanglingModels the generateDanglingModels to set
	 */
	public void setGenerateDanglingModels(boolean generateDanglingModels) {
		this.generateDanglingModels = generateDanglingModels;
	}

	public void dispose(){
    	dsMgr = null;
    }
    
}
