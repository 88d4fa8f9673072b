/*
 * Holds the settings of one sync-logs node and converts them to and from a SyncLogsNode XML
 * element. setConfiguration reads the attributes, the directory list, the remote, proxy and local
 * accounts, and the checksum, scan and notification settings from an element. getConfiguration
 * writes the same settings back, leaving out numeric values that are not positive. Java
 * serialization goes through that XML: writeObject stores getConfiguration's text, and readObject
 * rebuilds the object by passing it to setConfiguration. Scan settings form a chain: the node
 * hands its own scan configuration to each directory, and setParentLogsRepositoryScanConfig can
 * attach a parent configuration later.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationsServiceConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.flux.telemetry.MetricsInfo;
import zalmerio.middleware.bl.commons.core.ExecutionType;

public class SyncLogsNodeConfiguration implements Serializable {
	private static final long serialVersionUID = 1448124361515409399L;
	
	
	public static final String SYNC_LOGS_NODE_TAG          = "SyncLogsNode";
	public static final String REMOTE_TAG                  = "Remote";
	public static final String PROXY_REMOTE_TAG            = "ProxyRemote";
	public static final String REPOSITORY_DIRETORY_ATT     = "repositoryDirectory";
	public static final String KEY_ATT                     = "key";
	public static final String READ_DATA_THROUGHPUT_ATT    = "readDataThroughput";
	public static final String NUM_OD_READERS_ATT          = "numberOfReaders";
	public static final String MULTI_READERS_ATT           = "multiReaders";
	public static final String DATA_BLOCKS_SIZE_ATT        = "dataBlocksSize";
	public static final String MAX_QUEUE_SIZE_ATT          = "maxQueueSize";
	public static final String THROUGHPUT_TIME_CHECK_ATT   = "throughputTimeCheck";
	
	/**
	 * Filled by setConfiguration with one entry per directory element, in document order; it keeps
	 * its earlier value when the directory lookup returns null.
	 */
	protected SyncLogsDirectoryConfiguration[] syncDirectriesConfig = null;
	protected String repositoryDiretory = "";
	protected RemoteXplgAccount remoteAccount;
	protected RemoteXplgAccount[] proxyRemoteAccounts;
	protected Account account;
	protected String key = null;
	/**
	 * -1 and any other non-positive value mean unset for this field and the numeric fields below:
	 * getConfiguration omits them, and setConfiguration restores -1 when the attribute is absent.
	 */
	protected int readDataThroughput = -1;
	protected SyncLogsChecksumConfiguration checkSumConfig = null;
	/**
	 * True only when the checksum settings came from this node's own Checksum element;
	 * getConfiguration writes checkSumConfig only in that case.
	 */
	protected boolean localCheckSum = false;
	/**
	 * Scan settings survive serialization only through the XML written by getConfiguration, and
	 * only when localScanConf is true.
	 */
	protected transient LogsRespositoryScanConfiguration logsRepositoryScanConfig = null;
	/**
	 * When false, setParentLogsRepositoryScanConfig also pushes this node's scan configuration
	 * down to every directory.
	 */
	protected boolean localScanConf = false;
	
	protected boolean multiReaders = false;
	protected int numberOfReaders = -1;
	protected int dataBlocksSize = -1;
	protected long maxQueueSize = -1;
	protected long throughputTimeCheck = -1;
	
	protected SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration = null;
	
	public SyncLogsNodeConfiguration() {		
	}	
	
	
	public void setConfiguration(Element elem) {
		// The older SyncLogsDiretory tag is read only when no SyncLogsDirectory child is found, so
		// if an element mixes both tags, only the newer ones are used.
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem,"SyncLogsDirectory");
		   if(list == null || list.size() == 0)
		   {
			   // For backward compatibility
			   list = XMLUtil.getChildsElementsByTagName(elem,"SyncLogsDiretory");
		   }
		   if(list != null)
		   {
			   // Replaces any earlier array; each directory then configures itself from its own
			   // element.
			   syncDirectriesConfig = new SyncLogsDirectoryConfiguration[list.size()];
			   for(int i = 0; i < list.size(); i++)
			   {
				   Element directoryElem = list.get(i);
				   syncDirectriesConfig[i] = new SyncLogsDirectoryConfiguration();
				   syncDirectriesConfig[i].setConfiguration(directoryElem);				   				  				  
			   }
		   }
		 // These defaults match the field initializers, so an element without these attributes
		 // resets them to unset (empty, null or -1).
		 setRepositoryDiretory(XMLUtil.getAttribute(elem,REPOSITORY_DIRETORY_ATT, ""));	
		 
		 setKey(XMLUtil.getAttribute(elem,KEY_ATT, null));
		 setReadDataThroughput(XMLUtil.getAttribute(elem,READ_DATA_THROUGHPUT_ATT, -1));
		 // The default is the current multiReaders value, so an absent attribute keeps what the
		 // field already holds instead of resetting it.
		 setMultiReaders(XMLUtil.getAttribute(elem,MULTI_READERS_ATT, multiReaders));
		 setNumberOfReaders(XMLUtil.getAttribute(elem,NUM_OD_READERS_ATT, -1));
		 setDataBlocksSize(XMLUtil.getAttribute(elem,DATA_BLOCKS_SIZE_ATT, -1));
		 setMaxQueueSize(XMLUtil.getAttribute(elem,MAX_QUEUE_SIZE_ATT, (long)-1));
		 setThroughputTimeCheck(XMLUtil.getAttribute(elem,THROUGHPUT_TIME_CHECK_ATT, (long)-1));
		 
		 // An Account is kept only if Configurator creates a RemoteXplgAccount; for any other
		 // type, remoteAccount keeps its previous value.
		 Element remoteElem = XMLUtil.getFirstElementByTagName(elem,REMOTE_TAG);
		 if(remoteElem != null)
		 {
			 Element remoteAccountElem =  XMLUtil.getFirstElementByTagName(remoteElem,"Account");
			 if(remoteAccountElem != null)
			 {	 				  
				 Account acc =(Account)Configurator.createInstance(remoteAccountElem);
				 if(acc instanceof RemoteXplgAccount)
				 {
					 remoteAccount = (RemoteXplgAccount)acc;
					 remoteAccount.setConfiguration(remoteAccountElem);
				 }
			 }
			 
		 }
		 
		 // Each Account under ProxyRemote is kept only if it is a RemoteXplgAccount. The array is
		 // replaced only when at least one account qualifies, so an empty ProxyRemote leaves the
		 // previous value.
		 remoteElem = XMLUtil.getFirstElementByTagName(elem,PROXY_REMOTE_TAG);
		 if(remoteElem != null)
		 {
			 list = XMLUtil.getChildsElementsByTagName(remoteElem,"Account");
			 if(list != null)
			 {
				 ArrayList<RemoteXplgAccount> proxyAccounts = new ArrayList<RemoteXplgAccount>();
				 for(int i = 0; i < list.size(); i++)
				 {
					  Element remoteAccountElem = list.get(i);
					  if(remoteAccountElem != null)
					  {	 				  
						  Account acc =(Account)Configurator.createInstance(remoteAccountElem);
						  if(acc instanceof RemoteXplgAccount)
						  {
							  RemoteXplgAccount proxyRemoteAccount = (RemoteXplgAccount)acc;
							  proxyRemoteAccount.setConfiguration(remoteAccountElem);
							  proxyAccounts.add(proxyRemoteAccount);
						  }
					  }
				 }
				 if(proxyAccounts.size() > 0)
				 {
					 proxyRemoteAccounts = proxyAccounts.toArray(new RemoteXplgAccount[proxyAccounts.size()]);
				 }
			 }
		 }
		 
		 // Any Account type is accepted here. It is configured before it is assigned, so if its
		 // setConfiguration throws, account is not replaced.
		 Element accountElem =  XMLUtil.getFirstElementByTagName(elem,"Account");
		 if(accountElem != null)
		 {	 				  
			 Account acc =(Account)Configurator.createInstance(accountElem);
			 if(acc != null)
			 {
				 acc.setConfiguration(accountElem);
				 account = acc;
			 }
		 }
		 // If there is no Checksum element, checkSumConfig and localCheckSum stay unchanged.
		 Element checksumElem = XMLUtil.getFirstElementByTagName(elem, "Checksum");
		 if(checksumElem != null)
		 {
			 SyncLogsChecksumConfiguration checksumConfig = new SyncLogsChecksumConfiguration();
			 checksumConfig.setConfiguration(checksumElem);
			 checkSumConfig = checksumConfig;
			 localCheckSum = true;
		 }
		
		 // localScanConf marks scan settings read from this element, so getConfiguration writes
		 // them back.
		 logsRepositoryScanConfig  = LogsRespositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
		 localScanConf = logsRepositoryScanConfig != null;
				
		 // Directories receive this node's scan configuration, which is null when the element has
		 // none; setParentLogsRepositoryScanConfig can fill it in later.
		 if(syncDirectriesConfig != null)
	     {
	      for(int i = 0; i < syncDirectriesConfig.length; i++)
	      {
	    	 syncDirectriesConfig[i].setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);  
	      }
	     }
		 
		 // If there is no NotificationsService element, the existing notification setting stays in
		 // place.
		 Element notificationsElem = XMLUtil.getFirstElementByTagName(elem, "NotificationsService");
		 if(notificationsElem != null)
		 {
			 SyncLogsNotificationsServiceConfiguration serviceConfig = new SyncLogsNotificationsServiceConfiguration();
			 serviceConfig.setConfiguration(notificationsElem);
			 setNotificationsServiceConfiguration(serviceConfig);
		 }
		 		 
	}
	
	/**
	 * Creates a new SyncLogsNode element in doc without attaching it; the caller inserts it.
	 * Children come in this order: directories, checksum, scan, Remote, ProxyRemote, Account,
	 * NotificationsService.
	 */
	public Element getConfiguration(Document doc) {
		 Element elem = doc.createElement(SYNC_LOGS_NODE_TAG);		
		 
		 // Only positive numbers are written. For example, readDataThroughput of -1 or 0 produces
		 // no attribute and reads back as -1.
		 if(readDataThroughput > 0)
		 {
			 elem.setAttribute(READ_DATA_THROUGHPUT_ATT, String.valueOf(readDataThroughput));
		 }
		 
		 if(getKey() != null)
		 {
			 elem.setAttribute(KEY_ATT, getKey());
		 }
		 if(numberOfReaders > 0)
		 {
			 elem.setAttribute(NUM_OD_READERS_ATT, String.valueOf(numberOfReaders));
		 }
		 if(dataBlocksSize > 0)
		 {
			 elem.setAttribute(DATA_BLOCKS_SIZE_ATT, String.valueOf(dataBlocksSize));
		 }
		 
		 if(maxQueueSize > 0)
		 {
			 elem.setAttribute(MAX_QUEUE_SIZE_ATT, String.valueOf(maxQueueSize));
		 }
		 
		 if(throughputTimeCheck > 0)
		 {
			 elem.setAttribute(THROUGHPUT_TIME_CHECK_ATT, String.valueOf(throughputTimeCheck));
		 }
		 // Written only when true, so false round-trips correctly only onto an object whose field
		 // is already false, such as a new one.
		 if(multiReaders)
		 {
			 elem.setAttribute(MULTI_READERS_ATT, String.valueOf(multiReaders));
		 } 
		 
		 if(syncDirectriesConfig != null)
		   {
			   for(int i = 0; i < syncDirectriesConfig.length; i++)
			   {
				   Element e = syncDirectriesConfig[i].getConfiguration(doc);
				   if(e != null)
				   {
					   elem.appendChild(e);
				   }
			   }
		   }
		 // Written even when empty; only a null directory skips the attribute.
		 if(getRepositoryDiretory() != null)
		 {
			 elem.setAttribute(REPOSITORY_DIRETORY_ATT,getRepositoryDiretory() );
		 }
		 if(localCheckSum && checkSumConfig != null)
		 {
			 Element e = checkSumConfig.getConfiguration(doc);
			 if(e != null)
			 {
				 elem.appendChild(e);
			 }
		 }
		 
		 // Scan settings inherited from a parent (localScanConf false) are not written, so they
		 // are not copied into this node's own XML.
		 if(localScanConf && logsRepositoryScanConfig != null)
		 {
		    Element e = logsRepositoryScanConfig.getConfiguration(doc);
		    if(e != null)
		    {
		       elem.appendChild(e);
		    }
		 }
		 // The Remote wrapper is added only when the account produces an element, whereas
		 // ProxyRemote below is added even if none of its accounts produces one.
		 if(remoteAccount != null)
		 {
			 Element remoteElem = doc.createElement(REMOTE_TAG);
			 Element accElem = remoteAccount.getConfiguration(doc);
			 if(accElem != null)
			 {
				 remoteElem.appendChild(accElem);
				 elem.appendChild(remoteElem);
			 }
		 }
		 if(proxyRemoteAccounts != null && proxyRemoteAccounts.length > 0)
		 {
			 Element remoteElem = doc.createElement(PROXY_REMOTE_TAG);
			 for(RemoteXplgAccount proxyAccount:proxyRemoteAccounts)
			 {
				 Element accElem = proxyAccount.getConfiguration(doc);
				 if(accElem != null)
				 {
					 remoteElem.appendChild(accElem);
				 }
			 }
			 elem.appendChild(remoteElem);
		 }
		 
		 if(account != null)
		 {
			 
			 Element accElem = account.getConfiguration(doc);
			 if(accElem != null)
			 {
				 elem.appendChild(accElem);
			 }
		 }
		 
		 if(getNotificationsServiceConfiguration() != null)
		 {
			 Element serviceElem = getNotificationsServiceConfiguration().getConfiguration(doc);
			 if(serviceElem != null)
			 {
				 elem.appendChild(serviceElem);
			 }
		 }
		 
		 return elem;
	}


	public String getRepositoryDiretory() {
		return repositoryDiretory;
	}


	public void setRepositoryDiretory(String repositoryDiretory) {
		this.repositoryDiretory = repositoryDiretory;
	}


	public Account getAccount() {
		return account;
	}


	public void setAccount(Account account) {
		this.account = account;
	}	


	public SyncLogsDirectoryConfiguration[] getSyncDirectriesConfig() {
		return syncDirectriesConfig;
	}


	public void setSyncDirectriesConfig(
			SyncLogsDirectoryConfiguration[] syncDirectriesConfig) {
		this.syncDirectriesConfig = syncDirectriesConfig;
	}


	public RemoteXplgAccount getRemoteAccount() {
		return remoteAccount;
	}


	public void setRemoteAccount(RemoteXplgAccount remoteAccount) {
		this.remoteAccount = remoteAccount;
	}


	public String getKey() {
		return key;
	}


	public void setKey(String key) {
		this.key = key;
	}


	public int getReadDataThroughput() {
		return readDataThroughput;
	}


	public void setReadDataThroughput(int readDataThroughput) {
		this.readDataThroughput = readDataThroughput;
	}


	public SyncLogsChecksumConfiguration getCheckSumConfig() {
		return checkSumConfig;
	}


	public void setCheckSumConfig(SyncLogsChecksumConfiguration checkSumConfig) {
		this.checkSumConfig = checkSumConfig;
	}


	public boolean isLocalCheckSum() {
		return localCheckSum;
	}


	public void setLocalCheckSum(boolean localCheckSum) {
		this.localCheckSum = localCheckSum;
	}


	public LogsRespositoryScanConfiguration getLogsRepositoryScanConfig() {
		return logsRepositoryScanConfig;
	}


	public void setLogsRepositoryScanConfig(
			LogsRespositoryScanConfiguration logsRepositoryScanConfig) {
		this.logsRepositoryScanConfig = logsRepositoryScanConfig;
	}

    /**
     * Links parent scan settings under this node's own settings; a null parent is ignored. If the
     * node has no scan configuration, an empty one is created to carry the link. Directories are
     * re-pointed only when the node's settings are not local, because in the local case
     * setConfiguration already gave them this same object.
     */
    public void setParentLogsRepositoryScanConfig(LogsRespositoryScanConfiguration parent)
    {
    	if(parent == null)
    	{
    		return;
    	}
    	if(logsRepositoryScanConfig == null)
    	{
    		logsRepositoryScanConfig = new LogsRespositoryScanConfiguration();
    	}
	    logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
	    if(!localScanConf)
	    {    
	    	if(syncDirectriesConfig != null)
		    {
		      for(int i = 0; i < syncDirectriesConfig.length; i++)
		      {
		    	 syncDirectriesConfig[i].setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);  
		      }
		    }
	    }
    }
    
    
	public RemoteXplgAccount[] getProxyRemoteAccounts() {
		return proxyRemoteAccounts;
	}


	public void setProxyRemoteAccounts(RemoteXplgAccount[] proxyRemoteAccounts) {
		this.proxyRemoteAccounts = proxyRemoteAccounts;
	}
	
	
    /**
     * Rebuilds state from the XML string written by writeObject. Neither defaultReadObject nor the
     * field initializers run, so with an empty string every field keeps Java's default (0, false,
     * null) rather than -1 or an empty string. Parse failures are printed and swallowed.
     */
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException
    {  
    	String str = (String)aInputStream.readObject();
		try
		{
			if(str != null && str.length() > 0)
			{
				Element elem = XMLUtil.parseString(str);
				if(elem != null)
				{
					setConfiguration(elem);
				}
				
			}
		}
		catch(Exception e)
        {
	     e.printStackTrace();
        }           
   }
   

	/**
	 * Serializes the object as a single String, the XML text of getConfiguration. If building it
	 * fails, the error is printed and an empty string is written, which readObject treats as no
	 * data.
	 */
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException
    {  
	    String str = null;
		try
		{
		    Document doc = XMLUtil.buildXml();
		    if(doc != null)
		    {
		       Element elem = getConfiguration(doc);
		       if(elem != null)
		       {
		           str = XMLUtil.getXml(elem,true);
		       }
		    }
		}
		catch(Exception e)
		{
		  e.printStackTrace();
		}
		 aOutputStream.writeObject(str == null ? "" : str);
    }


    public boolean isMultiReaders() {
		return multiReaders;
	}


	public void setMultiReaders(boolean multiReaders) {
		this.multiReaders = multiReaders;
	}


	public int getNumberOfReaders() {
		return numberOfReaders;
	}


	public void setNumberOfReaders(int numberOfReaders) {
		this.numberOfReaders = numberOfReaders;
	}


	public int getDataBlocksSize() {
		return dataBlocksSize;
	}


	public void setDataBlocksSize(int dataBlocksSize) {
		this.dataBlocksSize = dataBlocksSize;
	}


	public long getMaxQueueSize() {
		return maxQueueSize;
	}


	public void setMaxQueueSize(long maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}


	public long getThroughputTimeCheck() {
		return throughputTimeCheck;
	}


	public void setThroughputTimeCheck(long throughputTimeCheck) {
		this.throughputTimeCheck = throughputTimeCheck;
	}


	public SyncLogsNotificationsServiceConfiguration getNotificationsServiceConfiguration() {
		return notificationsServiceConfiguration;
	}


	public void setNotificationsServiceConfiguration(
			SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration) {
		this.notificationsServiceConfiguration = notificationsServiceConfiguration;
	}

    /**
     * These four fields are not part of the XML form, so after deserialization they always come
     * back as null or false.
     */
    protected ExecutionType executionType;
    protected boolean fullSync = false;
    protected boolean upstream = false;
    protected MetricsInfo metricsInfo = null;

    public ExecutionType getExecutionType() {
        return executionType;
    }

    public boolean isFullSync() {
        return fullSync;
    }

    public boolean isUpstream() {
        return upstream;
    }

    public void setExecutionType(ExecutionType executionType) {
        this.executionType = executionType;
    }

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    public void setUpstream(boolean upstream) {
        this.upstream = upstream;
    }

    public MetricsInfo getMetricsInfo() {
        return metricsInfo;
    }

    public void setMetricsInfo(MetricsInfo metricsInfo) {
        this.metricsInfo = metricsInfo;
    }


}
