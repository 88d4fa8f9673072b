/*
 * Makes a log browsing manager held on a remote server usable as if it were local. Configuration
 * reads a RemoteZalmerio element and resolves an endpoint in one of two ways: from an address-book
 * account, or from host attributes that a cloud node can override. It then asks that server for
 * its configuration over HTTP, rebuilds a LogBrowsingManager from the returned XML and keeps it in
 * lbm. Before each fetch the system-health repository is checked, and after it the repository is
 * updated. Most overrides forward straight to lbm, while id, name, description, type and similar
 * settings stay on this object. So a configuration method or setLogBrowsingManager must run before
 * the forwarding methods.
 */
package zalmerio.eye.remote;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.TimeZone;

import omega.ui.models.OTableModel;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.SortingManager;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearQueryStatus;
import zalmerio.eye.logview.LogEyeCellRenderer;
import zalmerio.eye.logview.LogEyeModel;
import zalmerio.eye.logview.LogEyeRowRenderer;
import zalmerio.eye.logview.LogViewLegend;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.remote.com.HttpComManager;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

/**
 * Log browser that required to be functionally as proxy for obtaining logs data and operations
 * from remote servers.
 *
 */
public class ProxyLogBrowser extends LogBrowsingManager
{  
	Logger log = Logger.getLogger(ProxyLogBrowser.class);
	
    /**
     * The remote delegate. It stays null when there is no RemoteZalmerio element, when the node or
     * account is disabled, or when the account is unknown. Most forwarding methods below
     * dereference it without a check, so they require it to be set.
     */
    protected LogBrowsingManager lbm = null;
    
    /**
	 * @return the lbm
	 */
	public LogBrowsingManager getLogBrowsingManager() 
	{
		return lbm;
	}

	/**
	 * @param lbm the lbm to set
	 */
	public void setLogBrowsingManager(LogBrowsingManager lbm) {
		// Any delegate handed in is marked non-local, just as the configuration paths mark the one
		// they fetch.
		this.lbm = lbm;
		if (lbm != null)
			lbm.setLocal(false);
	}

    /**
     * Order matters here. Basic and info settings are applied before the remote fetch, so getId()
     * already has a value for the error log in getFromSream. Any fetch failure becomes an
     * IllegalStateException that carries the original cause. The data builder is set up even when
     * lbm ends up null, so addAllElements still has a builder to write.
     */
    public void setConfiguration(Element e, LbmRequest lbmRequest)
    {
        setBasicConfiguration(e);
        initInfoConfiguration(e);
        
        // need to get LogBrowsingManager from remote
        try
        {
        	lbm = getLbmFromRemote(e);	
        }
        catch (Exception ex) 
        {
        	throw new IllegalStateException(ex.getMessage(), ex);
		}
        
        // Runs before the null check, so a proxy whose remote side is disabled still gets its own
        // data builder.
        initDataBuilder(e, lbmRequest);
        if (lbm == null)
        	return;
        lbm.setLocal(false);
        getLinearDataBuilder();
    }
    
    /**
     * Same remote resolution as setConfiguration, but no data builder is created. A fetch failure
     * becomes an IllegalStateException built from the message alone.
     */
    protected void setInformationConfiguration(Element e)
    {
        setBasicConfiguration(e);
        initInfoConfiguration(e);
        try
        {
        	lbm = getLbmFromRemote(e);	
        }
        catch (Exception ex) 
        {
        	throw new IllegalStateException(ex.getMessage());
		}
        
        if (lbm == null)
        	return;
        lbm.setLocal(false);
    }
    
