/*
 * Keeps one process-wide shredder manager, created when the class loads, which builds the shredder
 * configuration manager and the global repository. resetConfiguration builds and initializes a
 * replacement configuration manager under changeLock and swaps it into the field only when init
 * returns. checkForChanged polls the current configuration manager; when that manager reports a
 * reset, it submits the rebuild to the shared general cache thread pool. Getters read the field
 * directly, so callers keep the old manager until the swap.
 */
package zalmerio.eye.shredder;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.shredder.impl.repository.ShredderGlobalRepository;
import zalmerio.eye.site.SystemUserConext;

public class ShredderManager 
{
	private static final Logger log = Logger.getLogger(ShredderManager.class);
	/**
	 * Built eagerly, so init runs during class loading and getInstance returns this same object
	 * every time.
	 */
	private static ShredderManager current = new ShredderManager(); 
	private ShredderConfigurationManager configurationManager;
	protected ShredderGlobalRepository globalRepository;
	/**
	 * Shared by resetConfiguration and the pooled task from checkForChanged, so only one rebuild
	 * holds the lock at a time.
	 */
	private Object changeLock = new Object();
	/**
	 * True while a rebuild is running; checkForChanged returns at once in that window, so no
	 * further reset task is queued.
	 */
	private boolean runResetConfig = false;
	
	private ShredderManager()
	{
		init();
	}
	
	/**
	 * configurationManager is assigned before its init runs. If that init throws, the field keeps
	 * the partly set up manager, globalRepository stays null, and the error is only logged.
	 */
	protected void init()
	{
		try
		{
			long start = System.currentTimeMillis();
			configurationManager = new ShredderConfigurationManager();
			configurationManager.init();
			long diff = System.currentTimeMillis() - start;
			AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "init configuration", "SHREDDER", "Shredder manager init configuration cache in "+diff+" ms"));
			globalRepository = new ShredderGlobalRepository();
		}
		catch(Throwable e)
		{
			log.error("Failed to load shredder",e);
		}
	}
	
	/**
	 * Snapshots the field and returns without work when no manager exists. The new manager is set
	 * up off to the side, so readers keep the old one until the last step. If init throws, the
	 * flag is still cleared, the exception propagates and the old manager stays.
	 */
	public void resetConfiguration()
	{
		ShredderConfigurationManager mgr = configurationManager;
		if (mgr!=null)
		{
			synchronized(changeLock)
			{
				// Rechecked under the lock: if another thread swapped in a new manager after the
				// snapshot, this call rebuilds nothing.
				if(mgr==configurationManager)
				{
					try
					{
						runResetConfig = true;
						
						long start = System.currentTimeMillis();
						mgr = new ShredderConfigurationManager();
						mgr.init();
						long diff = System.currentTimeMillis() - start;
						AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "reset configuration", "SHREDDER", "Shredder manager reset configuration cache in "+diff+" ms"));
					}
					finally
					{
						runResetConfig = false;
					}
					
					// Reached only when init returned normally, so the field never holds a manager
					// whose reinit threw.
					configurationManager = mgr;
				}
			}
		}
	}
	
	public static ShredderManager getInstance()
	{
		return current;
	}

	public ShredderConfigurationManager getConfigurationManager() {
		return configurationManager;
	}
	
	public ShredderGlobalRepository getGlobalRepository()
	{
		return globalRepository;
	}

	public void setGlobalRepository(ShredderGlobalRepository globalRepository) {
		this.globalRepository = globalRepository;
	}
	
	public ShredderConfgurationRepository getShredderConfgurationRepository()
	{
		// Returns null when no configuration manager was created.
		return configurationManager!=null?configurationManager.getConfgurationRepository():null;
	}

	/**
	 * mgr is captured so the task can tell whether a rebuild already replaced this manager before
	 * the task ran; tasks queued for the same manager then rebuild once. The task locks changeLock
	 * and calls resetConfiguration, which locks it again; Java monitors are reentrant, so this
	 * does not block.
	 */
	public void checkForChanged() 
	{
		if(runResetConfig)
			return;
		
		final ShredderConfigurationManager mgr = configurationManager;
		if(mgr!=null)
		{
			mgr.checkForChanged();
			if(mgr.checkForReset())
			{
				Configuration.generalCacheThreadPool.submit(new Runnable()
				{
					@Override
					public void run() 
					{
						if(mgr==configurationManager)
						{
							synchronized(changeLock)
							{
								if(mgr==configurationManager)
								{
									resetConfiguration();
								}
							}
						}
					}
				});		
			}
		}
	}
		
}
