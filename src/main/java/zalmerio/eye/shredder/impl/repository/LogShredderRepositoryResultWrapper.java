/*
 * Serializable holder pairing a data payload with the consumer refs it covers and an optional
 * linked aggregate wrapper.
 */
package zalmerio.eye.shredder.impl.repository;

import java.io.Serializable;
import java.util.ArrayList;

import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;

public class LogShredderRepositoryResultWrapper implements Serializable
{	
	private static final long serialVersionUID = 4314364413266507841L;
	
	protected Serializable data;
	
	/**
	 * Starts empty. The setter replaces the list itself, so a caller's list is held and mutated in
	 * place by addConsumerRef.
	 */
	protected ArrayList<LogShredderDataConsumerRef> consumerRefList = new ArrayList<LogShredderDataConsumerRef>();
	
	protected LogShredderRepositoryResultWrapper aggWrapper;
	
	public Serializable getData()
	{
		return data;
	}

	public void setData(Serializable data)
	{
		this.data = data;
	}

	public ArrayList<LogShredderDataConsumerRef> getConsumerRefList()
	{
		return consumerRefList;
	}

	public void setConsumerRefList(ArrayList<LogShredderDataConsumerRef> consumerRefList)
	{
		this.consumerRefList = consumerRefList;
	}

	/**
	 * Null refs are ignored; duplicates are appended again.
	 */
	public void addConsumerRef(LogShredderDataConsumerRef ref)
	{
		if(ref != null)
			consumerRefList.add(ref);
	}
	
	public LogShredderRepositoryResultWrapper getAggWrapper()
	{
		return aggWrapper;
	}

	public void setAggWrapper(LogShredderRepositoryResultWrapper aggWrapper)
	{
		this.aggWrapper = aggWrapper;
	}
	
}
