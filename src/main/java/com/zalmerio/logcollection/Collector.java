/*
 * Keeps a synchronized id-to-handler registry of collection handlers and starts or stops handlers
 * by id. Starting looks the handler up in the shared CollectionHandlersManager rather than in this
 * registry. Stopping removes the handler from the registry and stops it only if it was registered;
 * start, stop and dispose do nothing.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.collection.CollectionHandler;

import java.util.HashMap;

public class Collector {
	
	/**
	 * Keyed by handler id; registering the same id again replaces the earlier handler.
	 */
	protected HashMap registeredCollectionHandlers = new HashMap();
	
	public synchronized void registerCollectionHandler(CollectionHandler ch)
	{
		if(ch == null)
			return;
		registeredCollectionHandlers.put(ch.getId() , ch);
	}
	
	public synchronized CollectionHandler unRegisterCollectionHandler(String chId)
	{
		return (CollectionHandler) registeredCollectionHandlers.remove(chId);
	}
	
	public synchronized boolean isRegistered(String chId)
	{
		return registeredCollectionHandlers.containsKey(chId);
	}
	
	public synchronized CollectionHandler getCollectionHandler(String chId)
	{
		return (CollectionHandler)registeredCollectionHandlers.get(chId);
	}
	
	public void start()
	{
		
	}
	public void runCollectionHandler(String chId)
	{
		if(chId == null)
			return;
		CollectionHandler ch = LogCollectionManager.getInstance().getCollectionHandlersMgr().getCollectionHandler(chId);
		if(ch != null)
		{
			ch.start();
		}
	}
	
	public void stopCollectionHandler(String chId)
	{
		if(chId == null)
			return;
		CollectionHandler ch = unRegisterCollectionHandler(chId);
		if(ch != null)
		{
			ch.stop();
		}
	}
	
	public void stop()
	{
	
	}
	
	public void dispose()
	{
		
	}
}
