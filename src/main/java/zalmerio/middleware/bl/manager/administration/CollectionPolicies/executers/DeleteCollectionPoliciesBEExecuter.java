/*
 * Deletes every policy whose id is given, collecting failures instead of stopping at the first.
 * Errors that the system manager flags as appended are gathered as policy names with attached
 * logs; other error texts are concatenated. One MiddlewareException with all the text is thrown at
 * the end. It returns true when ids is null or nothing failed.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.eye.error.ErrorModel;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class DeleteCollectionPoliciesBEExecuter extends  BEExecuter {

	private String[] ids;
	
	@Override
	protected Object executeProcess() throws Exception {
		LogCollectionSystemManager systemManager = LogCollectionSystemManager.getInstance();
		ErrorModel erroModel = new ErrorModel();
		if (ids != null) {
			StringBuilder sb = new StringBuilder();
			StringBuilder names = new StringBuilder();
			int namesCount=0;
			for (String id : ids) {
				// Reset for each id so that the flag read below reflects only this removal.
				systemManager.setErrMsgAppended(false);
				LogCollectionPolicy policy = systemManager.getLogCollectionPolicy(id);
				systemManager.removeLogCollectionPolicy(getUserContext(), policy, true, erroModel);
				
				// Only the newest error entry is read. In the flagged case the error model is
				// replaced, so the next id starts from zero errors.
				if(erroModel.getErrorCount()>0){
					if (systemManager.isErrMsgAppended()){
						namesCount++;
						names.append(erroModel.getErrors()[erroModel.getErrorCount()-1]+" ");
						erroModel = new ErrorModel();
					}
					else
						sb.append(erroModel.getErrors()[erroModel.getErrorCount()-1]);
				}
				
			}
			if(namesCount>0){
				// One name gives "policy"; two or more give "policies".
				String postfix = namesCount==1? "y":"ies";
				sb.append("Log collection polic"+postfix+" "+names.toString()+" has logs attached to it and cannot be deleted");
			}
			if (sb.length() > 0)
				throw new MiddlewareException(sb.toString());
		}
		return true;
	}

	public String[] getIds() {
		return ids;
	}

	public void setIds(String[] ids) {
		this.ids = ids;
	}

	

}
