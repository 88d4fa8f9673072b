package zalmerio.eye.workflow;

/**
 * A work unit that can be run through ZalmerioWorkFlowConfiguration.executeTask.
 */
public abstract class ZalmerioWorkTask extends ZalmerioWorkTag
{
	public static final String WORK_FLOW_TASK_TYPE = "task";
	
	@Override
	public String getWorkFlowType()
	{
		return WORK_FLOW_TASK_TYPE;
	}
	
	public abstract void execute(WorkFlowContextRuntime runtime) throws Exception;
	
	
}
