/*
 * Holds the state that parsing a workflow configuration builds up: the base directory, the parser,
 * the resources, the work units by id and a field mapper. Contexts can be chained to a parent.
 * When a context has no local value, resource and work-unit lookups fall back up the chain.
 * dispose drops all references and disposes the field mapper.
 */
package zalmerio.eye.workflow;

import java.io.File;
import java.util.HashMap;

import zalmerio.eye.workflow.helpers.FieldMapper;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowParser;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowResource;

public class WorkFlowContext
{
	protected WorkFlowContext parentContext;
	protected File baseDir;
	protected ZalmerioWorkFlowParser parser;
	protected ZalmerioWorkFlowResource resources;
	protected HashMap unitsMap;
	
	protected FieldMapper fieldMapper = new FieldMapper();
	
	public File getBaseDir()
	{
		return baseDir;
	}

	public void setBaseDir(File baseDir)
	{
		this.baseDir = baseDir;
	}

	public WorkFlowContext getParentContext()
	{
		return parentContext;
	}

	public void setParentContext(WorkFlowContext parentContext)
	{
		this.parentContext = parentContext;
		// Links this context's field mapper to the parent's. A mapper set later with
		// setFieldMapper is not linked by this call, so setParentContext must come after
		// setFieldMapper for the link to apply to the new mapper.
		fieldMapper.setParentMapper(parentContext == null ? null : parentContext.getFieldMapper());
	}

	public ZalmerioWorkFlowParser getParser()
	{
		return parser;
	}

	public void setParser(ZalmerioWorkFlowParser parser)
	{
		this.parser = parser;
	}

	public ZalmerioWorkFlowResource getResources()
	{
		// Local resources win. Otherwise the nearest ancestor's resources are used, or null if no
		// context in the chain has any.
		return resources == null ? getParentResources() : resources;
	}

	public ZalmerioWorkFlowResource getParentResources()
	{
		return parentContext == null ? null : parentContext.getResources();
	}
	
	public ZalmerioWorkFlowResource getLocalResources()
	{
		return resources;
	}
	
	public void setResources(ZalmerioWorkFlowResource resources)
	{
		this.resources = resources;
	}
	
	/**
	 * A tag with a null id is dropped without notice. A tag whose id is already present replaces
	 * the earlier one.
	 */
	public void addWorkUnit(ZalmerioWorkTag tag)
	{
		if(tag.getId() == null) return;
		if(unitsMap == null) unitsMap = new HashMap();
		unitsMap.put(tag.getId(), tag);
	}
	
	public ZalmerioWorkTag getWorkUnit(String id)
	{
		// Local units shadow parent units with the same id. The search walks up the parent chain
		// until it finds one.
		ZalmerioWorkTag result = unitsMap == null ? null : (ZalmerioWorkTag) unitsMap.get(id);
		if(result == null && parentContext != null)
		{
			result = parentContext.getWorkUnit(id);
		}
		
		return result;
	}
	
	/**
	 * Throws ClassCastException if the unit found under this id is a ZalmerioWorkTag but not a
	 * ZalmerioWorkTask.
	 */
	public ZalmerioWorkTask getWorkTask(String id)
	{
		return (ZalmerioWorkTask) getWorkUnit(id);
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
		parentContext = null;
		unitsMap = null;
		resources = null;
		parser = null;
	}
	
	
}