    /**
     * Static configuration is handled exactly like information-only configuration.
     */
    protected void setStaticConfiguration(Element e)
    {
    	setInformationConfiguration(e);
    }
    
    
    /**
     * Writes only the proxy's own data builder configuration. This requires dataBuilder to be set
     * already, by initDataBuilder or setLinearDataBuilder.
     */
    protected void addAllElements(Document d, Element addedElement)
    {
    	addedElement.appendChild(dataBuilder.getConfiguration(d));
    }
    /**
     * Only the first RemoteZalmerio descendant is used, and null is returned when there is none. A
     * non-empty remoteAccountId takes priority: the host, port, context and protocol attributes
     * are then ignored.
     */
    protected LogBrowsingManager getLbmFromRemote(Element e) throws Exception
    {
        String host = "", port = "", context = "", protocol = "";
        boolean compressTraffic = true;
        Element elem = (Element)e.getElementsByTagName("RemoteZalmerio").item(0);
        
        if (elem != null)
        {
        	String logId = elem.getAttribute("remoteLogId");           
            String remoteAccountId = elem.getAttribute("remoteAccountId");
            if (remoteAccountId != null && remoteAccountId.length() > 0)
            {
                LogBrowsingManager lbm = getLbmFromRemote(remoteAccountId, logId, true);
                return (lbm);
            }
            else
            {   
            	// DOM getAttribute returns an empty string, not null, for a missing attribute, so
            	// an absent host or port reaches the HTTP layer as "".
            	host = elem.getAttribute("host"); 
            	port = elem.getAttribute("port");
            	context = elem.getAttribute("context");
            	protocol = XMLUtil.getAttribute(elem, "protocol", "http");
            	compressTraffic = XMLUtil.getAttribute(elem, "compressTraffic", true);
            	String ri = elem.getAttribute("remoteZalmeRioId");
            	if (ri != null)
            	{
            		CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
            		XplgNode node = cmgr.getNodeById(ri);
            		// A known but disabled node stops resolution with null rather than an
            		// exception. setConfiguration then leaves lbm null without failing.
            		if (node != null && !node.isEnabled())
            			return null;
            		// A known, enabled node replaces all five connection values taken from the
            		// element's attributes.
            		if (node != null)
            		{
            			host = node.getHost();
                    	port = node.getPort();
                    	context  = node.getContext();
                    	protocol = node.getContype();
                    	compressTraffic = node.isCompressTraffic();
            		}
            	}
            	
            	// Attribute values are never null, so only a null context from the node reaches
            	// this fallback.
            	if (context == null)
            		context = "logeye";
            	// remoteAccountId is empty on this branch, so health records are keyed with an
            	// empty account. Online data sources are not requested.
            	return (getLbmFromRemote(protocol, host, port,  context, logId, remoteAccountId, false, compressTraffic));
            }          
        }
        return (null);
    }
    
    public LogBrowsingManager getLbmFromRemote(String remoteAccountId, String logId, boolean isByRemoteAccount) throws Exception
    {
    	return (getLbmFromRemote(remoteAccountId, logId, isByRemoteAccount, false));   	
    }
    
    /**
     * Returns null for a null or empty id, an unknown account or a disabled account. The
     * address-book entry is cast to RemoteXplgAccount, so the id must name an account of that
     * type.
     */
    public LogBrowsingManager getLbmFromRemote(String remoteAccountId, String logId, boolean isByRemoteAccount, boolean useOnlineDs) throws Exception
    {
    	String host = "", port = "", context = "", protocol = "";
    	boolean compressTraffic = true;
    	if (remoteAccountId != null && remoteAccountId.length() > 0)
        {
            AddressBook adbok = AddressBook.getInstance();
            RemoteXplgAccount remoteXplgAccount = (RemoteXplgAccount)adbok.getAccountById(remoteAccountId);
            if (remoteXplgAccount != null && remoteXplgAccount.isEnabled())
            {
            	 host = remoteXplgAccount.getHostName(); 
        		 port = remoteXplgAccount.getHttpPort(); 
        		 context = remoteXplgAccount.getContext();
        		 protocol = remoteXplgAccount.getConType();
        		 compressTraffic = remoteXplgAccount.isCompressTraffic();
        		 // The account id is passed through so that health-repository entries are recorded
        		 // against this account.
        		 return (getLbmFromRemote(protocol, host, port,  context,  logId, remoteAccountId, useOnlineDs, compressTraffic));
            }
        }
    	return (null);
    }
    
    public LogBrowsingManager getLbmFromRemote(String host, String port, String logId) throws Exception
    {
    	// Uses an empty context and otherwise the defaults of the four-argument overload.
    	return (getLbmFromRemote(host, port, "",  logId));
    }
    
