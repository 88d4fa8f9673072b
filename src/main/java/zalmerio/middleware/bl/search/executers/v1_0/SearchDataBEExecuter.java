/*
 * Base for executers driven by data parameters; it forwards their config to the panel executer, or
 * null when the parameters themselves are null.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.pojo.GetDataParams;

public class SearchDataBEExecuter extends SearchPanelBEExecuter {
	
	protected GetDataParams getDataParams;

	public SearchDataBEExecuter(HttpServletRequest request, GetDataParams getDataParams) {
		super(request,(getDataParams==null)?null:getDataParams.getConfig());
		this.getDataParams=getDataParams;
	}
	
	@Override
	public State getModelStatus(){
		// A preset status takes precedence; otherwise it is RUNNING while the handler reports
		// model data running, else DONE.
		if(getPreStatus()!=null){
			return preStatus;
		}
		
		boolean modelRunning = handler.isModelDataRunning();
		
		if(modelRunning){
			return State.RUNNING;
		}
		
		return State.DONE;
	}

}
