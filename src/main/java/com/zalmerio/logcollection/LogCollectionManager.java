/*
 * Holds the process-wide singleton that owns the log collection managers: storage, collection
 * handlers, the collector and collection units. All but the units manager are built eagerly along
 * with the instance. The units manager is created lazily by init, which loads every unit from
 * disk. reInit either performs that first init or rescans the unit files into the existing
 * manager.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.collection.CollectionHandlersManager;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.config.Configuration;

	public class LogCollectionManager 
	{
		private static LogCollectionManager current = new LogCollectionManager();
		
		private StorageManager storageMgr = new StorageManager();
		
		private CollectionHandlersManager collectionHandlersMgr = new CollectionHandlersManager();
		private CollectionUnitsManager collectionUnitsManager = null;
		
		private Collector collector = new Collector();
		
		public static final String CONF_DIR = Configuration.LOG_COLLECTION_ROOT_PATH + "conf/";
		
		public static synchronized LogCollectionManager getInstance() 
		{
			return current;
		}
		
		private LogCollectionManager() 
		{
		}
		
		/**
		 * Synchronized and null-checked so that concurrent first calls build only one
		 * CollectionUnitsManager.
		 */
		public synchronized void init()
		{
			if(collectionUnitsManager == null)
			{
				collectionUnitsManager = new CollectionUnitsManager(this);
			}
		}
		
		public void reInit()
		{
			if(collectionUnitsManager == null)
			{
				init();
			}else
			{
				collectionUnitsManager.loadAll(this);
			}
		}
		
		/**
		 * Callers may skip init; the first access triggers it, and init repeats the null check
		 * under its lock.
		 */
		public CollectionUnitsManager getCollectionUnitsManager()
		{
			if(collectionUnitsManager == null)
			{
				//for safety
				init();
			}
			return collectionUnitsManager;
		}
		
		public CollectionHandlersManager getCollectionHandlersMgr() 
		{
			return collectionHandlersMgr;
		}
		
		public Collector getCollector() {
			return collector;
		}
		
		public StorageManager getStorageMgr() 
		{
			return storageMgr;
		}
		
		public LogCollectionSystemManager getSystemMgr()
		{
			return LogCollectionSystemManager.getInstance();
		}
		
		public static void main(String[] args) 
		{
			LogCollectionManager mgr = LogCollectionManager.getInstance();
		
		}
	}