    /**
     * Resolves connection values from a cloud node. It returns null when the node is unknown or
     * disabled. The node id is passed in the remoteAccountId slot, so health entries for this
     * route are keyed by node id.
     */
    public LogBrowsingManager getLbmFromRemote(String nodeId, String logId) throws Exception
    {
    	CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
		XplgNode node = cmgr.getNodeById(nodeId);
		String host, port, context, protocol;
		boolean compressTraffic;
		if (node != null && node.isEnabled())
		{
			host = node.getHost();
        	port = node.getPort();
        	context  = node.getContext();
        	protocol = node.getContype();
        	compressTraffic = node.isCompressTraffic();
        	return (getLbmFromRemote(protocol, host, port,  context, logId, nodeId,  false, compressTraffic));
		}
		return (null);
    	
    }
    
    public FilterManager getRemoteFilterManager(String host, String port, String context, String logId) throws Exception
    {
    	// Defaults the protocol to http.
    	return (getRemoteFilterManager("http", host, port, context, logId));
    }
    
    public FilterManager getRemoteFilterManager(String protocol, String host, String port, String context, String logId) throws Exception
    {
    	// Defaults compressTraffic to true.
    	return (getRemoteFilterManager(protocol, host, port, context, logId, true));
    }
    
    /**
     * Returns null when host or port is null. Unlike the configuration fetch, this call opens a
     * session keyed by logId and unregisters it afterwards.
     */
    public FilterManager getRemoteFilterManager(String protocol, String host, String port, String context, String logId, boolean compressTraffic) throws Exception
    {
    	if (host == null || port == null)
    		return (null);
    	if (context == null)
    		context = "";
    	
    	
    	HttpComManager htcom = new HttpComManager();
    	 // must set connection 
        htcom.setHost(host);
        htcom.setPort(port);
        htcom.setContext(context);
        htcom.setProtocol(protocol);
        htcom.setCompressTraffic(compressTraffic);
        // Setup failures here are outside the try, so they propagate to the caller instead of
        // becoming a null result.
        htcom.initCom(logId);
        
        ObjectInputStream ois = null;
        FilterManager fman = null;
        try
        {
        	// The read timeout comes from a property and is 30000 when the property is not
        	// configured. The response is read as exactly one serialized FilterManager.
        	ois = htcom.getObjStreamForParams(htcom.getRemoteConfApiUrl(), "getFilterManager" , "", null, logId, false,
        			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("remoteZalmerio.getRemoteFilterManagerReadTimeout", 30000));
        	fman = (FilterManager)ois.readObject(); 
        }
        catch (Exception e) 
        {
        	// Failures while reading are logged and turned into a null result, so callers treat
        	// null as "keep the current filters".
        	log.error("Failed to get filter manager ", e);
        }
        finally
        {
        	if (ois != null)
        		try { 
        			ois.close(); 
        		} catch(Exception e){}
        }
        // Runs after the stream is closed on both the success path and the caught-failure path.
        htcom.unregistreSession(logId);
        return (fman);
    }
    
    
	
	public LogBrowsingManager getLbmFromRemote(String host, String port, String context, String logId) throws Exception
	{
		// Defaults the protocol to http.
		return (getLbmFromRemote("http", host, port,  context, logId));
	}

	
	public LogBrowsingManager getLbmFromRemote(String protocol, String host, String port, String context, String logId) throws Exception
	{
		// No remote account is given, so health entries use a null account.
		return (getLbmFromRemote(protocol, host, port,  context, logId, null));
	}
	
	public LogBrowsingManager getLbmFromRemote(String protocol, String host, String port, String context, String logId, String remoteAccountId) throws Exception
	{
		// Online data sources are not requested.
		return (getLbmFromRemote(protocol, host, port,  context,  logId, remoteAccountId, false));
	}
	
	
	public LogBrowsingManager getLbmFromRemote(String protocol, String host, String port, String context, String logId, String remoteAccountId, boolean useOnlineDs) throws Exception
	{
		// Traffic compression is on by default.
		return (getLbmFromRemote(protocol, host, port, context, logId, remoteAccountId, useOnlineDs, true));
	}
	
