package zalmerio.logic.util;

import java.util.HashSet;

import zalmerio.eye.logic.LogicMetaDataManager;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * Maps a type name and id to the metadata set of that object; unknown type names and unknown ids
 * both give null.
 */
public class LogicMetaDataManagerImpl implements LogicMetaDataManager {

	/**
     * Returns all the meta data declared for the xplg object (dataSession, Transaction or Workspace).
     * If there are no meta data for the xplg object, it returnes null.
     * @param type The type of the xplg object (DataSession, TransactionParadigm, Workspace)
     * @param id The id of the xplg object
     * @param searchInAncestors - weather to include the meta datas defined for ancestors in the search
     * @return The set of meta datas that are declared on that xplg object.
     */
	public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors) {
		return getMetaDatasByXplgObject(type, id, searchInAncestors, true);
	}
	
	/**
     * Returns all the meta data declared for the xplg object (dataSession, Transaction or Workspace).
     * If there are no meta data for the xplg object, it returnes null.
     * @param type The type of the xplg object (DataSession, TransactionParadigm, Workspace)
     * @param id The id of the xplg object
     * @param searchInAncestors - weather to include the meta datas defined for ancestors in the search
     * @param searchInDescendants - weather to include the meta datas defined for descendants in the search
     */
	public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors, boolean searchInDescendants) {
    	CtrlMgr mgr = ConfigMgr.getInstance().getCtrlMgr();
    	// Type names are matched case-sensitively; a null type throws.
    	if (type.equals("DataSession")) {
    		DataSession ds = mgr.getDataSessionById(id);
    		if (ds == null)
    			return null;
    		//include descendants of all types (sessionConfig, dataSession)
    		return mgr.getDataSessionMetaData(ds, searchInAncestors, true);
    	}
    	else if (type.equals("TransactionParadigm")) {
    		TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(id);
    		if (tran == null)
    			return null;
    		// Transactions have no descendant search, so searchInDescendants is not used here.
    		return mgr.getTransactionParadigmMetaData(tran, searchInAncestors);
    	}
    	else if (type.equals("Workspace")) {
    		Workspace ws = mgr.getWorkspaceById(id);
    		if (ws == null)
    			return null;
    		return mgr.getWorkspaceMetaData(ws, searchInAncestors, searchInDescendants);
    	}
		return null;
    }
}
