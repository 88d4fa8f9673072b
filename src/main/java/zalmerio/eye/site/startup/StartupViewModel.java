/*
 * Holds the startup screen's data: a list of local StartupApplication entries and a list of
 * NetworkHost entries, each with its own apps. Hosts are keyed by their index: adding one replaces
 * an equal host or one with the same index and then resorts the list, and apps are attached to
 * hosts by index. The selected counts and the maximum host number are plain stored values, not
 * computed from the lists.
 */
package zalmerio.eye.site.startup;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

public class StartupViewModel {

    protected static final Logger log = Logger.getLogger(StartupViewModel.class);
    
    public static final String STARTUP_MODEL_TYPE = "StartupViewModel";
    
    protected ArrayList localApps = new ArrayList();
    protected ArrayList networkHosts = new ArrayList();
    
    protected int maxHostNum = 0;
    
    protected int numberOfSelectedLocalApps = 0;
    protected int numberOfSelectedHosts = 0;
    protected int numberOfSelectedNetworkApps = 0;
    
    public ArrayList getLocalApps()
    {
        return localApps;
    }
    
    /**
     * Builds a new list on each call, in list order, holding only apps whose selected flag is set.
     */
    public ArrayList getSelectedLocalApps()
    {
        ArrayList selectedLocalApps = new ArrayList();
        for(int i=0; i < localApps.size(); i++) 
        {
            if(((StartupApplication)localApps.get(i)).isSelected())
                 selectedLocalApps.add(localApps.get(i));
        }
        return selectedLocalApps;
    }
    
    public void setLocalApps(ArrayList localApps)
    {
        this.localApps = localApps;
    }
    
    public void addLocalApp(StartupApplication app)
    {
        // Null apps are ignored rather than stored.
        if(app != null)
            localApps.add(app);    
    }

    public ArrayList getNetworkHosts()
    {
        return networkHosts;
    }
    
    public ArrayList getSelectedNetworkHosts()
    {
        ArrayList selectedNetworkHosts = new ArrayList();
        for(int i=0; i < networkHosts.size(); i++) 
        {
            if(((NetworkHost)networkHosts.get(i)).isSelected())
                 selectedNetworkHosts.add(networkHosts.get(i));
        }
        return selectedNetworkHosts;
    }
    

    public void addNetworkHost(NetworkHost networkHost)
    {
        // contains uses NetworkHost.equals, which matches host and credentials, and a match is
        // removed so the new object takes its place. Otherwise any host already holding the same
        // index is dropped, so at most one old entry is replaced per call.
        if (networkHosts.contains(networkHost))
            networkHosts.remove(networkHost);
        else {
            NetworkHost previousHost = getNetworkHostById(networkHost.getIndex());
            if (previousHost != null)
                networkHosts.remove(previousHost);
        }

        networkHosts.add(networkHost);
        // The list is resorted with NetworkHostComparator after every add.
        Collections.sort(networkHosts, new NetworkHostComparator());
    }
    
    public void addNetworkAppToHost(int index, StartupApplication app)
    {
        // A negative index or a null app does nothing, and so does an index that no host holds.
        if(index >= 0 && app != null) {
            NetworkHost networkHost = getNetworkHostById(index);
            if (networkHost != null)
                networkHost.addApp(app);
        }
    }
    
    /**
     * Returns the first host whose index equals the argument, or null if none does or the list is
     * null.
     */
    public NetworkHost getNetworkHostById(int index)
    {
        NetworkHost networkHost = null;
        if(this.networkHosts != null) {
          for(int i=0; i < this.networkHosts.size(); i++) {
            networkHost = (NetworkHost)this.networkHosts.get(i);  
            if(networkHost.getIndex() == index) {          
                return networkHost;
            } else 
                networkHost = null;
          }
        }
        return networkHost;
    }
    public void removeNetworkHost(NetworkHost networkHost)
    {
        // Removal and clearing lock the host list itself, while adding does not take that lock;
        // removal matches through NetworkHost.equals.
        synchronized (networkHosts) {
            this.networkHosts.remove(networkHost);
        }      
    }
    
    public int getNumberOfLocalApps()
    {
        return localApps.size();
    }
    
    public int getNumberOfHosts()
    {
        return networkHosts.size();
    }

    public void clearNetworkHosts() {
        synchronized (networkHosts) {
            this.networkHosts.clear();
        }
    }

    public int getMaxHostNum()
    {
        return maxHostNum;
    }

    public void setMaxHostNum(int maxHostNum)
    {
        this.maxHostNum = maxHostNum;
    }



    public int getNumberOfSelectedLocalApps()
    {
        return numberOfSelectedLocalApps;
    }

    public void setNumberOfSelectedLocalApps(int numberOfSelectedLocalApps)
    {
        this.numberOfSelectedLocalApps = numberOfSelectedLocalApps;
    }


    public int getNumberOfSelectedHosts()
    {
        return numberOfSelectedHosts;
    }


    public void setNumberOfSelectedHosts(int numberOfSelectedHosts)
    {
        this.numberOfSelectedHosts = numberOfSelectedHosts;
    }


    public int getNumberOfSelectedNetworkApps()
    {
        return numberOfSelectedNetworkApps;
    }


    public void setNumberOfSelectedNetworkApps(int numberOfSelectedNetworkApps)
    {
        this.numberOfSelectedNetworkApps = numberOfSelectedNetworkApps;
    }


}