	/**
	 * Null host or port yields null, and a null context is sent as empty. Flow: health check, HTTP
	 * request for the configuration, length-prefixed XML read, rebuild through getFromSream,
	 * optional filter fetch, then a health update.
	 */
	public LogBrowsingManager getLbmFromRemote(String protocol, String host, String port, String context, String logId, String remoteAccountId, boolean useOnlineDs, boolean compressTraffic) throws Exception
	{
	 	if (host == null || port == null)
	 		return (null);
	 	
	 	if (context == null)
    		context = "";
	 	
	 	 // check by system health 
        SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(host, SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, remoteAccountId, port);
        // A host already recorded as unable to run fails fast, before any network traffic. The
        // message distinguishes a disabled host from one with a stored connection error.
        if (hostInfo != null && !hostInfo.canBeRun())
        {
        	if (!hostInfo.isEnable())
        		throw new SystemHealthStatusException("Host " + host + " is not valid since it is disable");
        	else
        		throw new SystemHealthStatusException("Host " + host + " is not valid since of error - " + hostInfo.getConnectionError());
        }
        
       
        // The elapsed time from here is recorded as the connection time, but only on success.
        long start = System.currentTimeMillis();
	    HttpComManager htcom = new HttpComManager();
	    // must set connection 
	    htcom.setHost(host);
	    htcom.setPort(port);
	    htcom.setContext(context);
	    htcom.setProtocol(protocol);
	    htcom.setCompressTraffic(compressTraffic);
	    // A null session key is used here, unlike the logId used by getRemoteFilterManager.
	    htcom.initCom(null);
	    
	    ObjectInputStream ois = null;
	    LogBrowsingManager lbm = null;
	    try
	    {
	    	ois = htcom.getObjStreamForParams(htcom.getRemoteConfApiUrl(), 
	    			"getConfiguration", "", null, logId, useOnlineDs,
	    			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("remoteZalmerio.getLbmFromRemoteReadTimeout", 30000));
	    	
	    	// The reply is framed as an int length followed by that many bytes of XML. For
	    	// example, a size of 2048 allocates a 2048-byte array, and readFully blocks until all
	    	// 2048 bytes arrive or throws EOFException.
	    	int size = ois.readInt();
	    	byte[] ba = new byte[size];
	    	ois.readFully(ba);
	    	
	    	// The stream is closed and nulled once the payload is in memory. The finally block
	    	// then does not close it a second time, and the connection is done before any second
	    	// request for filters.
	    	ois.close();
	    	ois = null;
	    	
	    	ByteArrayInputStream bais = new ByteArrayInputStream(ba);
	    	lbm = getFromSream(bais);
	    	// Remote filters are fetched only when this property is true, which it is not by
	    	// default. If that fetch returns null, the filters that came with the configuration
	    	// are kept.
	    	boolean getRemoteFilter = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("remoteZalmerio.getRemoteFilters", false);
	    	if (getRemoteFilter && lbm != null)
	    	{
	    		FilterManager fman = getRemoteFilterManager(protocol, host, port, context, logId);
	    		if (fman != null)
	    		{
	    			lbm.setFilterManager(fman);
	    		}
	    	}
	    	long diff = System.currentTimeMillis() - start;
        	// A fresh host-info entry replaces the previous one on success, carrying status 1 and
        	// the elapsed milliseconds. For example, a start at 1000 and an end at 1350 records
        	// 350.
        	hostInfo = new SystemHealthRepositoryHostInfo(host, SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, remoteAccountId, port);
        	hostInfo.setStatus(1);
        	hostInfo.setConnectionTime(diff);
        	SystemHealthHelper.getHostsHandler().updateHostInfo(hostInfo);
	    }
	    catch (SocketTimeoutException e) 
	    {
			// Only a socket timeout updates the health repository. It records the error message
			// and status 2, merges in the previous entry when one existed, and then rethrows.
			// Other exceptions propagate with no health update.
			SystemHealthRepositoryHostInfo prevInfo = hostInfo;
			hostInfo = new SystemHealthRepositoryHostInfo(host, SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, remoteAccountId, port);
			hostInfo.setConnectionValid(false);
			hostInfo.setConnectionError(e.getMessage());
			hostInfo.setStatus(2);  
			if (prevInfo != null)
        		hostInfo.updateWithPreviousInfo(prevInfo);
	    	SystemHealthHelper.getHostsHandler().updateHostInfo(hostInfo);
	    	throw e;
	    }
	    finally 
	    {
		    if (ois != null)
		    {
		    	try { 
		    		ois.close(); 
		    	} catch(Exception e){}
		    }
	    }
	    return (lbm);
	}

	
	/**
	 * Obtain log browsing manager from document representation
	 */
	protected LogBrowsingManager getFromSream(InputStream is) throws Exception
	{		
		// Parses the XML and clears encrypted passwords. It then writes the document to a
		// temporary file, because SiteManagment builds browsers from files. The input stream is
		// closed and the file deleted whether or not loading succeeds.
		File f = null;
		try
		{
			Document doc = XMLUtil.parseXML(is);
			// An unparseable document gives null rather than an exception.
			if (doc == null)
			{
				return (null);
			}
			
			Element elem = doc.getDocumentElement();
			if (elem != null)
			{
				// For every Account element with useEncrypt set to true, the Password attribute is
				// emptied before the document is saved. Accounts without that flag keep their
				// password.
				List list = XMLUtil.getElementsByTagName(elem, "Account");
				if (list != null)
				{
					for (int i = 0; i < list.size(); i++)
					{
						Element e = (Element)list.get(i);
						boolean useEncrypt = XMLUtil.getAttribute(e, "useEncrypt", false);
						if (useEncrypt)
						{
							String passwd = e.getAttribute("Password");
							if (passwd != null && passwd.length() > 0)
							{
								e.setAttribute("Password", "");
							}
						}
					}
				}
			}
			
			// The temporary file goes under ZALMERIO_TEMP_PATH, named with the "remlbm" prefix and
			// the ".xml" suffix. createTempFile gives each call a distinct name, so concurrent
			// fetches do not collide.
			f = File.createTempFile("remlbm", ".xml",  new File(Configuration.ZALMERIO_TEMP_PATH));			
			XMLUtil.saveXml(doc, f);					
			LogBrowsingManager lbm = (LogBrowsingManager)SiteManagment.getInstance().getDataBrowserFromFile(f);
			return (lbm);
		}
		catch (Exception e)
		{
			// The error is logged with this proxy's id for context and then rethrown unchanged.
			log.error("Failed to get remote log browser from stream from " + getId(), e);
			throw e;
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception e){};
			
			if (f != null )
			{
				try { f.delete(); }
				catch (Exception e){};
			}
		}
	}
    public static void main(String args[])
    {
    	
    }

	@Override 
	public void cancelOperation() {
		// From here on, the overrides that call lbm without a check require a configured delegate.
		lbm.cancelOperation();
	}

	@Override
	public void clearLastFilterView() {
		lbm.clearLastFilterView();
	}

	@Override
	public void clearLastQuery() {
		lbm.clearLastQuery();
	}

	@Override
	public void clearQuickSearch() {
		lbm.clearQuickSearch();
	}

	@Override
	public LinearDataQuery createQuery(int facilityId, int severityId) {
		return lbm.createQuery(facilityId, severityId);
	}

	@Override
	public LinearDataQuery createQuery(int facilityId, int severityId, String textToSearch) {
		return lbm.createQuery(facilityId, severityId, textToSearch);
	}

	@Override
	public void dispose() {
		// The delegate is disposed first, then this object's own resources.
		lbm.dispose();
		super.dispose();
	}

	@Override
	public boolean equals(Object obj) {
		// True only when both the delegate and the superclass consider obj equal.
		return (lbm.equals(obj) && super.equals(obj));
	}

	@Override
	public LogEyeCellRenderer getCellRenderer(LogEyeModel lem , SearchManager searchManager) {
		return lbm.getCellRenderer(lem, searchManager);
	}

	@Override
	public String getCharset() {
		return lbm.getCharset();
	}

	@Override
	public RecordsMaskTableModel getCurrentEntries(int facilityId) {
		return lbm.getCurrentEntries(facilityId);
	}

	@Override
	public RecordsMaskTableModel getCurrentEntries(int facilityId,
			String textToSearch) {
		return lbm.getCurrentEntries(facilityId, textToSearch);
	}

	@Override
	public RecordsMaskTableModel getCurrentEntries(int facilityId,
			String textToSearch, boolean quickSearch) {
		return lbm.getCurrentEntries(facilityId, textToSearch, quickSearch);
	}

	@Override
	public RecordsMaskTableModel getEntries(LinearDataQuery query, String textToSearch, boolean recordQueried) {
		return lbm.getEntries(query, textToSearch, recordQueried);
	}

	@Override
	public RecordsMaskTableModel getFirstEntries(int step, String subRecordId, boolean extractTail) {
		return lbm.getFirstEntries(step, subRecordId, extractTail);
	}

	@Override
	public RecordsMaskTableModel getLastEntries(int step, String subRecordId, boolean extractTail) {
		return lbm.getLastEntries(step, subRecordId, extractTail);
	}

	@Override
	public RecordsMaskTableModel getNextEntries(int step, String subRecordId, boolean extractTail) {
		return lbm.getNextEntries(step, subRecordId, extractTail);
	}

	@Override
	public RecordsMaskTableModel getPrevEntries(int step, String subRecordId, boolean extractTail) {
		return lbm.getPrevEntries(step, subRecordId, extractTail);
	}

	@Override
	public CustomizationManager getCustomizationManager() {
		return lbm.getCustomizationManager();
	}

	@Override
	public DataBrowsingInfo getDataBrowserInfo() {
		return lbm.getDataBrowserInfo();
	}

	@Override
	public File[] getDataSoucreAsFiles() {
		return lbm.getDataSoucreAsFiles();
	}

	/**
	 * Without a delegate the superclass value is used, and -1 counts as unset. For example, when
	 * super returns -1, 25 is stored on the superclass and returned, so later calls return 25
	 * directly.
	 */
	@Override
	public int getDefaultLeap() {
		if (lbm == null)
		{
			int defleap = super.getDefaultLeap();
			if (defleap == -1)
			{
				defleap = 25;
				super.setDefaultLeap(defleap);
			}
			return (defleap);		
		}
		else
			return lbm.getDefaultLeap();
	}

	@Override
	public LinearDataBuilder getDefaultLinearDataBuilder() {
		return lbm.getDefaultLinearDataBuilder();
	}

	@Override
	public String getDescription() {
		// Id, name, description, type and the imported flag are kept on the proxy itself rather
		// than read from the remote delegate.
		return super.getDescription();
	}

	@Override
	public RecordsMaskTableModel getEntries(LinearDataQuery query) {
		return lbm.getEntries(query);
	}

	@Override
	public RecordsMaskTableModel getEntries(LinearDataQuery query, String textToSearch) {
		return lbm.getEntries(query, textToSearch);
	}

	@Override
	public String[][] getFilterIdsByElement(Element filtersElement) {
		return lbm.getFilterIdsByElement(filtersElement);
	}

	@Override
	public FilterManager getFilterManager() {
		return lbm.getFilterManager();
	}

	@Override
	public RecordsMaskTableModel getFirstEntries(int facilityId) {
		return lbm.getFirstEntries(facilityId);
	}

	@Override
	public RecordsMaskTableModel getFirstEntries(int facilityId, String textToSearch) {
		return lbm.getFirstEntries(facilityId, textToSearch);
	}

	@Override
	public RecordsMaskTableModel getGoToEntries(int rowNumber, String textToSearch)
	{
		return lbm.getGoToEntries(rowNumber, textToSearch);
	}

	@Override
	public String getId() {
		return super.getId();
	}

	@Override
	public String getLastActiveFilter() {
		return lbm.getLastActiveFilter();
	}

	@Override
	public RecordsMaskTableModel getLastEntries(int facilityId) {
		return lbm.getLastEntries(facilityId);
	}

	@Override
	public RecordsMaskTableModel getLastEntries(int facilityId, String textToSearch) {
		return lbm.getLastEntries(facilityId, textToSearch);
	}

	@Override
	public RecordsMaskTableModel getLastFilterEntries(int facilityId) {
		return lbm.getLastFilterEntries(facilityId);
	}

	@Override
	public FilterManager getLastFilterManager() {
		return lbm.getLastFilterManager();
	}

	@Override
	public LogViewLegend getLegend() {
		return lbm.getLegend();
	}

	@Override
	public LinearDataBuilder getLinearDataBuilder() {
		return lbm.getLinearDataBuilder();
	}

	@Override
	public LogEyeModel getLogEyeModel() {
		return lbm.getLogEyeModel();
	}

	@Override
	public LogEyeModel getLogEyeModel(String baseDirectory, RecordsMaskTableModel RMModel) {
		return lbm.getLogEyeModel(baseDirectory, RMModel);
	}

	@Override
	public RecordsMaskTableModel getMoveBackwordsEntries(int facilityId, int idOfRecord) {
		return lbm.getMoveBackwordsEntries(facilityId, idOfRecord);
	}

	@Override
	public RecordsMaskTableModel getMoveEntries(int facilityId, int idOfRecord) {
		return lbm.getMoveEntries(facilityId, idOfRecord);
	}

	@Override
	public RecordsMaskTableModel getMoveForwardsEntries(int facilityId, int idOfRecord) {
		return lbm.getMoveForwardsEntries(facilityId, idOfRecord);
	}

	@Override
	public String getName() {
		return  super.getName();
	}

	@Override
	public RecordsMaskTableModel getNewEntries(int step) {
		return lbm.getNewEntries(step);
	}

	@Override
	public RecordsMaskTableModel getNextEntries(int step) {
		return lbm.getNextEntries(step);
	}

	@Override
	public RecordsMaskTableModel getNextEntries(int step, String subRecordId) {
		return lbm.getNextEntries(step, subRecordId);
	}

	@Override
	public RecordsMaskTableModel getPrevEntries(int step) {
		return lbm.getPrevEntries(step);
	}

	@Override
	public RecordsMaskTableModel getPrevEntries(int step, String subRecordId) {
		return lbm.getPrevEntries(step, subRecordId);
	}

	@Override
	public LinearQueryStatus getQueryStatus() {
		return lbm.getQueryStatus();
	}

	@Override
	public String getQuickSearch() {
		return lbm.getQuickSearch();
	}

	@Override
	public RecordMask getRecordMask() {
		return lbm.getRecordMask();
	}

	@Override
	public RecordsResult getRecordsResult(LinearDataQuery query) {
		return lbm.getRecordsResult(query);
	}

	@Override
	public RecordsMaskTableModel getResultFromData(Object dataToRender) {
		return lbm.getResultFromData(dataToRender);
	}

	@Override
	public RecordsMaskTableModel getResultFromStringData(String dataToRender) {
		return lbm.getResultFromStringData(dataToRender);
	}

	@Override
	public LogEyeRowRenderer getRowRenderer(LogEyeModel lem) {
		return lbm.getRowRenderer(lem);
	}

	@Override
	public SearchManager getSearchManager() {
		return lbm.getSearchManager();
	}

	@Override
	public SortingManager getSortingManager() {
		return lbm.getSortingManager();
	}

	@Override
	public String getTagName() {
		return lbm.getTagName();
	}

	@Override
	public TimeZone getTimeZone() {
		return lbm.getTimeZone();
	}

	@Override
	public String getType() {
		return super.getType();
	}

	@Override
	public RecordsMaskTableModel getZoomInEntries(int facilityId, String recordId) {
		return lbm.getZoomInEntries(facilityId, recordId);
	}

	@Override
	public RecordsMaskTableModel getZoomInEntries(int facilityId, String subRecordId, Filter filterToSet) {
		return lbm.getZoomInEntries(facilityId,  subRecordId, filterToSet);
	}

	@Override
	public RecordsMaskTableModel getZoomInEntries(int facilityId, String subRecordId, Filter filterToSet, boolean useOrigRecord) {
		return lbm.getZoomInEntries(facilityId, subRecordId, filterToSet, useOrigRecord);
	}

	@Override
	public int hashCode() {
		// Uses the delegate's hash when a delegate is present, and falls back to the superclass
		// hash while lbm is null.
		return (lbm != null ? lbm.hashCode() : super.hashCode());
	}

	@Override
	public boolean isAddOrigDataToResult() {
		return lbm.isAddOrigDataToResult();
	}

	@Override
	public boolean isFilterActive() {
		return lbm.isFilterActive();
	}

	@Override
	public boolean isHavingLastFilterView() {
		return lbm.isHavingLastFilterView();
	}

	@Override
	public boolean isImported() {
		return super.isImported();
	}

	@Override
	public boolean isTailSupported() {
		return lbm.isTailSupported();
	}

	@Override
	public boolean isTemporary() {
		return lbm.isTemporary();
	}

	@Override
	public boolean isUsingDefaultTimeZone() {
		return lbm.isUsingDefaultTimeZone();
	}

	@Override
	public boolean isUsingProxy() {
		return lbm.isUsingProxy();
	}

	@Override
	public boolean isUsingQuickSearch() {
		return lbm.isUsingQuickSearch();
	}

	@Override
	public RecordsMaskTableModel refreshCurrent() {
		return lbm.refreshCurrent();
	}

	@Override
	public RecordsMaskTableModel refreshModel(OTableModel model) {
		return lbm.refreshModel(model);
	}

	@Override
	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		lbm.setAddOrigDataToResult(addOrigDataToResult);
	}

	@Override
	public void setCharset(String charset) {
		lbm.setCharset(charset);
	}

	@Override
	public void setCustomizationManager(CustomizationManager cusmang) {
		lbm.setCustomizationManager(cusmang);
	}

	@Override
	public void setDataBrowsingInfo(DataBrowsingInfo info) {
		// Stored on the proxy itself, while getDataBrowserInfo reads the delegate's value.
		super.setDataBrowsingInfo(info);
	}

	@Override
	public void setDefaultLeap(int defleap) {
		// The value is written to both objects, so getDefaultLeap returns it whether or not a
		// delegate is set.
		if (lbm != null)
			lbm.setDefaultLeap(defleap);
		super.setDefaultLeap(defleap);
	}

	@Override
	public void setDescription(String desc) {
		super.setDescription(desc);
	}

	@Override
	public void setFilterActivity(boolean isActive)
	{
		lbm.setFilterActivity(isActive);
	}

	@Override
	public void setFilterManager(FilterManager filtermang)
	{
		lbm.setFilterManager(filtermang);
	}

	@Override
	public void setID(String id) {
		super.setID(id);
	}

	@Override
	public void setImported(boolean status) {
		super.setImported(status);
	}


	@Override
	public void setLegend(LogViewLegend _legend) {
		lbm.setLegend(_legend);
	}


	@Override
	public void setLinearDataBuilder(LinearDataBuilder builder) {
		// The proxy keeps its own reference, which addAllElements and getProxyDataBuilder read.
		// The delegate's default builder is captured before the delegate receives the new builder.
		// A ProxyDataBuilder is then given that default as its remote builder.
		dataBuilder = builder;
		LinearDataBuilder linearBuilder = lbm.getDefaultLinearDataBuilder();
		lbm.setLinearDataBuilder(builder);
		if (builder instanceof ProxyDataBuilder)
			((ProxyDataBuilder)builder).setRemoteBuilder(linearBuilder);
	}


	@Override
	public void setName(String name) {
		super.setName(name);
	}

	@Override
	public void setRecordMask(RecordMask masker) {
		lbm.setRecordMask(masker);
	}


	@Override
	public void setRootDirectory(File f)
	{
		lbm.setRootDirectory(f);
	}

	@Override
	public void setSearchManager(SearchManager searchmang) {
		lbm.setSearchManager(searchmang);
	}

	@Override
	public void setSorterColumn(int index) {
		lbm.setSorterColumn(index);
	}

	@Override
	public void setSortintManager(SortingManager sortMan) {
		lbm.setSortintManager(sortMan);
	}

	@Override
	public void setTailSupported(boolean isTailSupported) {
		// Stored on the proxy, while isTailSupported reads the delegate's value.
		super.setTailSupported(isTailSupported);
	}

	@Override
	public void setTemporary(boolean isTemporary) {
		lbm.setTemporary(isTemporary);
	}

	@Override
	public void setTimeZone(TimeZone _timeZone) {
		lbm.setTimeZone(_timeZone);
	}

	@Override
	public void setType(String type) {
		super.setType(type);
	}

	@Override
	public void setUsingDefaultTimeZone(boolean state) {
		lbm.setUsingDefaultTimeZone(state);
	}

	@Override
	public void setUsingProxy(boolean state) {
		// Applied to the proxy first and to the delegate only when one exists, so this is callable
		// before configuration.
		super.setUsingProxy(state);
		if (lbm != null)
			lbm.setUsingProxy(state);
	}

	@Override
	public String toString() {
		// String.valueOf turns a missing delegate into the text "null" instead of throwing.
		return (String.valueOf(lbm) + super.toString());
	}

	@Override
	public boolean isUseIndexing() 
	{
		// Reports no indexing until a delegate is available.
		if (lbm != null)
			return (lbm.isUseIndexing());
		return (false);
	}
	
	public LinearDataBuilder getProxyDataBuilder()
	{
		// Returns the proxy's own builder, not the delegate's, which getLinearDataBuilder returns.
		return (dataBuilder);
	}
	
	@Override
	public LogManagerInfoCache getLogInfoCache() {
		// Always null, whether or not a delegate is set.
		return null;
	}
	

}
