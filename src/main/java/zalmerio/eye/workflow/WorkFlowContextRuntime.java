/*
 * Runtime counterpart of WorkFlowContext. It holds a field mapper linked to the parent runtime's
 * mapper, so that lookups can fall back to the parent at run time. dispose disposes only this
 * runtime's own mapper and then drops the parent link.
 */
package zalmerio.eye.workflow;

import zalmerio.eye.workflow.helpers.FieldMapper;

public class WorkFlowContextRuntime
{
	protected WorkFlowContextRuntime parentRuntimeContext;
	protected FieldMapper fieldMapper = new FieldMapper();
	
	public WorkFlowContextRuntime()
	{
		this(null);
	}
	
	public WorkFlowContextRuntime(WorkFlowContextRuntime parent)
	{
		setParentRuntimeContext(parent);
	}
	
	public WorkFlowContextRuntime getParentRuntimeContext()
	{
		return parentRuntimeContext;
	}
	
	public void setParentRuntimeContext(WorkFlowContextRuntime parentRuntimeContext)
	{
		this.parentRuntimeContext = parentRuntimeContext;
		fieldMapper.setParentMapper(parentRuntimeContext == null ? null : parentRuntimeContext.getFieldMapper());
	}
	
	public FieldMapper getFieldMapper()
	{
		return fieldMapper;
	}

	public void setFieldMapper(FieldMapper fieldMapper)
	{
		this.fieldMapper = fieldMapper;
	}
	
	public void dispose()
	{
		if(fieldMapper != null) fieldMapper.dispose();
		fieldMapper = null;
		parentRuntimeContext = null;
	}

}
