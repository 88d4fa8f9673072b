/*
 * Static lookups that read a log browser's remote connection details: host, port, remote log,
 * ZalmeRio and account ids, protocol and credentials. Every getter follows one of two paths. A
 * ProxyLogBrowser answers from its ProxyDataBuilder. Any other browser is examined through the
 * data source of its linear data builder, which is unwrapped to its online source when it is a
 * MultiLogDataSource and read only if that turns out to be a RemoteLogDataSource. When neither
 * path applies, the getters answer with an empty string, except the port getter, which gives the
 * configured default HTTP port. generateID makes name-based ids, and getRemoteLbm asks the remote
 * side for the browser that a proxy stands for.
 */
package zalmerio.eye.admin.helpers;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.RemoteLogDataSource;

public class RemoteAdminHelper {

	public static String generateID(String logBrowserName) {
		return generateID(logBrowserName, 0);
	}
	
	/**
	 * The id is the current time in whole seconds, cast to int, plus n, with the name as a prefix
	 * and its spaces turned into underscores. For example, the name "web log", a time of 1000 s
	 * and n = 2 give "web_log_1002". A null or blank name gives just the number, and different
	 * values of n keep ids made within the same second apart.
	 */
	public static String generateID(String logBrowserName, int n) {
		String result = String.valueOf(((int)(System.currentTimeMillis() / 1000L)) + n);
		if(logBrowserName == null)
			logBrowserName = "";
		if(logBrowserName != null &&
				logBrowserName.trim().length() > 0) {
			// Only space characters are replaced; other whitespace inside the name stays.
			logBrowserName = logBrowserName.replaceAll(" ", "_");
			result = logBrowserName + "_" + result;
		}
		return result;
	}

	
    /**
     * lbm must not be null: unlike getRemoteLbm, these getters dereference it whenever it is not a
     * proxy.
     */
    public static String getHostAddress(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getHost();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        // A multi-source browser reports the remote details of its online source only.
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getHost();
        }
    	return "";

    } 
    
    /**
     * Returns the same value as getRemoteZalmeRioId.
     */
    public static String getEnterpriseNodeId(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getRemoteZalmeRioId();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getRemoteZalmeRioId();
        }
    	return "";

    }     
    
    /**
     * Unlike the other getters, a browser with no remote source gets the configured default HTTP
     * port here instead of an empty string.
     */
    public static String getHostPort(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getPort();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getPort();
        }
    	return Configuration.getInstance().getDefaultHttpPort();
    }
    
    /**
     * For a proxy this is the same value that getRemoteLbm sends when it fetches the remote
     * browser.
     */
    public static String getRemoteLogId(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getRemoteLogId();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getRemoteLogId();
        }
    	return "";
    }
    
    public static String getRemoteZalmeRioId(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getRemoteZalmeRioId();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getRemoteZalmeRioId();
        }
    	return "";
    }    
    
    public static String getRemoteAccountId(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getRemoteAccountId();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getRemoteAccountId();
        }
    	return "";
    } 
    
    public static String getProtocol(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getProtocol();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getProtocol();
        }
    	// A local browser has no remote protocol.
    	return "";
    	
    }  
    
	
    public static String getUserName(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getUserName();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getUserName();
        }
    	return "";
    } 
    
    /**
     * Uses the same two-path lookup as getUserName, so a browser's name and password always come
     * from the same builder or source.
     */
    public static String getPasswd(LogBrowsingManager lbm) {
    	if(lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
    		ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
    		return pds.getPassword();
    	}
        DataSource ds = lbm.getLinearDataBuilder().getDataSource();
        if(ds instanceof MultiLogDataSource )
        	ds = ((MultiLogDataSource)ds).getOnlineDataSource();
        if(ds instanceof RemoteLogDataSource ) {
        	RemoteLogDataSource remoteLds = (RemoteLogDataSource)ds;
            return remoteLds.getPassword();
        }
    	return "";

    } 
    
    public static LogBrowsingManager getRemoteLbm(LogBrowsingManager lbm) {
		// Only a proxy has a remote counterpart, so a null or non-proxy browser yields null. The
		// request reuses the connection settings stored in the proxy builder, including traffic
		// compression.
		if(lbm != null && lbm instanceof ProxyLogBrowser) {
    		ProxyLogBrowser p = (ProxyLogBrowser)lbm;
			ProxyDataBuilder pds = (ProxyDataBuilder)p.getProxyDataBuilder();
            try
            {
                return p.getLbmFromRemote(pds.getProtocol(),
                    pds.getHost(), pds.getPort(), pds.getContext(), 
                	pds.getRemoteLogId(), pds.getRemoteAccountId(), 
                	false, pds.isCompressTraffic());
                
            }
            catch(Exception ex) { return null; }
    	}
    	return null;
    }    
}
