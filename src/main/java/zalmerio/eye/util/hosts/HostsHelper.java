/*
 * Groups log browsers and reports by the machine they read from, building maps from a host name to
 * a Host object that gathers log ids, parent module ids and metadata for that host. Public entry
 * points take all site logs, an array of ids or ModuleMember objects; ids are resolved through
 * SiteManagment, and each path ends in getLogsByHosts(ModuleMember[]), which reads each browser's
 * XML configuration. A host is taken from the log's account, then the DataSource machine
 * attribute, the RemoteZalmerio host, nested NameExpression dirs, and otherwise localhost.
 * updateHost merges every result into the one map being built. getReportsByHosts applies the
 * account and path steps to reports, and failures are logged with the partial map returned.
 */
package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.media.db.admin.DBAccountBuilderFactory;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.http.HttpAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportSourceInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * the idea behind this class is to provide helpers for calculating hosts and log browsers relations
 *
 */
public class HostsHelper {
    
    /**
     * Shared by all the static methods, which log failures here and return what they have instead
     * of throwing.
     */
    protected final static Logger log=Logger.getLogger(HostsHelper.class);
    
    /**
     * Return all base logs (xplgs) ids that related to the host 
     */
    public static Set getHostLogs(String host) {
        Set logs=new HashSet();
        // The whole site map is rebuilt on every call, so the cost grows with the number of log
        // browsers.
        Set hosts=getHostsByLogs();
        Iterator it=hosts.iterator();
        Host hostObj=null;
        while(it.hasNext()) {
            hostObj=(Host)it.next();
            // Host names are unique keys in the map built by updateHost, so at most one Host can
            // match and the loop stops at it.
            if (host.equals(hostObj.getHost())) {
                // Clean ids are plain log ids, without the host^ prefix used in getLogIds.
                logs.addAll(hostObj.getCleanLogIds());
                break;
            }
        }
        return logs;
    }
    
    /**
	 * return list of hosts from all logs in the site
     * @return Set of Host objects, each holding the ids of the log browsers related to it
	 */
	public static Set getHostsByLogs() {
        Set hostsSet=new HashSet();
		try {
			// Any failure while listing the site's log browsers yields an empty set rather than an
			// exception.
			ModuleMember[] logs=SiteManagment.getInstance().getAllLogBrowsersIds();
            hostsSet=getHostsByLogs(logs);
		} catch (Exception e) {
			log.error("Failed to update hosts list",e);
		}
        return hostsSet;
	}
	
    /**
	 * return list of hosts from given list of logs
	 * @param logIds - if null, return all list of hosts for all logs in the site
	 * @return return list of hosts from given list of logs
	 */
	public static Set getHostsByLogs(String[] logIds) {
        // Null means the whole site, while an empty array gives an empty set.
        if(logIds==null)
            return getHostsByLogs();
        List list=new LinkedList();
        SiteManagment mgmt=SiteManagment.getInstance();
        for(int i=0;i<logIds.length;i++) {
            try {
                ModuleMember l=mgmt.getModuleMember(logIds[i]);
                // Ids that resolve to null are skipped silently, and ids whose lookup throws are
                // logged and skipped, so one bad id does not drop the rest.
                if (l!=null) list.add(l);
            } catch (Exception e) {
                log.error("Failed to get module member from id "+logIds[i],e);
            }
        }
        return getHostsByLogs((ModuleMember[])list.toArray(new ModuleMember[list.size()]));
    }
	
	/**
	 * return list of hosts from given list of logs
	 * @return return list of hosts from given list of logs
	 */
	public static Set getHostsByLogs(ModuleMember[] logs) {
        // Only the Host values are kept; the host-name keys are dropped.
        HashMap logsByHosts=getLogsByHosts(logs);
        Collection hosts=logsByHosts.values();
        Set hostsSet=new HashSet();
        hostsSet.addAll(hosts);
        return hostsSet;
	}
	
    
    
