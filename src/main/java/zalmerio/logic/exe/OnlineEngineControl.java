/*
 * Turns online execution on and off. The choice is saved as the online-active flag in the
 * XpoLogicConf, and on the master node the flag also drives the OnlineExeMgr singleton. isRunning
 * asks the manager on the master, while other nodes only report the saved flag.
 */
package zalmerio.logic.exe;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.config.XpoLogicConf;

public class OnlineEngineControl
{
	protected static Logger log = Logger.getLogger(OnlineEngineControl.class);
	private static OnlineEngineControl current = new OnlineEngineControl();

	/**
	 * Singleton access
	 */
	public synchronized static OnlineEngineControl getInstance()
	{
		return current;
	}

	/**
	 * @return Returns the defaultEngine.
	 */
	public OnlineExeMgr getDefaultEngine()
	{
		return OnlineExeMgr.getInstace();
	}

	protected  OnlineEngineControl()
	{
	}

	/**
	 * The flag is saved as true before the manager starts, so a later failure returns false but
	 * leaves the flag saved as true.
	 */
	public synchronized boolean startEngine()
	{
		// start default engine
		try
		{
			XpoLogicConf conf = ConfigMgr.getInstance().getXpoLogicConf();
			conf.setOnlineActive(true);
			conf.saveConfiguration();
			
			if (Configuration.getInstance().isMaster())
			{
				OnlineExeMgr.getInstace().init();
				OnlineExeMgr.getInstace().start();
			}

			return true;
		} catch (Exception e)
		{
			log.error("Failed to startEngine", e);
			return false;
		}

	}

	/**
	 * Stops the manager on every node, not only the master, and has no catch, so a failure
	 * propagates before the flag is cleared.
	 */
	public synchronized boolean stopEngine()
	{
		OnlineExeMgr.getInstace().stop();
		
		XpoLogicConf conf = ConfigMgr.getInstance().getXpoLogicConf();
		conf.setOnlineActive(false);				
		conf.saveConfiguration();

		return true;
	}

	public boolean isRunning()
	{
		if (Configuration.getInstance().isMaster())
		{
			return OnlineExeMgr.getInstace().isRunnning();
		}
		XpoLogicConf conf = ConfigMgr.getInstance().getXpoLogicConf();
		return conf == null ? false : conf.isOnlineActive();
	}
}
