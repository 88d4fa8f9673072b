/*
 * Adds a list of packet writers to the adapter builder for reader adapters. The writers are copied
 * out of an existing reader adapter and written back to it when the builder updates.
 */
package com.zalmerio.logcollection.admin.builders;

import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.PacketWriter;

import java.util.LinkedList;
import java.util.List;

public abstract class ReaderAdapterBuilder extends CollectionAdapterBuilder
{

	public ReaderAdapterBuilder()
	{
	}
	
	public ReaderAdapterBuilder(CollectionAdapter ca)
	{
		super(ca);
	}
	
	/** Packet writers */
	protected List writers = new LinkedList();


	@Override
	public void updateFromCollectionAdapter()
	{
		if (ca != null)
		{
			super.updateFromCollectionAdapter();
			ReaderAdapter ra = getReaderAdatper();
			if (ra != null)
			{
				// Each writer is cloned into a fresh list, so edits made through the builder stay
				// apart from the adapter's writers until updateBuilder. If ca is not a
				// ReaderAdapter, the writers and source policy are left unchanged.
				writers = new LinkedList();
				List raWriters = ra.getWriters();
				for(int i=0;i<raWriters.size();i++)
					writers.add(((PacketWriter)raWriters.get(i)).clone());
				setSourcePolicy(ra.getSourcePolicy());
			}
		}
	}
	
	protected ReaderAdapter getReaderAdatper()
	{
		if (ca != null && ca instanceof ReaderAdapter)
			return (ReaderAdapter)ca;
		return null;
	}
	
	public void updateBuilder() throws LogCollectionBuilderException
	{
		super.updateBuilder();
		ReaderAdapter ra = getReaderAdatper();
		// The builder's list itself is handed to the adapter, not a copy.
		if (ra != null)
			ra.setWriters(writers);
	}
	
	public List getWriters()
	{
		return writers;
	}

	public void setWriters(List writers)
	{
		this.writers = writers;
	}

}