    /**
	 * return hash map of logs by hosts
	 */
	public static HashMap getLogsByHosts() {
        // Starts empty so that a failure while listing logs still returns an empty map, not null.
        HashMap hosts=new HashMap();
		try {
			ModuleMember[] logs=SiteManagment.getInstance().getAllLogBrowsersIds();
            hosts=getLogsByHosts(logs);
		} catch (Exception e) {
			log.error("Failed to update hosts list",e);
		}
        return hosts;
	}

	/**
	 * return list of logs that related to hosts (return host as key of the map, and list of logs as a value of the map) 
	 * @param logIds - if null, use all logs in the site
	 * @return get list of hosts, and return them as keys of the hash map
	 */
	public static HashMap getLogsByHosts(String[] logIds) {
        if(logIds==null)
            return getLogsByHosts();
        List list=new LinkedList();
        SiteManagment mgmt=SiteManagment.getInstance();
        for(int i=0;i<logIds.length;i++) {
            try {
                ModuleMember l=mgmt.getModuleMember(logIds[i]);
                if (l!=null) list.add(l);
            } catch (Exception e) {
                log.error("Failed to get module member from id "+logIds[i],e);
            }
        }
        return getLogsByHosts((ModuleMember[])list.toArray(new ModuleMember[list.size()]));
    }
    
