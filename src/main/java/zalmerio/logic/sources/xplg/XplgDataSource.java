/*
 * Describes a log source served by a log browsing manager, which may be local or on a remote cloud
 * node, and builds the sampler that reads from it. initSamplersOnSource creates one
 * XplgModelSampler bound to this source and to a freshly built manager. createLogBrowsingManager
 * chooses that manager from lbmId and nodeId, then configures it and activates filterId on it. The
 * full filter id form packs filterId and the mergeUse flag into one string.
 */
package zalmerio.logic.sources.xplg;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.logic.sources.DataSource;

public class XplgDataSource extends DataSource 
{
	public static final String XPLG_DS_TYPE = "XplgDataSource";
	
	public static final int XPLG_LBM_LOCATION_START = 1;
	public static final int XPLG_LBM_LOCATION_END = 2;
	public static final int XPLG_LBM_LOCATION_LAST = 3;
	
	protected String nodeId;	
	protected String lbmId;
	protected String filterId;
	protected String lastLocationDataRef;
	protected int fromLocation;
	protected boolean mergeUse = true;
	
	/**
	 * New sources start with type XPLG_DS_TYPE and in the run state.
	 */
	public XplgDataSource() 
	{		
		super();
		setType(XPLG_DS_TYPE);
		setState(DataSource.RUN_STATE);
	}
	
	public boolean initProducerssOnSource()
	{
		return false;
	}
	
	public boolean registerProducersOnSource()
	{
		return false;
	}
	
	/**
	 * Any exception is printed and turns into false with no sampler added. That includes the
	 * failure raised when no manager could be built and a null manager is used.
	 */
	public boolean initSamplersOnSource()
	{	
		try
		{	
			XplgModelSampler sampler = new XplgModelSampler();
			sampler.setId(getId());
			sampler.setXplgDataSource(this);
			
			LogBrowsingManager lbm = createLogBrowsingManager();			
			LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
			if(lds !=null)
				lds.setAllowUseInBackground(false);
			
			sampler.setLogBrowsingManager(lbm);	
			addSampler(sampler);	
			
			return true;
		}catch (Exception e) {
			e.printStackTrace();		
		}	
		
		return false;
	}

	public LogBrowsingManager createLogBrowsingManager()
	{
		return createLogBrowsingManager(false);
	}
	
	/**
	 * Finds the manager in this order. When checkLocalExists is set, it first tries a local lookup
	 * by lbmId and ignores errors. If that finds nothing, a non-empty nodeId builds a remote
	 * manager from the cloud node; otherwise the local lookup is used. A disabled node, a missing
	 * manager or any exception yields null.
	 */
	public LogBrowsingManager createLogBrowsingManager(boolean checkLocalExists)
	{
		try
		{	
			LogBrowsingManager lbm = null;
			
			if(checkLocalExists)
			{
				try{
					lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, false, false);
				}catch(Exception e){}
			}
			
			if(lbm==null)
			{
				CloudMgr cmgr;
				// An empty nodeId counts the same as null and leads to a local manager.
				if(nodeId!=null && nodeId.length() > 0)
				{
					cmgr = SiteManagment.getInstance().getCloudMgr();
					XplgNode xnd = cmgr.getNodeById(nodeId);
					// A disabled node returns null before any remote manager is built.
					if(!xnd.isEnabled())
						return null;
					
					RemoteLogBuilder builder = new RemoteLogBuilder();
					builder.setHostAddr(xnd.getHost());
					builder.setPort(xnd.getPort());
					builder.setRemoteContext(xnd.getContext());
					builder.setRemoteZalmeRioId(nodeId);					
					builder.setRemoteLogId(lbmId);
					builder.updateBuilder();			
					lbm = builder.getLogBrowserManager(); 
					
					LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
					if(lds !=null)
						lds.setAllowUseInBackground(false);
				}
				else
					lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, false, false);
			}

			if(lbm == null)
				return null;			
			
			// Every returned manager gets these settings, whether it is local or remote.
			lbm.setAddOrigDataToResult(true);
			lbm.setUsingProxy(false);
			
			// The filter becomes active only if the manager knows that id; otherwise the current
			// active filter stays.
			if(getFilterId()!=null && lbm.getFilterManager().getFilterCollectionById(getFilterId())!=null)
				lbm.getFilterManager().setActiveFilterId(getFilterId());
			
			return lbm;
		}catch (Exception e) {
			e.printStackTrace();	
		}
		
		return null;
	}
	
	public boolean registerSamplersOnSource()
	{
		return false;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}	
	
	/**
	 * A "FU" prefix turns mergeUse off and is removed before storing. Example: "FU42" stores "42"
	 * with mergeUse false. "42" stores "42" with mergeUse true. null stores null with mergeUse
	 * true.
	 */
	public void setFullFilterId(String filterId) {
		if(filterId!=null && filterId.startsWith("FU"))
		{
			setMergeUse(false);
			filterId = filterId.substring(2);
		}
		else
			setMergeUse(true);
		
		setFilterId(filterId);
	}
	
	/**
	 * Inverse of setFullFilterId. "42" with mergeUse false gives "FU42", and a null filterId gives
	 * null whatever the flag.
	 */
	public String getFullFilterId() {
		return filterId == null ? null : isMergeUse() ? filterId : "FU" + filterId;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Two XplgDataSource objects match when nodeId, lbmId and filterId are equal; a null nodeId or
	 * filterId matches only null. A null argument gives false. Any other pair where either one is
	 * not an XplgDataSource gives true.
	 */
	public static boolean compareDataSources(DataSource ds1, DataSource ds2) {
		if(ds1==null)
			return false;
		
		if(ds2==null)
			return false;
		
		if(ds1 instanceof XplgDataSource && ds2 instanceof XplgDataSource)
		{			
			XplgDataSource xplgDs1 = (XplgDataSource)ds1;
			XplgDataSource xplgDs2 = (XplgDataSource)ds2;			

			return (xplgDs1.getNodeId()==null ? xplgDs2.getNodeId()==null : xplgDs1.getNodeId().equals(xplgDs2.getNodeId()))
			&& (xplgDs1.getLbmId().equals(xplgDs2.getLbmId())) 
			&& (xplgDs1.getFilterId()==null ? xplgDs2.getFilterId()==null : xplgDs1.getFilterId().equals(xplgDs2.getFilterId()));
		}
		return true;
	}


	public boolean isMergeUse() {
		return mergeUse;
	}

	public void setMergeUse(boolean mergeUse) {
		this.mergeUse = mergeUse;
	}	

}
