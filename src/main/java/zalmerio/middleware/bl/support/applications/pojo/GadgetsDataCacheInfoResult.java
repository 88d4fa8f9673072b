/*
 * Serializable holder for the cache report, with one list of entries for each cache type: simple,
 * system and user.
 */
package zalmerio.middleware.bl.support.applications.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GadgetsDataCacheInfoResult implements Serializable
{

	private static final long serialVersionUID = 4043043103098655051L;
	
	
	/**
	 * Each list starts empty, so callers can add to the list returned by its getter without
	 * calling the setter first; GadgetsCacheQueryBeExecuter fills the lists this way.
	 */
	protected List<GadgetDataCacheInfo> simple = new ArrayList<GadgetDataCacheInfo>();

	protected List<GadgetDataCacheInfo> system = new ArrayList<GadgetDataCacheInfo>();

	protected List<GadgetDataCacheInfo> user = new ArrayList<GadgetDataCacheInfo>();
	
	public GadgetsDataCacheInfoResult()
	{	
	}


	public List<GadgetDataCacheInfo> getSimple()
	{
		return simple;
	}


	public void setSimple(List<GadgetDataCacheInfo> simple)
	{
		this.simple = simple;
	}


	public List<GadgetDataCacheInfo> getSystem()
	{
		return system;
	}


	public void setSystem(List<GadgetDataCacheInfo> system)
	{
		this.system = system;
	}


	public List<GadgetDataCacheInfo> getUser()
	{
		return user;
	}


	public void setUser(List<GadgetDataCacheInfo> user)
	{
		this.user = user;
	}
	
	

}