    /**
	 * return list of logs that related to hosts (return host as key of the map, and list of logs as a value of the map) 
	 */
	public static HashMap getLogsByHosts(ModuleMember[] logs) {
		//build structure of hosts...logs
		HashMap hosts=new HashMap();
		// One try block wraps the whole loop, so an exception on one log stops the remaining logs,
		// and the map built so far is returned.
		try {
            
			// Host resolution order per log: account host, then the DataSource machine attribute,
			// then RemoteZalmerio host, then NameExpression dirs, and finally localhost.
			ModuleMember currentLog=null;
            String id=null;
            // Set only when NameExpression handling has already registered the log; it stops the
            // final updateHost call from adding the log a second time.
            boolean updatedHost=false;
			if (logs!=null) {
				for(int i=0;i<logs.length;i++) {
                    // Reset for each log so that the previous log's NameExpression result cannot
                    // suppress this log's registration.
                    updatedHost=false;
					currentLog=logs[i];
                    id=currentLog.getId();
					// Logs without a browser element are not added under any host, not even
					// localhost.
					Element browserElement=SiteManagment.getInstance().getBrowserElem(id,false);
					if (browserElement!=null) {
                        String host=null;
                        String name=null;
                        
                        Element accountElement=XMLUtil.getElementByTagName(browserElement, "Account");
                        if (accountElement!=null) {
							String accountId=accountElement.getAttribute("id");
							// An unknown account id leaves account null, so every instanceof test
							// fails and the next lookup step runs.
							Account account=AddressBook.getInstance().getAccountById(accountId);
                            if (account instanceof TelnetAccount) {
							    host=((TelnetAccount)account).getHost();
                                name=(account.getAccountName());
                            }
                            else if (account instanceof FTPAccount) {
								host=((FTPAccount)account).getHost();
                                name=(account.getAccountName());
							}
							else if (account instanceof HttpAccount) {
								host=((HttpAccount)account).getUrl().getHost();
                                name=(account.getAccountName());
							}
                            else if(account instanceof DBAccount) {
                                XpoDriversManager driverMgr=XpoDriversManager.getInstance();
                                // For database accounts the host comes from a builder chosen by
                                // driver type; if the driver id is unknown, host stays null and
                                // the later steps are tried.
                                XpoDriverInfo driverInfo=driverMgr.getDriverById(((DBAccount)account).getDriverType());
                                if(driverInfo!=null) {
                                    DBAccountBuilder dbAccountBuilder=DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
                                    dbAccountBuilder.updateFromAccount((DBAccount)account);
                                    host=dbAccountBuilder.getHost();
                                    name=(account.getAccountName());
                                }
                            }
						}
                        
                        //if still not found host, then try by direct element
                        if(host==null) {
                            Element dataSourceElement=XMLUtil.getElementByTagName(browserElement, "DataSource");
                            if (dataSourceElement!=null) {
								String machine=dataSourceElement.getAttribute("machine");
								// DOM getAttribute returns an empty string for a missing
								// attribute, so the length test is what filters out an absent
								// machine.
								if (machine!=null && machine.length()>0) {
                                    host=machine;
                                    name=machine;
                                }
							}
                        }
                        
                        //if still not found host, search in RemoteZalmerio element
                        if(host==null) {
                            Element remoteZalmerioElement=XMLUtil.getElementByTagName(browserElement, "RemoteZalmerio");
                            if(remoteZalmerioElement!=null) {
                                String remoteHost=remoteZalmerioElement.getAttribute("host");
                                // The same empty-string test applies here, since a missing host
                                // attribute comes back as an empty string.
                                if(remoteHost!=null && remoteHost.length()>0) {
                                    host=remoteHost;
                                    name=remoteHost;
                                }
                            }
                                
                        }
						
                        //if still not found host, then try to search in xplg data source prototype
						if (host==null) //still is null
						{
                            
							// Descends DataBuilder, RecordsBuilder, RecordBuilder and DataSource,
							// taking the first element at each level; any missing level leaves
							// host null.
							Element dataBuilderElement=XMLUtil.getFirstElementByTagName(browserElement, "DataBuilder");
							if (dataBuilderElement!=null)
                            {
                                Element recordsBuilderElement=XMLUtil.getFirstElementByTagName(dataBuilderElement, "RecordsBuilder");
                                if (recordsBuilderElement!=null)
                                {
                                    Element recordBuilderElement=XMLUtil.getFirstElementByTagName(recordsBuilderElement, "RecordBuilder");
                                    if (recordBuilderElement!=null)
                                    {
                                        Element dataSourceElement=XMLUtil.getFirstElementByTagName(recordBuilderElement, "DataSource");
                                        if (dataSourceElement!=null)
                                        {
                                            List nameExpressionElements=XMLUtil.getChildsElementsByTagName(dataSourceElement, "NameExpression");
                                            if(nameExpressionElements!=null)
                                            {
                                                if(nameExpressionElements.size()>0) {
                                                    // Each NameExpression dir registers the log under
                                                    // the host of that dir, so one log can appear under
                                                    // several hosts.
                                                    updatedHost=handleNameExpressionElements(hosts,id,nameExpressionElements);
                                                }
                                                else {
                                                    // When the first DataSource has no NameExpression
                                                    // children, one nested DataSource level is searched
                                                    // instead.
                                                    dataSourceElement=XMLUtil.getFirstElementByTagName(dataSourceElement, "DataSource");
                                                    if (dataSourceElement!=null)
                                                    {
                                                        nameExpressionElements=XMLUtil.getChildsElementsByTagName(dataSourceElement, "NameExpression");
                                                        if(nameExpressionElements!=null)
                                                        {
                                                            updatedHost=handleNameExpressionElements(hosts,id,nameExpressionElements);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
				
						
						// A host that is still null here is turned into localhost by updateHost,
						// so every log with a browser element lands somewhere.
						if (!updatedHost)
                            updateHost(hosts, host, name, id);
					}
				}
				
			}
		} catch (Exception e) {
			log.error("Failed to update hosts list",e);
		}
        return hosts;
	}

	/**
	 * Returns true once any non-null element has been handled. A dir with no UNC host, including a
	 * missing dir attribute that reads as an empty string, puts the log under localhost.
	 */
	private static boolean handleNameExpressionElements(HashMap hosts, String id, List nameExpressionElements) throws Exception
    {
        Element nameExpressionElement=null;
        boolean updatedHost=false;
        for(int j=0;j<nameExpressionElements.size();j++)
        {
            nameExpressionElement=(Element)nameExpressionElements.get(j);
            if (nameExpressionElement!=null)
            {
                String dir=nameExpressionElement.getAttribute("dir");
                handlePath(hosts, id, dir);
                updatedHost=true;
            }
        }
        return updatedHost;
    }

    /**
     * Expands ${...} variables, then takes the host from a UNC-style path. For example,
     * \\srv01\logs\a.log gives srv01 and //srv02/share/x gives srv02, while a local path such as
     * C:\logs leaves host null, which means localhost.
     */
    private static void handlePath(HashMap hosts, String id, String dir)
            throws Exception {
        String host=null;
        String name=null;
        if (dir.indexOf("${")>-1)
        {
            dir=ZalmerioUtil.replaceWithEnvVariables(dir);
        }
        // UNC style path: host name is the part between the leading separators and the next one
        if (dir.startsWith("//") || dir.startsWith("\\\\"))
        {
            int index1=-1;
            index1=dir.indexOf("/", 2);
            int index2=dir.indexOf("\\", 2);
            int index=-1;
            // Either separator may end the host part, so the nearer one is taken; for //srv\a/b
            // the backslash at index 5 gives the host srv.
            if (index1!=-1 && index2!=-1) index=Math.min(index1,index2);
            else if (index1!=-1) index=index1;
            else index=index2;
            // A path such as //srv03 with no separator after the host finds no index, so host
            // stays null and the log goes to localhost.
            if (index!=-1) {
                host=dir.substring(2,index);
                name=host;
            }
        }
        
        updateHost(hosts, host, name, id);
    }

    /**
     * Adds one log or report id to the Host for the given name, creating the Host on first use.
     * For host srv01 and id log7, logIds gains srv01^log7 and cleanLogIds gains log7.
     */
    private static void updateHost(HashMap hosts, String host, String name, String id) throws Exception
    {
        // A null host always becomes localhost here, so the null test that follows never fails.
        if (host==null) {host="localhost";name="localhost";}
        if (host!=null)
        {
            MetaDataManager metaDataMgr=SiteManagment.getInstance().getMetaDataMgr();
            //add host
            Host hostObj=(Host)hosts.get(host);
            ArrayList logIds=null;
            ArrayList cleanLogIds=null;
            ArrayList moduleIds=null;
            ArrayList cleanModuleIds=null;
            HashMap metadatas=null;
            if (hostObj==null)
            {
                hostObj=new Host(host,name);
                logIds=new ArrayList();
                cleanLogIds=new ArrayList();
                moduleIds=new ArrayList();
                cleanModuleIds=new ArrayList();
                metadatas=new HashMap();
            }
            else
            {
                logIds=hostObj.getLogIds();
                cleanLogIds=hostObj.getCleanLogIds();
                moduleIds=hostObj.getModuleIds();
                cleanModuleIds=hostObj.getCleanModuleIds();
                metadatas=hostObj.getMetadatas();
            }
            //check if not already exist cleanLogIds, insert new id to the db id format
            if(!cleanLogIds.contains(id)) {
                logIds.add(host+"^"+id);
                cleanLogIds.add(id);
                //get parent modules
                zalmerio.eye.Module parent=SiteManagment.getInstance().getParentModule(id);
                // Walks up the module tree until there is no parent or the rootModule id is
                // reached, adding each module once; the root itself is never added.
                while(parent!=null && !parent.getId().equals("rootModule"))
                {
                    if(!cleanModuleIds.contains(parent.getId()))
                    {
                        moduleIds.add(host+"^"+parent.getId());
                        cleanModuleIds.add(parent.getId());
                    }
                    parent=SiteManagment.getInstance().getParentModule(parent.getId());
                }
                // Metadata is collected by id, and the first object seen for an id is kept.
                HashSet mds=metaDataMgr.getMetaDatasByXplgObject("Log", id, true);
                if (mds!=null)
                {
                    Iterator it=mds.iterator();
                    MetaData md=null;
                    while(it.hasNext())
                    {
                        md=(MetaData)it.next();
                        if (!metadatas.containsKey(md.getId()))
                        {
                            metadatas.put(md.getId(), md);
                            
                        }
                        
                    }
                }
                hostObj.setLogIds(logIds);
                hostObj.setCleanLogIds(cleanLogIds);
                hostObj.setCleanModuleIds(cleanModuleIds);
                hostObj.setModuleIds(moduleIds);
                hostObj.setMetadatas(metadatas);
            }
            // Needed to store a newly created Host; for an existing one it stores the same object
            // again.
            hosts.put(host, hostObj);
        }
    }
    
    
    /**
     * return logs by hosts hash map out of given reports object
     * @param reports - array of reports objects
     * @return hash map where key = host, and value = list of logs
     */
    public static HashMap getReportsByHosts(Report[] reports)
    {
        //build structure of hosts...logs
		HashMap hosts=new HashMap();
		try {
            
			if (reports!=null) {
				for(int i=0;i<reports.length;i++) {
                    String host=null;
                    String name=null;
                    String reportId=reports[i].getId();
                    // Without source info, both path and account id stay null and the report falls
                    // to localhost.
                    ReportSourceInfo sourceInfo=reports[i].getSourceInfoByElement();
                    String path=null;
                    String accountId=null;
                    if(sourceInfo!=null) {
                        path=sourceInfo.getPath();
                        accountId=sourceInfo.getAccountId();
                    }
                    Account account=null;
                    if(accountId!=null) account=AddressBook.getInstance().getAccountById(accountId);
                    
                    if(log.isDebugEnabled()) log.debug("get host for report "+reportId+", path="+path+", accountId="+accountId);
                    // set host using different ways
                    if(account!=null) {
                        
                        if(account instanceof TelnetAccount) {
						    host=((TelnetAccount)account).getHost();
                            name=(account.getAccountName());
                        }
                        else if(account instanceof FTPAccount) {
							host=((FTPAccount)account).getHost();
                            name=(account.getAccountName());
                        }
                        else if(account instanceof HttpAccount) {
							host=((HttpAccount)account).getUrl().getHost();
                            name=(account.getAccountName());
                        }
                        else if (account instanceof DBAccount) {
                            XpoDriversManager driverMgr=XpoDriversManager.getInstance();
                            XpoDriverInfo driverInfo=driverMgr.getDriverById(((DBAccount)account).getDriverType());
                            if(driverInfo!=null) {
                                DBAccountBuilder dbAccountBuilder=DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
                                dbAccountBuilder.updateFromAccount((DBAccount)account);
                                host=dbAccountBuilder.getHost();
                                name=(account.getAccountName());
                            }
                        }
                    }
                    if(log.isDebugEnabled()) log.debug("host for report "+reportId+" is "+host);
                        
                    // An account host wins, then a host parsed from the source path, and otherwise
                    // localhost. Report ids are stored in the same id lists that logs use.
                    if(host!=null)
                        updateHost(hosts, host, name, reportId);
                    else {
                
                        //search host and name from source path
                        if(path!=null) handlePath(hosts, reportId, path);
                        else updateHost(hosts,null,null,reportId);
                        
                        
                        
                    }
                    
                }
            }
        } catch (Exception e) {
			log.error("Failed to update hosts list",e);
		}
        return hosts;
    }

    
    /**
     * Prints each host's clean log ids for the whole site and the elapsed time, then ends the JVM.
     */
    public static void main(String[] args) {
        long start=System.currentTimeMillis();
        HashMap map=getLogsByHosts();
        if(map!=null)
        {
            Iterator it=map.values().iterator();
            Host host=null;
            ArrayList logIds=null;
            while(it.hasNext())
            {
                host=(Host)it.next();
                System.out.println("logs of host "+host.getHost());
                System.out.println("============================");
                logIds=host.getCleanLogIds();
                if(logIds!=null) {
                    for(int i=0;i<logIds.size();i++)
                        System.out.println(logIds.get(i));
                }
            }
        }
        long end=System.currentTimeMillis();
        // Elapsed wall-clock time of the whole map build and print, in milliseconds.
        System.out.println(end-start);
        System.exit(0);
    }

}
