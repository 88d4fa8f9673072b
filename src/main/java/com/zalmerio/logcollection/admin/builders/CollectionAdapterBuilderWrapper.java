package com.zalmerio.logcollection.admin.builders;

/**
 * Pairs a builder with its place in the flow and whether its task runs synchronically.
 */
public class CollectionAdapterBuilderWrapper
{

	public CollectionAdapterBuilderWrapper()
	{
	}
	
	public CollectionAdapterBuilderWrapper(CollectionAdapterBuilder builder, int position, boolean synchronic)
	{
		this.builder = builder;
		this.position = position;
		this.synchronic = synchronic;
	}
	
	/** CA builder to be wrapped */
	protected CollectionAdapterBuilder builder;

	/** Position of the builder */
	protected int position = -1;
	
	protected boolean synchronic;

	/** Returns the builder's id or null if no such builder exists */
	public String getBuilderId()
	{
		if (builder != null)
			return builder.getCaID();
		return null;			
	}
	
	/** Sets builder's ID */
	public void setBuilderId(String id)
	{
		if (builder != null)
			builder.setCaID(id);
	}

	public CollectionAdapterBuilder getBuilder()
	{
		return builder;
	}

	public void setBuilder(CollectionAdapterBuilder builder)
	{
		this.builder = builder;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public boolean isSynchronic()
	{
		return synchronic;
	}

	public void setSynchronic(boolean synchronic)
	{
		this.synchronic = synchronic;
	}
	
}
