/*
 * Serializable holder for host info, a log-to-host cache, a map from log id to VirtualHostWrapper
 * and a last-modified time. Its getters return the very maps that were given to the setters, so
 * callers share them.
 */
package zalmerio.eye.util.hosts;

import java.io.Serializable;
import java.util.HashMap;

public class HostsManagerSer implements Serializable {

    /**
     * A fixed UID keeps older serialized streams readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -3827038840145008096L;
    
	/**
	 * Every map stays null until its setter is called.
	 */
	protected HashMap<String,HostInfo> hosts=null;
	protected HashMap<String,String> cacheLogsToHosts=null;
	protected HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper=null;
	/**
	 * Remains -1 until setLastModified is called.
	 */
	protected long lastModified=-1;
	
    public HashMap<String, HostInfo> getHosts() {
        return hosts;
    }
    public void setHosts(HashMap<String, HostInfo> hosts) {
        this.hosts = hosts;
    }
    public long getLastModified() {
        return lastModified;
    }
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    public HashMap<String, String> getCacheLogsToHosts() {
        return cacheLogsToHosts;
    }
    public void setCacheLogsToHosts(HashMap<String, String> cacheLogsToHosts) {
        this.cacheLogsToHosts = cacheLogsToHosts;
    }
    public HashMap<String, VirtualHostWrapper> getLogIdToVirtualHostWrapper() {
        return logIdToVirtualHostWrapper;
    }
    public void setLogIdToVirtualHostWrapper(
            HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper) {
        this.logIdToVirtualHostWrapper = logIdToVirtualHostWrapper;
    }
	

}
