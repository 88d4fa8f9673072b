package zalmerio.logic.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

public class LogicUserContext {

	/**
	 * Returns weather the given workspace is visible to the given userContext
	 * according the logged user and its permissions and set of attached meta datas.
	 * @param userContext The userContext to check the visibility to
	 * @param ws The workspace to check
	 * @return True, if the given workspace is visible to the given userContext, 
	 * and false otherwise 
	 */
    public static boolean isWorkspaceVisible(UserContext userContext, Workspace ws) {
    	// A missing object is never visible, but a null context sees everything; the null-object
    	// check comes first, so a null object is hidden even without a context.
    	if (ws == null)
    		return false;
    	boolean result = true;
    	if (userContext == null)
    		return true;
		
    	UserSecurity user = userContext.getUser();
    	if (user != null) {
    		// Admins pass the permission check but still go through the metadata check below.
    		result = user.getUser().isAdmin() ||
    			user.isVisible(ws.getPermissions());
    	}
    	
    	if (result) {
    		//check user's meta datas
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().
    			getMetaDatasByXplgObjectAndType("Workspace", ws.getId(), true, false, true);
    		// Workspaces are checked with an extra trailing flag compared to the edit check, so
    		// the visible and editable metadata sets can differ.
    		result = result &&
    			userContext.metaDatasOk(mds);
    	}
    	return result;
    }
    
    /**
	 * Returns weather the given workspace is editable to the given userContext
	 * according the logged user and its permissions and set of attached meta datas.
	 * @param userContext The userContext to check the editability to
	 * @param ws The workspace to check
	 * @return True, if the given workspace is editable to the given userContext, 
	 * and false otherwise 
	 */
    public static boolean isWorkspaceEditable(UserContext userContext, Workspace ws) {
    	if (ws == null)
    		return false;
    	boolean result = true;
    	if (userContext == null)
    		return true;
		
    	UserSecurity user = userContext.getUser();
    	if (user != null) {
    		result = user.getUser().isAdmin() ||
    			user.isEditable(ws.getPermissions());
    	}
    	
    	if (result) {
    		//check user's meta datas
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().
    			getMetaDatasByXplgObjectAndType("Workspace", ws.getId(), true, false);
    		result = result &&
    			userContext.metaDatasOk(mds);
    	}
    	return result;
    }
    
    /**
	 * Returns weather the given data session is visible to the given userContext
	 * according the logged user and its permissions and set of attached meta datas.
	 * @param userContext The userContext to check the visibility to
	 * @param ds The data session to check
	 * @return True, if the given data session is visible to the given userContext, 
	 * and false otherwise 
	 */
    public static boolean isDataSessionVisible(UserContext userContext, DataSession ds) {
    	// Same order of checks as for workspaces: null object, then null context, then
    	// permissions, then metadata.
    	if (ds == null)
    		return false;
    	
    	boolean result = true;
    	if (userContext == null)
    		return true;
		
    	UserSecurity user = userContext.getUser();
    	if (user != null) {
    		// Data session permissions come from the control manager rather than from the session
    		// object.
    		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
    		result = user.getUser().isAdmin() ||
    			user.isVisible(ctrlMgr.getDataSessionPermissions(ds));
    	}
    	
    	if (result) {
    		//check user's meta datas
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().
    			getMetaDatasByXplgObjectAndType("DataSession", ds.getId(), true, true);
    		result = result &&
    			userContext.metaDatasOk(mds);
    	}
    	return result;
    }
    
    /**
	 * Returns weather the given data session is editable to the given userContext
	 * according the logged user and its permissions and set of attached meta datas.
	 * @param userContext The userContext to check the edit to
	 * @param ds The data session to check
	 * @return True, if the given data session is editable to the given userContext, 
	 * and false otherwise 
	 */
    public static boolean isDataSessionEditable(UserContext userContext, DataSession ds) {
    	if (ds == null)
    		return false;
    	
    	boolean result = true;
    	if (userContext == null)
    		return true;
		
    	UserSecurity user = userContext.getUser();
    	if (user != null) {
    		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
    		result = user.getUser().isAdmin() ||
    			user.isEditable(ctrlMgr.getDataSessionPermissions(ds));
    	}
    	
    	if (result) {
    		//check user's meta datas
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().
    			getMetaDatasByXplgObjectAndType("DataSession", ds.getId(), true, true);
    		result = result &&
    			userContext.metaDatasOk(mds);
    	}
    	return result;
    }
    
    /**
	 * Returns weather the given transaction is visible to the given userContext
	 * according the logged user and its permissions and set of attached meta datas.
	 * @param userContext The userContext to check the visibility to
	 * @param tran The transaction to check
	 * @return True, if the given transaction is visible to the given userContext, 
	 * and false otherwise 
	 */
    public static boolean isTransactionVisible(UserContext userContext, TransactionParadigm tran) {
    	return isTransactionVisible(userContext, tran, null);
    }
    
