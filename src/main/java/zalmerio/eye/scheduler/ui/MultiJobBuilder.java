package zalmerio.eye.scheduler.ui;

import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/**
 * A job builder for UI managment of multi job.
 *
 */
public class MultiJobBuilder extends JobBuilder {
    
	protected List jobBuilders;
	
	public MultiJobBuilder(){
		super();
	}
	
	public MultiJobBuilder(XpoScheduledOperation op) {
		super(op);
	}
	
	/**
	 * creates a multi job builder from a list of scheduled operations
	 */
	public MultiJobBuilder(List schedOps){
		
		// A null list leaves jobBuilders null; the other methods check for null and
		// getNumberOfBuilders then returns -1.
		if (schedOps != null){
			
			jobBuilders = new LinkedList();	
			
			XpoScheduledOperation op = null;
			for (int i=0; i<schedOps.size(); i++){
				op = (XpoScheduledOperation) schedOps.get(i);
				// 1. copy properties from the first one
				if (i==0){
					// Only the first operation supplies the shared builder properties; later
					// operations just get inner builders.
					update(op);
				}
				
				// 2. store each builder in the list
				JobBuilder jobBuilder = new JobBuilder(op);
				jobBuilders.add(jobBuilder);
			}
			
		}
				
	}
	
	/**
	 * Updates this builder from the op, and then each of the inner job builders.
	 */
	public void updateFromOp(){
		// firstly, do the same like in the parent:
		super.updateFromOp();
		
		// in addition, update the inner ones...
		if (jobBuilders!=null){			
			for (int i=0; i<jobBuilders.size(); i++){
				((JobBuilder)jobBuilders.get(i)).updateFromOp();
			}			
		}
	
	}
	
	public XpoScheduledOperation buildXpoSchedOp(boolean isExternal) {
		
		// The result is always a MultiScheduledOperation, empty when there are no inner builders.
		MultiScheduledOperation schedOp = new MultiScheduledOperation();
        
		if (jobBuilders!=null){
			for (int i=0; i<jobBuilders.size(); i++){
				XpoScheduledOperation op = ((JobBuilder)jobBuilders.get(i)).buildXpoSchedOp(isExternal);
				
				// skip builders that produced no operation
				if (op!=null){
					schedOp.addXpoSchedOp(op);
				}
			}			
		}
		
		return schedOp;
	}

	public JobBuilder[] getAllDiscreteExecutionJobBuilders(){
		List list = new LinkedList();
		
		if (jobBuilders != null){
			JobBuilder builder = null;
			for (int i=0; i<jobBuilders.size(); i++){
				builder = (JobBuilder)jobBuilders.get(i);
				// Builders that do not repeat count as discrete executions; the two getters split
				// the list between them.
				if ( !builder.isRepeat() ){
					list.add(builder);
				}
			}
		}
		return (JobBuilder[])list.toArray( new JobBuilder[list.size()] );
	}
	
	public JobBuilder[] getRepeatExecutionJobBuilders(){
		List list = new LinkedList();
		
		if (jobBuilders != null){
			JobBuilder builder = null;
			for (int i=0; i<jobBuilders.size(); i++){
				builder = (JobBuilder)jobBuilders.get(i);
				if ( builder.isRepeat() ){
					list.add(builder);
				}
			}
		}
		return (JobBuilder[])list.toArray( new JobBuilder[list.size()] );
	}
	
	public int getNumberOfBuilders(){
		if( jobBuilders!=null ){
			return jobBuilders.size();
		}
		// -1 signals that no list was ever built, as distinct from an empty list, which gives 0.
		return -1;
	}
	
	/**
	 * Returns a JSONArray object holding the execution info of each of the
	 * inner job builders.
	 */
	protected JSONArray getExecutionInfosJsonObj() {
		
		JSONArray executionInfosJsonArr = new JSONArray();
		
		if (jobBuilders != null){
			JobBuilder builder = null;
			for (int i=0; i<jobBuilders.size(); i++){
				builder = (JobBuilder)jobBuilders.get(i);
				JSONObject executionInfoJsonObj = builder.getExecutionInfoJsonObj();
				// Builders that return no execution info are left out, so array positions need not
				// match builder indexes.
				if( executionInfoJsonObj != null ){
					executionInfosJsonArr.add(executionInfoJsonObj);
				}
			}
		}
		return executionInfosJsonArr;

	}
	
}