    /**
	 * Returns weather the given transaction is visible to the given userContext
	 * according the logged user and its permissions and set of attached meta datas.
	 * @param userContext The userContext to check the visibility to
	 * @param tran The transaction to check
	 * @param dataSessionId The id of the data session to which the transaction is added to.
	 * @return True, if the given transaction is visible to the given userContext, 
	 * and false otherwise 
	 */
    public static boolean isTransactionVisible(UserContext userContext, TransactionParadigm tran, String dataSessionId) {
    	if (tran == null)
    		return false;
    	
    	boolean result = true;
    	if (userContext == null)
    		return true;
		
    	UserSecurity user = userContext.getUser();
    	if (user != null) {
    		// Unlike workspaces and data sessions, transaction permissions are checked through the
    		// context, not the user object.
    		result = user.getUser().isAdmin() ||
    			userContext.isVisible(tran.getTransactionPermissions());
    	}
    	
    	if (result) {
    		//check user's meta datas
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().
    			getMetaDatasByXplgObjectAndType("TransactionParadigm", tran.getId(), true, true);
    		
    		//there is dataSessionId to join the transaction
    		if (dataSessionId != null) {
    			//remove all transaction meta datas defined for different data session
    			//where each data session can have few transactions of the same type 
    			mds = updateMetaDatasSetByTranAndDataSession(tran.getId(), dataSessionId, mds);
    		}
    		
    		result = result &&
    			userContext.metaDatasOk(mds);
    	}
    	return result;
    }
	
	
	/**
	 * Update the set of meta data to exclude meta datas objects defined for 
	 * absent data session-transaction relation.
	 * @param tranId The transaction id
	 * @param dataSessionId The data session id in which the transaction can join
	 * @param mds The set of the input meta dats
	 * @return The updated set of the input meta data
	 */
	public static HashSet updateMetaDatasSetByTranAndDataSession(String tranId, String dataSessionId, HashSet mds) {
		// Null and empty input are returned as is, so a null set stays null.
		if (mds == null || mds.isEmpty())
			return mds;
		
		MetaDataManager mgr = SiteManagment.getInstance().getMetaDataMgr();
		
		//the result should include meta datas objects that does not include information
		//on the data session or that include information on data session and type
		//and that data session and type exist in mds
		HashSet result = new HashSet();
		
		Iterator it = mds.iterator();
		MetaData md = null;
		HashMap metaDataChildrenMap = null;
		String transStr = null;
		
		//trans: comma separated entries, the transaction id follows the first '-'
		while (it.hasNext()) {
			md = (MetaData) it.next();
			
			//add it to result by default if there is no information on child containment
			//exist
			metaDataChildrenMap = mgr.getMetaDataChildrenMap(md.getId());
			
			if (metaDataChildrenMap != null) {
				//trans transactions are only those that belong to current data session
				transStr = (String) metaDataChildrenMap.get("DataSession-"+dataSessionId);
				if (transStr != null) { 
					
					String trans[] = transStr.split(",");
					String tId = null;
					int ind = -1;
					for (int i=0; i<trans.length; i++) {
						// An entry without '-' cannot name a transaction and is skipped.
						ind = trans[i].indexOf("-");
						if (ind == -1)
							continue;
						
						// Everything after the first '-' is the id, so ids that themselves contain
						// '-' still compare whole.
						tId = trans[i].substring(ind+1);
						if (tId.equals(tranId)) {
							//tran id was found
							result.add(md);
							break;
						}
					}
				}
				else {
					//there is no information on trans defined meta datas, 
					//ops, there is no dataSession attached to the meta data
					//always add to the output filtered mds set
					result.add(md);
				}
			}
			else {
				result.add(md);
			}
		}
		
		return result;
	}
	
    /**
	 * Returns weather the given transaction is editable to the given userContext
	 * according the logged user and its permissions and set of attached meta datas.
	 * @param userContext The userContext to check the edit to
	 * @param tran The transaction to check
	 * @return True, if the given transaction is editable to the given userContext, 
	 * and false otherwise 
	 */
    public static boolean isTransactionEditable(UserContext userContext, TransactionParadigm tran) {
    	return isTransactionEditable(userContext, tran, null);
    }
    
    /**
	 * Returns weather the given transaction is editable to the given userContext
	 * according the logged user and its permissions and set of attached meta datas.
	 * @param userContext The userContext to check the edit to
	 * @param tran The transaction to check
	 * @param dataSessionId The id of the data session to which the transaction is added to.
	 * @return True, if the given transaction is editable to the given userContext, 
	 * and false otherwise 
	 */
    public static boolean isTransactionEditable(UserContext userContext, TransactionParadigm tran, String dataSessionId) {
    	if (tran == null)
    		return false;
    	
    	boolean result = true;
    	if (userContext == null)
    		return true;
		
    	UserSecurity user = userContext.getUser();
    	if (user != null) {
    		result = user.getUser().isAdmin() ||
    			userContext.isEditable(tran.getTransactionPermissions());
    	}
    	
    	if (result) {
    		//check user's meta datas
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().
    			getMetaDatasByXplgObjectAndType("TransactionParadigm", tran.getId(), true, false);
    		//there is dataSessionId to join the transaction
    		if (dataSessionId != null) {
    			//remove all transaction meta datas defined for different data session
    			//where each data session can have few transactions of the same type 
    			mds = updateMetaDatasSetByTranAndDataSession(tran.getId(), dataSessionId, mds);
    		}
    		result = result &&
    			userContext.metaDatasOk(mds);
    	}
    	return result;
    }
}
